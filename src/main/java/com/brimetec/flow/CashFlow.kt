/*
 * Runs the cash side of a pledge workflow on a Corda node: issuing cash against an accepted
 * pledge, paying cash to another party, and exiting cash issued by a central bank. Each initiating
 * flow builds a transaction with a 30-second time window, signs it with this node's keys and
 * finalises it. Each responder handles messages in the same order its initiator sends them, so
 * identity synchronisation comes before any signature request. The signing responders refuse any
 * transaction that spends cash owned by their own node.
 */
package com.brimetec.flow

import co.paralleluniverse.fibers.Suspendable
import com.brimetec.state.PledgeState
import net.corda.confidential.IdentitySyncFlow
import net.corda.core.contracts.Amount
import net.corda.core.contracts.Issued
import net.corda.core.contracts.withoutIssuer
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
import net.corda.core.node.services.vault.PageSpecification
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.node.services.vault.Sort
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import net.corda.core.utilities.OpaqueBytes
import net.corda.core.utilities.ProgressTracker
import net.corda.core.utilities.ProgressTracker.Step
import net.corda.core.utilities.seconds
import net.corda.finance.issuedBy
import net.corda.finance.contracts.asset.Cash
import net.corda.finance.contracts.asset.cash.selection.AbstractCashSelection
import net.corda.core.node.NodeInfo
import java.util.Currency
import java.util.Locale

object CashFlow{
    /**
     * Resolves the transaction without checking that its signatures are complete, because the
     * responder is asked to sign before all signatures exist. The requirement then fails if any
     * Cash input is owned by a key this node holds, and a transaction with no Cash inputs passes.
     */
    private fun requireNoOwnCashSpent(flow: FlowLogic<*>, stx: SignedTransaction) {
        val ltx = stx.toLedgerTransaction(flow.serviceHub, false)
        requireThat {
            "The transaction does not spend cash owned by this node." using ltx.inputsOfType<Cash.State>().none {
                flow.serviceHub.keyManagementService.filterMyKeys(listOf(it.owner.owningKey)).any()
            }
        }
    }

    /**
     * Issues cash to the pledger of a pledge that is not yet accepted, found by its nonce, after
     * accepting that pledge through a subflow.
     */
    @StartableByRPC
    @InitiatingFlow
    class Issue(
            val pledgeNonce: String
    ) : FlowLogic<SignedTransaction>() {

        companion object {
            object BEGINNING_ISSUANCE: Step("Setting up required values")
            object ISSUING : Step("Assigning value and owner to DDR")
            object SIGNING : Step("Signing the issuance")
            object COLLECTING : Step("Collecting signature from the counterparty") {
                override fun childProgressTracker() = CollectSignaturesFlow.tracker()
            }

            object FINALISING : Step("Finalising the transaction") {
                override fun childProgressTracker() = FinalityFlow.tracker()
            }
            fun tracker() = ProgressTracker(BEGINNING_ISSUANCE, ISSUING, SIGNING, COLLECTING, FINALISING)
        }

        override val progressTracker = tracker()

        @Suspendable
        override fun call(): SignedTransaction {
            progressTracker.currentStep = BEGINNING_ISSUANCE
            val notary = serviceHub.networkMapCache.notaryIdentities.first()
            val pageSpec = PageSpecification()
            val criteria = QueryCriteria.VaultQueryCriteria()

            // Only the first page returned under the default page specification is searched for
            // the pledge.
            val results = serviceHub.vaultService.queryBy(PledgeState::class.java, criteria, pageSpec, Sort(emptySet())).states
            // The nonce string must parse as a Long, otherwise toLong throws
            // NumberFormatException; if no unaccepted pledge has that nonce, first throws
            // NoSuchElementException and the flow fails.
            val pledge = results.first { info -> info.state.data.nonce==pledgeNonce.toLong()&&!info.state.data.accepted }
            val otherParty = pledge.state.data.pledger
            progressTracker.currentStep = ISSUING
            // The pledge's quantity is kept as minor units and always labelled with the currency
            // for Locale.US, US dollars, so a quantity of 1500 becomes 15.00 USD.
            val ddrAmount = Amount(pledge.state.data.amount.quantity, Currency.getInstance(Locale.US))

            val builder = TransactionBuilder(notary)
            // The pledge is accepted before any cash is issued, so a failed acceptance stops the
            // flow before issuance.
            subFlow(PledgeFlow.Accept(pledgeNonce))
            val issueRef = OpaqueBytes.of(0)
            // This node becomes the issuer, using its first legal identity with a one-byte zero
            // reference, the same reference ExitCash selects on.
            val issuer = serviceHub.myInfo.legalIdentities.first().ref(issueRef)
            val issuedAmount = ddrAmount.issuedBy(issuer)

            // The notary accepts the transaction only from now until 30 seconds later.
            builder.setTimeWindow(serviceHub.clock.instant(), 30.seconds)
            // The new cash output is owned by the pledger, and generateIssue returns the issuer
            // key that must sign.
            val signers = Cash().generateIssue(builder, issuedAmount, otherParty, notary)

            val tx = serviceHub.signInitialTransaction(builder, signers)

            // Only this node signs, so the transaction goes straight to finality without
            // collecting other signatures.
            return subFlow(FinalityFlow(tx))
        }
    }

