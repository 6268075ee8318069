/*
 * Holds the flows that create and update PledgeState records. InitiatePledge builds an issuance
 * through PledgeContract, signs it, and opens sessions to every owner except the pledger. It
 * collects their signatures and then finalises. receivePledge runs on those owners and signs only
 * when the transaction outputs at least one pledge. Accept and Reject search this node's vault for
 * the pledge whose nonce matches the given string. Each consumes that state, outputs a copy
 * flagged accepted or rejected, and signs and finalises with this node's key alone. receiveReject
 * is the responder registered for Reject and checks for a Reject command.
 */
package com.brimetec.flow

import co.paralleluniverse.fibers.Suspendable
import com.brimetec.contract.PledgeContract
import com.brimetec.state.PledgeState
import java.util.NoSuchElementException
import net.corda.core.contracts.requireThat
import net.corda.core.flows.CollectSignaturesFlow
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.SignTransactionFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.Party
import net.corda.core.node.services.queryBy
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.ProgressTracker
import net.corda.core.utilities.minutes
import net.corda.core.utilities.seconds

object PledgeFlow {
    // initiated by Pledger
    @InitiatingFlow
    @StartableByRPC
    class InitiatePledge(private val pledge: PledgeState) : FlowLogic<SignedTransaction>() {


        /**
         * Built from tracker() so the step objects already exist when call() assigns currentStep.
         */
        override val progressTracker = tracker()

        companion object {

            // The order here matches the order in which call() moves through the steps.
            fun tracker() = ProgressTracker(STARTING_PLEDGE, BUILDING, SIGNING, COLLECTING, FINALISING)

            object STARTING_PLEDGE : ProgressTracker.Step("Initiating collateral pledge")
            object BUILDING : ProgressTracker.Step("Building pledge request object")
            object SIGNING : ProgressTracker.Step("Adding pledger's signature")
            // The child tracker nests the collection progress under this step. call() passes
            // COLLECTING.childProgressTracker() to CollectSignaturesFlow.
            object COLLECTING : ProgressTracker.Step("Collecting signature from Federal Reserve") {
                override fun childProgressTracker() = CollectSignaturesFlow.tracker()
            }
            // The child tracker nests finality progress under this step, and call() hands it to
            // FinalityFlow.
            object FINALISING : ProgressTracker.Step("Finalising the transaction") {
                override fun childProgressTracker() = FinalityFlow.tracker()
            }
        }

        @Suspendable
        override fun call(): SignedTransaction {

            progressTracker.currentStep = STARTING_PLEDGE

            // Takes the first notary in the network map and throws if there is none.
            val notary = serviceHub.networkMapCache.notaryIdentities.first()

            progressTracker.currentStep = BUILDING

            val transactionBuilder = TransactionBuilder(notary)
            // The builder already carries the notary from construction. generateIssue adds the
            // pledge contents before the time window and signature are applied.
            PledgeContract().generateIssue(transactionBuilder, pledge)
            // The window is 30 seconds from the node clock's now, so collecting signatures and
            // notarising must finish within it.
            transactionBuilder.setTimeWindow(serviceHub.clock.instant(), 30.seconds)

            progressTracker.currentStep = SIGNING

            val partSignedTx = serviceHub.signInitialTransaction(transactionBuilder)

            progressTracker.currentStep = COLLECTING

            // Each owner other than the pledger gets a session. For example, owners [A, B] with
            // pledger A open one session to B. The cast throws ClassCastException if an owner is
            // not a Party. A pledger who is the sole owner yields no sessions.
            val sessions = (pledge.owners - pledge.pledger).map { initiateFlow(it as Party) }
            val signedTx = subFlow(CollectSignaturesFlow(partSignedTx, sessions, COLLECTING.childProgressTracker()))

            progressTracker.currentStep = FINALISING

            return subFlow(FinalityFlow(signedTx, FINALISING.childProgressTracker()))
        }
    }


    /**
     * Runs on each owner contacted by InitiatePledge.
     */
    @InitiatedBy(InitiatePledge::class)
    class receivePledge(val counterpartySession: FlowSession) : FlowLogic<Unit>() {
        @Suspendable
        override fun call() {
            subFlow(object : SignTransactionFlow(counterpartySession) {
                // The only check is that the transaction has at least one PledgeState output.
                // Nothing else in it is inspected before signing.
                override fun checkTransaction(stx: SignedTransaction) {
                    requireThat {
                        "The transaction must produce a pledge." using stx.tx.outputsOfType<PledgeState>().isNotEmpty()
                    }
                }
            })
        }
    }

