/*
 * Checks the lifecycle of a pledge: it is issued as pending, then resolved once as either accepted
 * or rejected. verify requires exactly one of its commands. Issue takes no pledge input. Accept or
 * Reject consumes one pending pledge and outputs the same amount, owners and pledger, with the
 * flags set as the command says. generateIssue adds a new pledge and an Issue command to a builder
 * the caller supplies.
 */
package com.brimetec.contract

import com.brimetec.state.PledgeState
import net.corda.core.contracts.Command
import net.corda.core.contracts.CommandData
import net.corda.core.contracts.Contract
import net.corda.core.contracts.TypeOnlyCommandData
import net.corda.core.contracts.requireSingleCommand
import net.corda.core.contracts.requireThat
import net.corda.core.transactions.LedgerTransaction
import net.corda.core.transactions.TransactionBuilder

/**
 * A bank issues a pending pledge to the Central Bank, which then accepts or rejects it.
 */
class PledgeContract : Contract {
    interface Commands : CommandData {
        class Issue : TypeOnlyCommandData(), Commands
        class Accept : TypeOnlyCommandData(), Commands
        class Reject : TypeOnlyCommandData(), Commands
    }

    override fun verify(tx: LedgerTransaction) {
        // Throws unless exactly one Commands instance is attached.
        val command = tx.commands.requireSingleCommand<Commands>()
        val inputs = tx.inputsOfType<PledgeState>()
        val outputs = tx.outputsOfType<PledgeState>()
        requireThat {
            "One pledge is output." using (outputs.size == 1)
            val output = outputs.single()
            // A new pledge must have both flags false and must carry the pledger's signature.
            if (command.value is Commands.Issue) {
                "No pledge is consumed by an issue." using inputs.isEmpty()
                "A new pledge is neither accepted nor rejected." using (!output.accepted && !output.rejected)
                "The pledger signs the issue." using (output.pledger.owningKey in command.signers)
            } else {
                "One pledge is consumed." using (inputs.size == 1)
                // The input must be pending, so a pledge that is already accepted or rejected can
                // never be resolved again.
                val input = inputs.single()
                "The consumed pledge is pending." using (!input.accepted && !input.rejected)
                "The output is the same pledge." using (output.amount == input.amount &&
                        output.owners == input.owners && output.pledger == input.pledger)
                // Any command that is not Accept is treated as Reject here. Accept therefore needs
                // accepted true and rejected false, and Reject needs the reverse.
                val accepted = command.value is Commands.Accept
                "The output is marked accepted or rejected as the command says." using
                        (output.accepted == accepted && output.rejected == !accepted)
                "An owner other than the pledger signs." using
                        // The pledger's own signature does not count. Some other owner, such as
                        // the Central Bank in the tests, must sign.
                        input.owners.any { it != input.pledger && it.owningKey in command.signers }
            }
        }
    }

    /**
     * The signers are all owners plus the pledger, with duplicates removed because the pledger may
     * also be an owner. verify itself demands only the pledger's key for Issue.
     */
    fun generateIssue(builder: TransactionBuilder, pledge: PledgeState): TransactionBuilder =
            builder.addOutputState(pledge, PledgeContract::class.java.name)
                    .addCommand(Command(Commands.Issue(), (pledge.owners + pledge.pledger).map { it.owningKey }.distinct()))
}