    /**
     * Pays an issued amount of this node's cash to otherParty, ignoring the issuer when selecting
     * which cash states to spend.
     */
    @InitiatingFlow
    @StartableByRPC
    class Pay(
            val otherParty: Party,
            val amount: Amount<Issued<Currency>>
    ) : FlowLogic<SignedTransaction>() {
        companion object {
            object BUILDING : Step("Building payment to be sent to other party")
            object SIGNING : Step("Signing the payment")
            object COLLECTING : Step("Collecting signature from the counterparty") {
                override fun childProgressTracker() = CollectSignaturesFlow.tracker()
            }

            object FINALISING : Step("Finalising the transaction") {
                override fun childProgressTracker() = FinalityFlow.tracker()
            }

            fun tracker() = ProgressTracker(BUILDING, SIGNING, COLLECTING, FINALISING)
        }

        override val progressTracker = tracker()

        @Suspendable
        override fun call(): SignedTransaction {
            val notary = serviceHub.networkMapCache.notaryIdentities.first()

            progressTracker.currentStep = BUILDING
            val builder = TransactionBuilder(notary)
            // generateSpend selects enough of this node's unconsumed cash to cover the amount,
            // adds the inputs, the payee output and any change, and returns the keys that own the
            // inputs.
            val (_, signingKeys) = Cash.generateSpend(serviceHub, builder, amount.withoutIssuer(), otherParty)
            builder.setTimeWindow(serviceHub.clock.instant(), 30.seconds)
            // The payee learns which party owns the spent cash, which may sit under this node's confidential keys.
            subFlow(IdentitySyncFlow.Send(initiateFlow(otherParty), builder.toWireTransaction(serviceHub)))

            progressTracker.currentStep = SIGNING
            // The input owners may be confidential keys of this node, so the legal identity key is
            // added alongside them.
            val partSignedTx = serviceHub.signInitialTransaction(builder, signingKeys+ourIdentity.owningKey)

            progressTracker.currentStep = COLLECTING
            // No sessions are passed, so this succeeds only if no other party's signature is still
            // needed.
            val signedTx = subFlow(CollectSignaturesFlow(partSignedTx, setOf(), COLLECTING.childProgressTracker()))

            progressTracker.currentStep = FINALISING
            // Finality notarises and records the transaction and distributes it to the payee as
            // owner of the new output.
            return subFlow(FinalityFlow(signedTx, FINALISING.childProgressTracker()))
        }
    }