    @InitiatingFlow
    @StartableByRPC
    class Accept(private val pledgeNonce: String) : FlowLogic<SignedTransaction>() {
        @Suspendable
        override fun call(): SignedTransaction {
            val notary = serviceHub.networkMapCache.notaryIdentities.first()

            val vaultService = serviceHub.vaultService
            // With no criteria, queryBy returns the unconsumed PledgeState records from this
            // node's vault, one default page.
            val validPledgeState = vaultService.queryBy<PledgeState>().states
            val searchIterable = validPledgeState.iterator()
            while (searchIterable.hasNext()) {
                val oldPledgeState = searchIterable.next()
                // pledgeNonce is parsed on every comparison, and a non-numeric string throws
                // NumberFormatException. For example, "42" matches a state whose nonce is 42L, and
                // the first match wins.
                if (oldPledgeState.state.data.nonce == pledgeNonce.toLong()) {

                    val myKey = serviceHub.myInfo.legalIdentities.first().owningKey

                    // Amount, owners and pledger are copied from the consumed state, with accepted
                    // set to true.
                    val newPledgeState = PledgeState(oldPledgeState.state.data.amount, oldPledgeState.state.data.owners,
                        oldPledgeState.state.data.pledger, accepted=true)

                    val transactionBuilder = TransactionBuilder(notary)
                    transactionBuilder.addInputState(oldPledgeState)
                    // The output is bound to PledgeContract by its fully qualified class name.
                    transactionBuilder.addOutputState(newPledgeState, "com.brimetec.contract.PledgeContract")
                    // The only signer listed on the Accept command is this node's first identity
                    // key.
                    transactionBuilder.addCommand(PledgeContract.Commands.Accept(), myKey)

                    transactionBuilder.setTimeWindow(serviceHub.clock.instant(), 5.minutes)

                    val partSignedTx = serviceHub.signInitialTransaction(transactionBuilder)

                    // No sessions are passed, so CollectSignaturesFlow succeeds only if this node
                    // is the sole required signer.
                    val signedTx = subFlow(CollectSignaturesFlow(partSignedTx, emptySet()))

                    return subFlow(FinalityFlow(signedTx))
                }
            }
        // Reached when no vault pledge has the nonce, including when the vault holds none.
        throw(NoSuchElementException("Collection contains no element matching the predicate."))
        }
    }

    @InitiatingFlow
    @StartableByRPC
    class Reject(private val pledgeNonce: String) : FlowLogic<SignedTransaction>() {
        @Suspendable
        override fun call(): SignedTransaction {
            val notary = serviceHub.networkMapCache.notaryIdentities.first()

            val vaultService = serviceHub.vaultService
            // Uses the same vault lookup as Accept, namely unconsumed PledgeState records from the
            // default page.
            val validPledgeState = vaultService.queryBy<PledgeState>().states
            val searchIterable = validPledgeState.iterator()
            while (searchIterable.hasNext()) {
                val oldPledgeState = searchIterable.next()
                // Parses the nonce on every comparison and takes the first match, as Accept does.
                if (oldPledgeState.state.data.nonce == pledgeNonce.toLong()) {

                    // Copies amount, owners and pledger, and sets rejected to true.
                    val newPledgeState = PledgeState(oldPledgeState.state.data.amount, oldPledgeState.state.data.owners,
                            oldPledgeState.state.data.pledger, rejected=true)

                    val transactionBuilder = TransactionBuilder(notary)


                    val myKey = serviceHub.myInfo.legalIdentities.first().owningKey


                    transactionBuilder.addInputState(oldPledgeState)
                    transactionBuilder.addOutputState(newPledgeState, "com.brimetec.contract.PledgeContract")
                    transactionBuilder.addCommand(PledgeContract.Commands.Reject(), myKey)

                    transactionBuilder.setTimeWindow(serviceHub.clock.instant(), 5.minutes)

                    val partSignedTx = serviceHub.signInitialTransaction(transactionBuilder)

                    val signedTx = subFlow(CollectSignaturesFlow(partSignedTx, emptySet()))

                    return subFlow(FinalityFlow(signedTx))
                }
            }
            // Thrown when the loop ends without a matching nonce, including when the vault is
            // empty.
            throw(NoSuchElementException("Collection contains no element matching the predicate."))
        }
    }

    /**
     * Registered as the responder for Reject.
     */
    @InitiatedBy(Reject::class)
    class receiveReject(val counterpartySession: FlowSession) : FlowLogic<Unit>() {
        @Suspendable
        override fun call() {
            subFlow(object : SignTransactionFlow(counterpartySession) {
                override fun checkTransaction(stx: SignedTransaction) {
                    // Requires a Reject command and that every output is a PledgeState. Because
                    // all() holds on an empty list, a transaction with no outputs also passes the
                    // second rule.
                    requireThat {
                        "The transaction must carry a reject command." using
                                stx.tx.commands.any { it.value is PledgeContract.Commands.Reject }
                        "All outputs must be pledges." using stx.tx.outputs.all { it.data is PledgeState }
                    }
                }
            })
        }
    }
}
