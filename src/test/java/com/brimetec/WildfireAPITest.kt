/*
 * Tests the web API end to end on three nodes started once per class and shared by every test.
 * Because the nodes are shared, balances carry over between tests, and each test measures changes
 * from values it reads at its start. The pledge helper files a pledge with the Central Bank, and
 * fund then has the Central Bank generate DDR against it. Reads on a node other than the caller
 * are wrapped in eventually, since that node records the transaction only later. Status 201 marks
 * success and 400 marks a refused request.
 */
package com.brimetec

import com.brimetec.api.WildfireAPI
import com.brimetec.model.Generate
import com.brimetec.model.Trade
import com.brimetec.model.Value
import com.brimetec.plugin.WildfirePlugin
import com.brimetec.state.PledgeState
import java.net.URL
import java.util.ServiceLoader
import javax.ws.rs.core.Response
import net.corda.core.context.InvocationContext
import net.corda.core.identity.CordaX500Name
import net.corda.node.internal.security.AdminSubject
import net.corda.node.shell.makeRPCOpsWithContext
import net.corda.testing.node.internal.InternalMockNetwork
import net.corda.webserver.services.WebServerPluginRegistry
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * Drives WildfireAPI on each node's RPC operations, as the web server does, over a mock network of the
 * Central Bank and two banks.
 */
class WildfireAPITest {
    companion object {
        private val centralName = CordaX500Name("Central Bank", "New York", "US")
        private val bankAName = CordaX500Name("Bank A", "London", "GB")
        private val bankBName = CordaX500Name("Bank B", "Paris", "FR")
        /**
         * Assigned in startNetwork and stopped once after all tests.
         */
        private lateinit var network: InternalMockNetwork
        private lateinit var central: WildfireAPI
        private lateinit var bankA: WildfireAPI
        private lateinit var bankB: WildfireAPI

        @BeforeClass
        @JvmStatic
        fun startNetwork() {
            // threadPerNode runs each node on its own thread, so flows advance without the test
            // pumping messages.
            network = InternalMockNetwork(listOf("com.brimetec", "net.corda.finance"), threadPerNode = true)
            // Wraps each node's RPC operations with a shell invocation context and an admin
            // subject, then hands them to WildfireAPI.
            val (c, a, b) = listOf(centralName, bankAName, bankBName).map {
                WildfireAPI(makeRPCOpsWithContext(network.createPartyNode(it).rpcOps, InvocationContext.shell(), AdminSubject("test")))
            }
            central = c; bankA = a; bankB = b
        }

        @AfterClass
        @JvmStatic
        fun stopNetwork() = network.stopNodes()
    }

