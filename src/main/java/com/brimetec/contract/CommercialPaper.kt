/*
 * Defines the commercial paper state and the rules that check each transaction that issues or
 * moves it, plus a builder for issue transactions. generateIssue makes a state owned by its issuer
 * and signed for by the issuer's key. withNewOwner later yields the Move command together with the
 * re-owned state. verify accepts exactly one command of this contract: Issue gets the issue rules,
 * and every other command gets the move rules.
 */
package com.brimetec.contract

import java.time.Instant
import java.util.Currency
import net.corda.core.contracts.Amount
import net.corda.core.contracts.Command
import net.corda.core.contracts.CommandAndState
import net.corda.core.contracts.CommandData
import net.corda.core.contracts.Contract
import net.corda.core.contracts.Issued
import net.corda.core.contracts.OwnableState
import net.corda.core.contracts.PartyAndReference
import net.corda.core.contracts.StateAndContract
import net.corda.core.contracts.TypeOnlyCommandData
import net.corda.core.contracts.requireSingleCommand
import net.corda.core.contracts.requireThat
import net.corda.core.crypto.newSecureRandom
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party
import net.corda.core.transactions.LedgerTransaction
import net.corda.core.transactions.TransactionBuilder

/**
 * Commercial paper: issued by a bank to itself, then moved to a buyer in a trade for DDR.
 */
class CommercialPaper : Contract {
    /**
     * Every new paper draws a fresh random nonce unless one is passed in.
     */
    data class State(
            val issuance: PartyAndReference,
            override val owner: AbstractParty,
            val faceValue: Amount<Issued<Currency>>,
            val maturityDate: Instant,
            val displayName: String,
            val nonce: Long = newSecureRandom().nextLong()
    ) : OwnableState {
        /**
         * The current owner is the only participant, so once the paper moves, the issuer is no
         * longer one.
         */
        override val participants: List<AbstractParty> get() = listOf(owner)

        /**
         * Pairs a Move command with a copy that differs only in owner, which is exactly what the
         * move branch of verify requires; nonce, face value and the other fields carry over.
         */
        override fun withNewOwner(newOwner: AbstractParty) = CommandAndState(Commands.Move(), copy(owner = newOwner))
    }

    interface Commands : CommandData {
        class Issue : TypeOnlyCommandData(), Commands
        class Move : TypeOnlyCommandData(), Commands
    }

    override fun verify(tx: LedgerTransaction) {
        // Throws unless exactly one command of the Commands type is attached.
        val command = tx.commands.requireSingleCommand<Commands>()
        val inputs = tx.inputsOfType<State>()
        val outputs = tx.outputsOfType<State>()
        requireThat {
            "One paper is output." using (outputs.size == 1)
            // This line runs only when the size check passed, because requireThat throws on the
            // first clause that fails.
            val output = outputs.single()
            if (command.value is Commands.Issue) {
                "No paper is consumed by an issue." using inputs.isEmpty()
                "The issuer signs the issue." using (output.issuance.party.owningKey in command.signers)
            } else {
                "One paper is consumed." using (inputs.size == 1)
                // Any command that is not Issue counts as a move. The check below copies the
                // output's owner into the input and compares whole states, nonce included, so
                // changing the face value from 1000 to 1 dollar fails.
                val input = inputs.single()
                "Only the owner changes." using (output == input.copy(owner = output.owner))
                "The owner signs the move." using (input.owner.owningKey in command.signers)
            }
        }
    }

    fun generateIssue(issuance: PartyAndReference, faceValue: Amount<Issued<Currency>>, maturityDate: Instant,
                      notary: Party, displayName: String): TransactionBuilder {
        // The issuing party is also the first owner. The nonce comes from State's default, so each
        // call yields a distinct paper.
        val state = State(issuance, issuance.party, faceValue, maturityDate, displayName)
        // The contract is named by class name, and that name decides which verify runs on this
        // output.
        return TransactionBuilder(notary).withItems(StateAndContract(state, CommercialPaper::class.java.name),
                Command(Commands.Issue(), issuance.party.owningKey))
    }
}