    /**
     * Exits cash issued by the central bank from the ledger and reports the outcome as a
     * CashFlowResult instead of throwing.
     */
    @InitiatingFlow
    @StartableByRPC
    class ExitCash(
            val amount: Amount<Currency>
    ):FlowLogic<CashFlowResult>(){
        companion object {
            object EXITING : Step("Exiting Cash")
            object COLLECTING : Step("Collecting signature from the counterparty") {
                override fun childProgressTracker() = CollectSignaturesFlow.tracker()
            }

            object FINALISING : Step("Finalising the transaction") {
                override fun childProgressTracker() = FinalityFlow.tracker()
            }

            fun tracker() = ProgressTracker(EXITING, COLLECTING, FINALISING)
        }

        override val progressTracker = tracker()

        @Suspendable
        override fun call(): CashFlowResult {
            try {
                progressTracker.currentStep = EXITING
                val builder = TransactionBuilder()
                val myNode = serviceHub.myInfo.legalIdentities.first()
                val centralParty: Party = getCentralBank()
                // The issuer reference is the central bank's zero-byte reference.
                val issuer = centralParty.ref(0)
                // Selection is limited to unconsumed cash issued by the central bank under the
                // zero reference and reserves the chosen states under the builder's lock id; any
                // failure here or in generating the exit ends in the catch block.
                val exitStates = AbstractCashSelection.getInstance { serviceHub.jdbcSession().metaData }
                        .unconsumedCashStatesForSpending(serviceHub, amount, setOf(centralParty), builder.notary, builder.lockId, setOf(issuer.reference))
                // generateExit takes the exit amount out of the selected states, returns any
                // remainder as change to this node's legal identity, and returns the owner keys
                // that must sign.
                val signers = Cash().generateExit(builder, amount.issuedBy(issuer), exitStates, myNode)
                builder.setTimeWindow(serviceHub.clock.instant(), 30.seconds)
                // The exited cash may be owned by this node's confidential keys as well as its legal one.
                val myKeys = serviceHub.keyManagementService.filterMyKeys(signers + ourIdentity.owningKey)
                val partSignedTx = serviceHub.signInitialTransaction(builder, myKeys)

                // The central bank's key must sign an exit of the cash it issued.
                progressTracker.currentStep = COLLECTING
                // If this node is itself the central bank, no session is opened and its own keys
                // cover the issuer signature.
                val sessions = if (centralParty == myNode) emptyList() else listOf(initiateFlow(centralParty))
                // The identity sync is sent before signatures are requested, matching the order
                // receiveExit expects.
                sessions.forEach { subFlow(IdentitySyncFlow.Send(it, builder.toWireTransaction(serviceHub))) }
                // myKeys tells CollectSignaturesFlow which signers are local, so only the
                // remaining keys are requested from the central bank.
                val signedTx = subFlow(CollectSignaturesFlow(partSignedTx, sessions, myKeys, COLLECTING.childProgressTracker()))

                progressTracker.currentStep = FINALISING
                // The central bank is added as an extra recipient so it records the exit even when
                // it is not a participant.
                subFlow(FinalityFlow(signedTx, setOf(centralParty), FINALISING.childProgressTracker()))
                return CashFlowResult.IssueSuccess("Exit requested")
            }   catch (ex: Exception) {
                println("EXCEPTION TYPE: $ex")
                for (exc in ex.stackTrace){
                    println(exc)
                }
                return CashFlowResult.IssueFailure("Exiting failed : $ex")
            }
        }
        /**
         * Returns the first legal identity of the first node in the network map cache whose first
         * legal identity has an organisation name containing "Central Bank". With several matches,
         * the cache's iteration order decides which one is returned; with none, an exception is
         * thrown.
         */
        private fun getCentralBank(): Party {
            val networkMap = serviceHub.networkMapCache.allNodes

            val centralBanks = ArrayList<NodeInfo>()
            networkMap.forEach {
                val identity = it.legalIdentities.first()
                if (identity.name.organisation.contains("Central Bank")) centralBanks.add(it)
            }
            for (node in centralBanks){
                return node.legalIdentities.first()
            }
            throw Exception("Central Bank not Found")
        }
    }

    /**
     * Signs an issuance on request, refusing it if it would spend cash held by this node.
     */
    @InitiatedBy(Issue::class)
    class receiveIssuance(val counterpartySession: FlowSession) : FlowLogic<Unit>() {
        @Suspendable
        override fun call() {
            subFlow(object : SignTransactionFlow(counterpartySession) {
                override fun checkTransaction(stx: SignedTransaction) {
                    requireNoOwnCashSpent(this, stx)
                }
            })
        }
    }

    /**
     * Only receives the payer's identity synchronisation; the payee is never asked for a
     * signature.
     */
    @InitiatedBy(Pay::class)
    class acceptPayment(val counterpartySession: FlowSession) : FlowLogic<Unit>() {
        @Suspendable
        override fun call() {
            subFlow(IdentitySyncFlow.Receive(counterpartySession))
        }
    }
    /**
     * Answers ExitCash in the order it sends: first the identity sync, then the signature request,
     * which is checked against spending this node's own cash.
     */
    @InitiatedBy(ExitCash::class)
    class receiveExit(val counterpartySession: FlowSession) : FlowLogic<Unit>() {
        @Suspendable
        override fun call() {
            subFlow(IdentitySyncFlow.Receive(counterpartySession))
            subFlow(object : SignTransactionFlow(counterpartySession) {
                override fun checkTransaction(stx: SignedTransaction) {
                    requireNoOwnCashSpent(this, stx)
                }
            })
        }
    }
}