    /** Other nodes record a transaction after the flow that made it returns. */
    private fun <T> eventually(check: () -> T): T {
        // Reruns the whole check every 200 ms for up to 20 seconds, then rethrows the last
        // failure.
        val end = System.currentTimeMillis() + 20000
        while (true) {
            try {
                return check()
            } catch (e: Throwable) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }

    /**
     * Throws NullPointerException when the balance map has no USD entry.
     */
    private fun balance(api: WildfireAPI) = api.getBalance()["USD"]!!

    /**
     * Puts the response entity into the failure message.
     */
    private fun assertStatus(status: Int, response: Response) = assertEquals("${response.entity}", status, response.status)

    private fun pledge(api: WildfireAPI, value: Long): String {
        assertStatus(201, api.pledge(Value(value)))
        // Finds the nonce by amount, so single throws if another pending pledge has the same
        // amount.
        return eventually { central.getPledges().single { it.amount == value }.nonce }
    }

    private fun fund(api: WildfireAPI, value: Long) {
        val before = balance(api)
        // Generates DDR against a fresh pledge, then waits for the balance to rise by the same
        // amount; for example, 250 plus a value of 100 gives 350.
        assertStatus(201, central.issueDDR(Generate(pledge(api, value))))
        eventually { assertEquals(before + value, balance(api)) }
    }

    @Test
    fun `who am I, login and the directory`() {
        assertEquals("Bank A", bankA.whoami()["humanName"])
        assertEquals(true, central.whoami()["isCentralBank"])
        // Bank A's login succeeds for its own organisation's name and fails for Bank B's.
        assertEquals(true, (bankA.login("bank@Bank A")["payload"] as Map<*, *>)["success"])
        assertEquals(false, (bankA.login("bank@Bank B")["payload"] as Map<*, *>)["success"])
        // Maps each peer's X500 name to its central-bank flag. The calling node is left out of the
        // list.
        val peers = bankA.getPeers()["data"]!!.associate { it["X500Name"] to it["isCentralBank"] }
        assertEquals(setOf(false, true), setOf(peers[bankBName.toString()], peers[centralName.toString()]))
        assertFalse(bankAName.toString() in peers)
        assertEquals(true, (bankB.getUserList()["bank@Central Bank"] as Map<*, *>)["isCentralBank"])
        assertEquals(listOf(mapOf("name" to centralName.toString())), bankB.getCentralBanks())
        assertTrue(bankAName.toString() in bankB.getCommBanksForCentralDB())
        assertTrue(bankAName.toString() in bankB.getCommonToX500Map())
    }

    @Test
    fun `a pledge is generated against or rejected`() {
        val before = balance(bankA)
        val generated = pledge(bankA, 100)
        // The Central Bank signs the pledge it receives.
        val centralKey = central.services.nodeInfo().legalIdentities.first().owningKey
        // Finds the pledge transaction by the nonce in its output and checks that one signature is
        // made by the Central Bank's legal identity key.
        assertTrue(central.getRawTransactions().single { tx -> tx.tx.outputsOfType<PledgeState>().any { it.nonce.toString() == generated } }
                .sigs.any { it.by == centralKey })
        assertStatus(201, central.issueDDR(Generate(generated)))
        // Generating consumes the pending pledge, so the pledge no longer appears in the list.
        assertTrue(central.getPledges().none { it.nonce == generated })
        eventually { assertEquals(before + 100, balance(bankA)) }

        val rejected = pledge(bankA, 40)
        assertStatus(201, central.rejectPledge(Generate(rejected)))
        assertTrue(central.getPledges().none { it.nonce == rejected })
        // Rejecting leaves the balance where the generated 100 put it.
        assertEquals(before + 100, balance(bankA))

        // A nonce that matches no pending pledge gives 400 for both actions.
        assertStatus(400, central.issueDDR(Generate("1")))
        assertStatus(400, central.rejectPledge(Generate("1")))
    }

    @Test
    fun `DDR is transferred between banks`() {
        fund(bankA, 100)
        val beforeA = balance(bankA)
        val beforeB = balance(bankB)
        // The second transfer spends the change of the first, held under a confidential key.
        assertStatus(201, bankA.payDDR(Value(30, bankBName)))
        assertStatus(201, bankA.payDDR(Value(10, bankBName)))
        // The payer's own balance drops at once by 30 plus 10.
        assertEquals(beforeA - 40, balance(bankA))
        eventually { assertEquals(beforeB + 40, balance(bankB)) }
        eventually { assertEquals(setOf(bankAName.toString(), bankBName.toString()), bankB.getBalanceByBank().keys) }
        // The last two entries from Bank A appear in payment order.
        assertEquals(listOf(30L, 10L), bankB.getTransactions().filter { it.fromBank == bankAName.toString() }.map { it.amount }.takeLast(2))

        // A payee that is not on the network gives 400.
        assertStatus(400, bankA.payDDR(Value(10, CordaX500Name("Nobody", "London", "GB"))))
    }

    @Test
    fun `a bank redeems DDR`() {
        fund(bankA, 100)
        bankA.payDDR(Value(5, bankBName))
        val before = balance(bankA)
        assertStatus(201, bankA.redeem(Value(20)))
        assertEquals(before - 20, balance(bankA))
        eventually { assertTrue(central.getRedeems().any { it.fromBank == bankAName.toString() && it.amount == 20L }) }
        assertTrue(central.getBalanceByBank().containsKey(bankAName.toString()))
        // This call is made only to show it returns without throwing.
        bankA.getTransactions()
        assertTrue(bankA.getAllTransactions().isNotEmpty())

        // Redeeming one more than the balance leaves the balance unchanged; the response status is
        // not checked.
        bankA.redeem(Value(before + 1))
        assertEquals(before - 20, balance(bankA))
    }

    @Test
    fun `paper is issued and traded for DDR`() {
        val issued = bankA.issuePaper()
        // single requires Bank A to hold exactly one paper at this point.
        val nonce = bankA.getCp().single().nonce
        assertEquals(1, issued.size)
        fund(bankB, 100)
        val beforeA = balance(bankA)
        val beforeB = balance(bankB)
        // Sells the paper for 10. The seller's vault changes as soon as the call returns, while
        // the buyer's view updates later.
        assertStatus(201, bankA.tradeCP(Trade(10, bankBName, nonce)))
        assertTrue(bankA.getCp().none { it.nonce == nonce })
        eventually { assertEquals(listOf(nonce), bankB.getCp().map { it.nonce }) }
        eventually { assertEquals(beforeA + 10, balance(bankA)) }
        assertEquals(beforeB - 10, balance(bankB))

        // Both an unknown nonce and an unknown buyer give 400.
        assertStatus(400, bankB.tradeCP(Trade(10, bankAName, "1")))
        assertStatus(400, bankB.tradeCP(Trade(10, CordaX500Name("Nobody", "London", "GB"), nonce)))
    }

    @Test
    fun `the web server finds the plugin and its pages`() {
        // Loads web server plugins through ServiceLoader, as the web server does, and picks
        // WildfirePlugin.
        val plugin = ServiceLoader.load(WebServerPluginRegistry::class.java).single { it is WildfirePlugin }
        // Each static directory must hold an index.html that can be opened.
        for (dir in plugin.staticServeDirs.values) URL("$dir/index.html").openStream().close()
    }
}
