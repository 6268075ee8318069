/*
 * Trades a commercial paper for cash between two nodes. SellerFlow looks up its paper in the
 * vault, opens a session, sends the price, then hands control to the finance library's seller
 * subflow. BuyerFlow runs on the counterparty, started by that session. It must receive the price
 * before it starts the buyer subflow, so both sides exchange messages in the same order.
 */
package com.brimetec.flow

import co.paralleluniverse.fibers.Suspendable
import com.brimetec.contract.CommercialPaper
import java.util.Currency
import net.corda.core.contracts.Amount
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party
import net.corda.core.node.services.queryBy
import net.corda.core.transactions.SignedTransaction
import net.corda.core.utilities.ProgressTracker
import net.corda.core.utilities.ProgressTracker.Step
import net.corda.core.utilities.unwrap
import net.corda.finance.flows.TwoPartyTradeFlow

/**
 * Sells this node's commercial paper named by paperNonce to otherParty for price, paid in its cash.
 */
@InitiatingFlow
@StartableByRPC
class SellerFlow(private val otherParty: Party,
                 private val price: Amount<Currency>,
                 private val paperNonce: String) : FlowLogic<SignedTransaction>() {
    companion object {
        object FINDING : Step("Finding the paper to sell")
        object TRADING : Step("Trading the paper for cash") {
            /**
             * Nesting the subflow's tracker shows its steps under TRADING.
             */
            override fun childProgressTracker() = TwoPartyTradeFlow.Seller.tracker()
        }

        fun tracker() = ProgressTracker(FINDING, TRADING)
    }

    override val progressTracker = tracker()

    @Suspendable
    override fun call(): SignedTransaction {
        progressTracker.currentStep = FINDING
        // Compares the Long nonce as a decimal string, so nonce 42 matches "42". first throws
        // NoSuchElementException when no unconsumed paper matches.
        val paper = serviceHub.vaultService.queryBy<CommercialPaper.State>().states
                .first { it.state.data.nonce.toString() == paperNonce }

        progressTracker.currentStep = TRADING
        val session = initiateFlow(otherParty)
        // The price is sent before the subflow starts, to match the receive in BuyerFlow.
        session.send(price)
        return subFlow(TwoPartyTradeFlow.Seller(session, paper, price, ourIdentityAndCert, TRADING.childProgressTracker()))
    }
}

/**
 * Buys the paper offered by a SellerFlow at the price it names, paying with this node's cash.
 */
@InitiatedBy(SellerFlow::class)
class BuyerFlow(private val sellerSession: FlowSession) : FlowLogic<SignedTransaction>() {
    @Suspendable
    override fun call(): SignedTransaction {
        val price = sellerSession.receive<Amount<Currency>>().unwrap { it }
        // Uses the first notary listed in the network map cache.
        val notary = serviceHub.networkMapCache.notaryIdentities.first()
        // Pays the received price from this node's cash and expects a CommercialPaper.State as the
        // asset.
        return subFlow(TwoPartyTradeFlow.Buyer(sellerSession, notary, price, CommercialPaper.State::class.java, false))
    }
}
