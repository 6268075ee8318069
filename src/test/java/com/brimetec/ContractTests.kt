/*
 * Checks both contracts with the ledger test DSL, over mock services that load the contract
 * package and act as the Central Bank. Each transaction block starts from shared items. Tweak
 * branches each break one rule and expect its exact message, then the block adds what was missing
 * and verifies. Tweaks are discarded afterwards, so every branch sees the same base. The expected
 * messages must match the contract strings word for word.
 */
package com.brimetec

import com.brimetec.contract.CommercialPaper
import com.brimetec.contract.PledgeContract
import com.brimetec.state.PledgeState
import java.time.Instant
import net.corda.core.identity.CordaX500Name
import net.corda.finance.DOLLARS
import net.corda.finance.`issued by`
import net.corda.testing.core.SerializationEnvironmentRule
import net.corda.testing.core.TestIdentity
import net.corda.testing.node.MockServices
import net.corda.testing.node.ledger
import org.junit.Rule
import org.junit.Test

class ContractTests {
    /**
     * The DSL needs a serialization environment to build transactions.
     */
    @Rule
    @JvmField
    val testSerialization = SerializationEnvironmentRule()

    private val central = TestIdentity(CordaX500Name("Central Bank", "New York", "US"))
    private val bank = TestIdentity(CordaX500Name("Bank A", "London", "GB"))
    private val buyer = TestIdentity(CordaX500Name("Bank B", "Paris", "FR"))
    /**
     * The mock services act under the Central Bank's identity.
     */
    private val ledgerServices = MockServices(listOf("com.brimetec.contract"), central)
    private val pledgeId = PledgeContract::class.java.name
    private val paperId = CommercialPaper::class.java.name
    /**
     * The bank pledges 100 dollars, with itself and the Central Bank as owners. The Issue case
     * verifying with this state shows both flags start false.
     */
    private val pledge = PledgeState(100.DOLLARS `issued by` bank.ref(0), listOf(central.party, bank.party), bank.party)
    private val paper = CommercialPaper.State(bank.ref(0), bank.party, 1000.DOLLARS `issued by` bank.ref(1),
            Instant.now(), "GE 0.10")

    @Test
    fun `a pledge is issued by its pledger, then accepted or rejected by the other owner`() {
        ledgerServices.ledger {
            transaction {
                output(pledgeId, pledge)
                tweak {
                    // The Central Bank signs in place of the pledger.
                    command(central.publicKey, PledgeContract.Commands.Issue())
                    this `fails with` "The pledger signs the issue."
                }
                tweak {
                    // A second output breaks the single-output rule before any signature is
                    // checked.
                    output(pledgeId, pledge.copy(accepted = true))
                    command(bank.publicKey, PledgeContract.Commands.Issue())
                    this `fails with` "One pledge is output."
                }
                command(bank.publicKey, PledgeContract.Commands.Issue())
                verifies()
            }
            // Runs the same checks for Accept and for Reject, each paired with the accepted value
            // its output must carry.
            for ((command, accepted) in listOf(PledgeContract.Commands.Accept() to true, PledgeContract.Commands.Reject() to false)) {
                transaction {
                    output(pledgeId, pledge.copy(accepted = accepted, rejected = !accepted))
                    tweak {
                        command(central.publicKey, command)
                        // With no input yet, the consumed-count rule fails first.
                        this `fails with` "One pledge is consumed."
                    }
                    input(pledgeId, pledge)
                    tweak {
                        // The bank is the pledger, so its signature alone does not satisfy the
                        // other-owner rule.
                        command(bank.publicKey, command)
                        this `fails with` "An owner other than the pledger signs."
                    }
                    command(central.publicKey, command)
                    verifies()
                }
            }
            transaction {
                input(pledgeId, pledge)
                command(central.publicKey, PledgeContract.Commands.Accept())
                tweak {
                    // Doubling the amount to 200 dollars fails the same-pledge check.
                    output(pledgeId, pledge.copy(accepted = true, amount = 200.DOLLARS `issued by` bank.ref(0)))
                    this `fails with` "The output is the same pledge."
                }
                tweak {
                    // An output with rejected true and accepted false contradicts the Accept
                    // command.
                    output(pledgeId, pledge.copy(rejected = true))
                    this `fails with` "The output is marked accepted or rejected as the command says."
                }
                output(pledgeId, pledge.copy(accepted = true))
                verifies()
            }
            transaction {
                // A pledge that was already rejected cannot be accepted.
                input(pledgeId, pledge.copy(rejected = true))
                output(pledgeId, pledge.copy(accepted = true))
                command(central.publicKey, PledgeContract.Commands.Accept())
                this `fails with` "The consumed pledge is pending."
            }
        }
    }

    @Test
    fun `paper is issued by its issuer and moved by its owner with nothing else changed`() {
        ledgerServices.ledger {
            transaction {
                output(paperId, paper)
                tweak {
                    // The buyer is not the issuer, so its signature does not authorize the issue.
                    command(buyer.publicKey, CommercialPaper.Commands.Issue())
                    this `fails with` "The issuer signs the issue."
                }
                tweak {
                    // Adding an input breaks the issue rule even when the right party signs.
                    input(paperId, paper)
                    command(bank.publicKey, CommercialPaper.Commands.Issue())
                    this `fails with` "No paper is consumed by an issue."
                }
                command(bank.publicKey, CommercialPaper.Commands.Issue())
                verifies()
            }
            transaction {
                // Destructures the Move command and the re-owned state from withNewOwner.
                val (move, moved) = paper.withNewOwner(buyer.party)
                output(paperId, moved)
                tweak {
                    command(bank.publicKey, move)
                    // An output with no input fails the consumed-count rule.
                    this `fails with` "One paper is consumed."
                }
                input(paperId, paper)
                tweak {
                    // The new owner's signature does not authorize the move; only the current
                    // owner's does.
                    command(buyer.publicKey, move)
                    this `fails with` "The owner signs the move."
                }
                command(bank.publicKey, move)
                verifies()
            }
            transaction {
                input(paperId, paper)
                // Changing the face value to 1 dollar along with the owner fails the equality
                // check.
                output(paperId, paper.copy(owner = buyer.party, faceValue = 1.DOLLARS `issued by` bank.ref(1)))
                command(bank.publicKey, CommercialPaper.Commands.Move())
                this `fails with` "Only the owner changes."
            }
        }
    }
}
