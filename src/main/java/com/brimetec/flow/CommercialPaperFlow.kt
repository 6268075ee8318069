/*
 * Issues a commercial paper from the node that runs the flow. The CommercialPaper contract builds
 * the issuance transaction, and call() then adds a ten-minute time window. This node alone signs
 * the transaction, and FinalityFlow notarises and records it.
 */
package com.brimetec.flow

import co.paralleluniverse.fibers.Suspendable
import com.brimetec.contract.CommercialPaper
import java.time.Instant
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.transactions.SignedTransaction
import net.corda.core.utilities.days
import net.corda.core.utilities.minutes
import net.corda.finance.DOLLARS
import net.corda.finance.`issued by`

object CommercialPaperFlow {
    @InitiatingFlow
    @StartableByRPC
    class IssuePaper(private val dollars : Int, private val displayName: String) : FlowLogic<SignedTransaction>() {

        @Suspendable
        override fun call(): SignedTransaction {
            // Uses the first notary in the network map cache. first() throws
            // NoSuchElementException if the network has no notary.
            val notary = serviceHub.networkMapCache.notaryIdentities.first()
            val paper = CommercialPaper()
            // Issuance is referenced at byte 0 of this node's first identity. The face value's
            // issuer is a Party built from a fixed X.500 name and this node's owning key,
            // referenced at byte 1.
            val tx = paper.generateIssue(
                    issuance = serviceHub.myInfo.legalIdentities.first().ref(0),
                    faceValue = dollars.DOLLARS `issued by` Party(CordaX500Name.parse("CN=Me,O=Me,L=Me,C=GB"), serviceHub.myInfo.legalIdentities.first().owningKey).ref(1),
                    maturityDate = Instant.now() + 10.days,
                    notary = notary,
                    displayName = displayName)
            // The window opens at the node clock's current instant and lasts ten minutes, so
            // notarisation must happen inside it.
            tx.setTimeWindow(serviceHub.clock.instant(), 10.minutes)
            val signedTx = serviceHub.signInitialTransaction(tx)
            // No counterparty sessions are passed, so only this node records the transaction
            // besides the notary.
            return subFlow(FinalityFlow(signedTx))
        }
    }
}
