/*
 * Serves a JSON REST API under the path "wildfire" on top of a Corda node's RPC connection. The
 * GET endpoints read the vault, the verified transaction store and the network map, and reshape
 * cash, pledge and commercial paper data into maps and model objects, with amounts divided by 100
 * into whole units. The PUT endpoints start flows through RPC, block until each flow finishes, and
 * turn the outcome into a 201 or 400 response with a text body. Node names are carried as X.500
 * strings, and the central bank is looked up by organisation name on every call that needs it,
 * with no caching.
 */
package com.brimetec.api

import com.brimetec.contract.CommercialPaper
import com.brimetec.flow.CashFlow
import com.brimetec.flow.CommercialPaperFlow
import com.brimetec.flow.PledgeFlow
import com.brimetec.flow.SellerFlow
import com.brimetec.model.Generate
import com.brimetec.model.Pledge
import com.brimetec.model.Position
import com.brimetec.model.Trade
import com.brimetec.model.Transaction
import com.brimetec.model.TransactionEntry
import com.brimetec.model.Value
import com.brimetec.state.PledgeState

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Currency
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

import javax.ws.rs.GET
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.Response.Status.BAD_REQUEST
import javax.ws.rs.core.Response.Status.CREATED

import net.corda.client.rpc.notUsed
import net.corda.core.contracts.Amount
import net.corda.core.contracts.ContractState
import net.corda.core.contracts.StateAndRef
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.messaging.CordaRPCOps
import net.corda.core.messaging.vaultQueryBy
import net.corda.core.node.services.vault.PageSpecification
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.node.services.vault.QueryCriteria.VaultQueryCriteria
import net.corda.core.node.services.vault.Sort
import net.corda.core.transactions.SignedTransaction
import net.corda.core.utilities.days
import net.corda.core.utilities.getOrThrow
import net.corda.core.utilities.toBase58String
import net.corda.finance.DOLLARS
import net.corda.finance.contracts.asset.Cash
import net.corda.finance.issuedBy

/**
 * Each endpoint goes straight to the RPC proxy. The only state kept across requests is the node's
 * own legal name, read once when the object is built.
 */
@Path("wildfire")
class WildfireAPI(val services: CordaRPCOps) {
    /**
     * Uses the first legal identity only. Later comparisons against other nodes' names assume each
     * node lists its main identity first.
     */
    private val myLegalName: CordaX500Name = services.nodeInfo().legalIdentities.first().name

    /**
     * Here the central bank flag is a substring test on the organisation, while getUserList,
     * getPeers and login compare against getCentralBankNode's exact match. The login value is the
     * bare organisation, not the "bank@" form that login expects.
     */
    @GET
    @Path("me")
    @Produces(MediaType.APPLICATION_JSON)
    fun whoami(): Map<String, Any> = mapOf(
            "X500Name" to myLegalName.toString(),
            "humanName" to myLegalName.organisation,
            "login" to myLegalName.organisation,
            "isCentralBank" to (myLegalName.organisation.contains("Central Bank"))
    )

    /**
     * Returns vault states of every contract type that match default VaultQueryCriteria, which
     * selects unconsumed states. An empty Sort requests no ordering.
     */
    @GET
    @Path("assets")
    @Produces(MediaType.APPLICATION_JSON)
    fun getAssets(): List<StateAndRef<ContractState>> {
        // Destructuring takes the first component of the returned page, its list of states, and
        // drops counts and metadata.
        val (vaultStates) = services.vaultQueryBy<ContractState>(VaultQueryCriteria(),
                PageSpecification(), Sort(setOf()))
        return vaultStates

    }

    /**
     * Returns every verified transaction the node has stored, unfiltered and in the order the node
     * supplies them.
     */
    @GET
    @Path("raw-transactions")
    @Produces(MediaType.APPLICATION_JSON)
    fun getRawTransactions(): List<SignedTransaction> {
        val (transactions, updates) = services.internalVerifiedTransactionsFeed()
        // Only the snapshot half of the feed is used, so the update stream is released at once.
        updates.notUsed()
        return transactions

    }

    /**
     * Maps each node's full X.500 name to a one-entry map holding that same name as "subject".
     * Nodes with equal names collapse into one entry.
     */
    @GET
    @Path("commercialBanksForCentralDB")
    @Produces(MediaType.APPLICATION_JSON)
    fun getCommBanksForCentralDB(): Map<String, Map<String, String>> {
        val networkMap = services.networkMapSnapshot()
        val output = LinkedHashMap<String, Map<String, String>>()
        for (node in networkMap) {
            output[node.legalIdentities.first().name.toString()] = mapOf("subject" to node.legalIdentities.first().name.toString())
        }
        return output
    }

    /**
     * Always a one-element list. If getCentralBankNode finds no match, its exception ends the
     * request instead of returning an empty list.
     */
    @GET
    @Path("central-banks")
    @Produces(MediaType.APPLICATION_JSON)
    fun getCentralBanks(): List<Any> {
        val output = mutableListOf<Any>()
        output.add(mapOf("name" to getCentralBankNode().name.toString()))
        return output
    }

    /**
     * Turns each stored transaction into a TransactionEntry with a kind code: 1 for cash issue, 2
     * for cash move, 3 for paper move and 4 for cash exit. Transactions whose last command is none
     * of these are left out.
     */
    @GET
    @Path("all-transactions")
    @Produces(MediaType.APPLICATION_JSON)
    fun getAllTransactions(): List<Any> {
        try {
            val verifiedTransactions: List<SignedTransaction> = services.internalVerifiedTransactionsSnapshot()
            val entries = mutableListOf<TransactionEntry>()
            verifiedTransactions.forEach { tx ->
                val lastCommand = tx.tx.commands.lastOrNull()
                // Uses the current time unless the transaction has a time window with a midpoint.
                // A window bounded on one side only has no midpoint, so it also falls back to now.
                var d = Date()
                tx.tx.timeWindow?.midpoint?.let { d = Date(it.toEpochMilli()) }
                val id = tx.id.toString()
                when {
                    lastCommand?.value is Cash.Commands.Issue -> {
                        // Reads only the first output. The amount is integer-divided by 100, so a
                        // quantity of 12345 shows as 123.
                        val out = tx.tx.outputs.first().data as Cash.State
                        entries.add(TransactionEntry(
                                id,
                                1,
                                d,
                                "Central Bank",
                                (out.owner as Party).name.toString(),
                                (out.amount.quantity / 100),
                                tx
                        ))
                    }
                    lastCommand?.value is Cash.Commands.Move -> {
                        val out = tx.tx.outputs.first().data as Cash.State
                        entries.add(TransactionEntry(
                                id,
                                2,
                                d,
                                signerName(tx),
                                (out.owner as Party).name.toString(),
                                (out.amount.quantity / 100),
                                tx
                        ))
                    }
                    lastCommand?.value is CommercialPaper.Commands.Move -> {
                        val out = tx.tx.outputs.first().data as Cash.State
                        entries.add(TransactionEntry(
                                id,
                                3,
                                d,
                                signerName(tx),
                                (out.owner as Party).name.toString(),
                                (out.amount.quantity / 100),
                                tx
                        ))
                    }
                    lastCommand?.value is Cash.Commands.Exit -> {
                        // Takes the amount from the Exit command rather than from an output, and
                        // shows the signer as both sender and receiver.
                        val exitCmd = tx.tx.commands.firstOrNull { command -> command.value is Cash.Commands.Exit}?.value as Cash.Commands.Exit
                        entries.add(TransactionEntry(
                                id,
                                4,
                                d,
                                signerName(tx),
                                signerName(tx),
                                (exitCmd.amount.quantity / 100),
                                tx
                        ))
                    }
                }
            }
            return entries
        } catch (ex: Exception) {
                println(ex.message)
            throw ex
        }
    }


    /**
     * Keys each node by its "bank@" login. Two nodes with the same organisation share one key, and
     * the later one wins.
     */
    @GET
    @Path("user-list")
    @Produces(MediaType.APPLICATION_JSON)
    fun getUserList(): Map<Any, Any> {
        val networkMap = services.networkMapSnapshot()
        val output = LinkedHashMap<Any, Any>()
        for (node in networkMap) {
            val name = node.legalIdentities.first().name
            val login = getLoginFromX500Name(name)
            // Compares the whole Party. getCentralBankNode takes a fresh network map snapshot for
            // each node in this loop.
            val isCentralBank = node.legalIdentities.first() == getCentralBankNode()
            output[login] = mapOf("name" to name, "isCentralBank" to isCentralBank)
        }
        return output
    }

    /**
     * An organisation of "Bank A" gives "bank@Bank A". Spaces and case are kept as they are.
     */
    private fun getLoginFromX500Name(name: CordaX500Name) = "bank@${name.organisation}"

    /**
     * Lists every other node under "data" with the same full X.500 string in all three name
     * fields. It throws when no central bank is found, because each entry calls
     * getCentralBankNode.
     */
    @GET
    @Path("users")
    @Produces(MediaType.APPLICATION_JSON)
    fun getPeers(): Map<String, List<Map<String, Any>>> {
        val (networkMap, updates) = services.networkMapFeed()
        updates.notUsed()
        return mapOf("data" to networkMap
                // we don't want to show ourselves as a counterparty
                .filter { it.legalIdentities.first().name != myLegalName }
                .map { mapOf(
                        "X500Name" to it.legalIdentities.first().name.toString(),
                        "humanName" to it.legalIdentities.first().name.toString(),
                        "login" to it.legalIdentities.first().name.toString(),
                        "isCentralBank" to (it.legalIdentities.first() == getCentralBankNode())
                ) })
    }

    /**
     * Returns an identity map from each node's X.500 string to itself, built from the snapshot
     * part of the network map feed.
     */
    @GET
    @Path("common-to-x500")
    @Produces(MediaType.APPLICATION_JSON)
    fun getCommonToX500Map(): Map<String, String> {
        val (networkMap, updates) = services.networkMapFeed()
        updates.notUsed()
        val output = LinkedHashMap<String, String>()
        for (node in networkMap) {
            output[node.legalIdentities.first().name.toString()] = node.legalIdentities.first().name.toString()
        }
        return output
    }

    /**
     * Returns the unconsumed Cash states as stored, with no unit conversion.
     */
    @GET
    @Path("ddr")
    @Produces(MediaType.APPLICATION_JSON)
    fun getDdr(): List<StateAndRef<Cash.State>> {
        val (states) = services.vaultQueryBy<Cash.State>(QueryCriteria.VaultQueryCriteria(),
                PageSpecification(), Sort(setOf()))

        return states
    }

    /**
     * Every unconsumed Cash.State is added whatever its currency or issuer, and the total is
     * reported under the single key "USD".
     */
    @GET
    @Path("balance")
    @Produces(MediaType.APPLICATION_JSON)
    fun getBalance(): Map<String, Long> {
        val (states) = services.vaultQueryBy<Cash.State>(VaultQueryCriteria(),
                PageSpecification(), Sort(setOf()))

        val balances = LinkedHashMap<String, Long>()
        // Sums as Double and divides only at the end, so fractions are dropped once, not once per
        // state. States of 1050 and 2075 give 3125.0, then 3125 / 100 = 31.
        var balance = 0.0
        for (state in states) {
            balance += state.state.data.amount.quantity.toDouble()
        }
        balances["USD"] = (balance.toLong() / 100)
        return balances
    }

    /**
     * Replays all stored transactions in feed order and keeps a running total per name. Issues
     * add, exits subtract, and moves shift the first output's amount from the first signer to the
     * owner.
     */
    @GET
    @Path("balance-by-bank")
    @Produces(MediaType.APPLICATION_JSON)
    fun getBalanceByBank(): Map<String, Long> {
        val (verifiedTransactions, updates) = services.internalVerifiedTransactionsFeed()
        updates.notUsed()
        val balByBank = mutableMapOf<String, Long>()
        for (tx in verifiedTransactions) {
            // As in getAllTransactions, only the last command decides which branch applies, and
            // unmatched transactions change nothing.
            val lastCommand = tx.tx.commands.lastOrNull()
            when {
                lastCommand?.value is Cash.Commands.Issue -> {
                    var balance: Long = 0
                    val out = tx.tx.outputs.first().data as Cash.State
                    val ownerName = (out.owner as Party).name.toString()
                    balance += out.amount.quantity / 100
                    balance += (balByBank.getOrDefault(ownerName, 0))
                    // Removing before putting moves the key to the end of the LinkedHashMap's
                    // iteration order, so the output lists names by their latest change.
                    balByBank.remove(ownerName)
                    balByBank[ownerName] = balance
                }
                lastCommand?.value is Cash.Commands.Move -> {
                    val out = tx.tx.outputs.first().data as Cash.State
                    val fromName = signerName(tx)
                    val toName = (out.owner as Party).name.toString()
                    var fromBal: Long = 0
                    var toBal: Long = 0
                    // An issue of quantity 50000 to A gives A = 500. A later move of quantity
                    // 20000 signed by A to B gives A = 300 and B = 200.
                    fromBal -= out.amount.quantity / 100
                    toBal += out.amount.quantity / 100
                    fromBal += (balByBank.getOrDefault(fromName, 0))
                    toBal += (balByBank.getOrDefault(toName, 0))
                    // If the signer and the owner resolve to the same name, toBal is written last
                    // and replaces fromBal, so that entry rises by the amount.
                    balByBank.remove(fromName)
                    balByBank.remove(toName)
                    balByBank[fromName] = fromBal
                    balByBank[toName] = toBal
                }
                lastCommand?.value is CommercialPaper.Commands.Move -> {
                    val out = tx.tx.outputs.first().data as Cash.State
                    val fromName = signerName(tx)
                    val toName = (out.owner as Party).name.toString()
                    var fromBal:Long = 0
                    var toBal:Long = 0
                    fromBal -= out.amount.quantity / 100
                    toBal += out.amount.quantity / 100
                    fromBal += (balByBank.getOrDefault(fromName, 0))
                    toBal += (balByBank.getOrDefault(toName, 0))
                    balByBank.remove(fromName)
                    balByBank.remove(toName)
                    balByBank[fromName] = fromBal
                    balByBank[toName] = toBal
                }
                lastCommand?.value is Cash.Commands.Exit -> {
                    // The exit amount comes from the Exit command and is charged to the first
                    // signer's name.
                    val exitCmd = tx.tx.commands.firstOrNull { command -> command.value is Cash.Commands.Exit }?.value as Cash.Commands.Exit
                    var balance: Long = 0
                    val ownerName = signerName(tx)
                    balance -= exitCmd.amount.quantity / 100
                    balance += (balByBank.getOrDefault(ownerName, 0))
                    balByBank.remove(ownerName)
                    balByBank[ownerName] = balance
                }
            }
        }
        return balByBank
    }

    /**
     * Turns each unconsumed commercial paper state into a Position. Face value is in whole units
     * as a string, so a quantity of 5000000 becomes "50000".
     */
    @GET
    @Path("positions")
    @Produces(MediaType.APPLICATION_JSON)
    fun getCp(): List<Position> {
        val (states) = services.vaultQueryBy<CommercialPaper.State>(QueryCriteria.VaultQueryCriteria(),
                PageSpecification(), Sort(setOf()))
        return states.map { it.state }.map {
            Position(nonce = it.data.nonce.toString(),
                    date = it.data.maturityDate.toString(),
                    displayName = it.data.displayName,
                    faceValue = (it.data.faceValue.quantity / 100).toString()
            )
        }
    }

    /**
     * Lists cash issue and move transactions as Transaction records marked approved, with notes
     * from the vault as the memo.
     */
    @GET
    @Path("transactions")
    @Produces(MediaType.APPLICATION_JSON)
    fun getTransactions(): List<Transaction> {
        val (verifiedTransactions, updates) = services.internalVerifiedTransactionsFeed()
        updates.notUsed()
        val issuedOrMoved = verifiedTransactions
                .filter { tx -> tx.tx.commands.any { it.value is Cash.Commands.Issue || it.value is Cash.Commands.Move } }
                .filter { tx -> tx.tx.outputs.firstOrNull()?.data is Cash.State }
        return issuedOrMoved.map { tx ->
            val outputs = tx.tx.outputs
            Transaction(
                    _id = tx.tx.id.toString(),
                    fromBank = signerName(tx),
                    fromBankKey = tx.tx.commands.first().signers.first().toBase58String(),
                    toBank = ((outputs.first().data as Cash.State).owner as Party).name.toString(),
                    toBankKey = (outputs.first().data as Cash.State).owner.owningKey.toBase58String(),
                    amount = ((outputs.first().data as Cash.State).amount.quantity / 100),
                    memo = services.getVaultTransactionNotes(tx.id),
                    author = tx.tx.commands.first().signers.first().toBase58String(),
                    approved = true,
                    dateCreated = Date(tx.tx.timeWindow!!.midpoint!!.toEpochMilli())
            )
        }
    }

    /**
     * Lists pledges still pending, with the amount in whole units and the nonce as a string.
     */
    @GET
    @Path("pledges")
    @Produces(MediaType.APPLICATION_JSON)
    fun getPledges(): List<Pledge> {
        val (pledges) = services.vaultQueryBy<PledgeState>(QueryCriteria.VaultQueryCriteria(),
                PageSpecification(), Sort(setOf()))
        val results: MutableList<Pledge> = mutableListOf()

        for (element in pledges) {
            val pledge = element.state.data
            // A pledge that is either accepted or rejected is left out.
            if (!pledge.rejected && !pledge.accepted) {
                results.add(Pledge(
                        fromName = pledge.pledger.name,
                        fromKey = getCentralBankNode().name,
                        amount = (pledge.amount.quantity / 100),
                        date = Date(pledge.date.toEpochMilli()),
                        nonce = pledge.nonce.toString()
                ))
            }
        }
        return results
    }

    /**
     * Lists transactions that hold an Exit command as Transaction records. The amount comes from
     * the first Exit command, and the signer name is used on both sides.
     */
    @GET
    @Path("redeems")
    @Produces(MediaType.APPLICATION_JSON)
    fun getRedeems(): List<Transaction> {
        val (verifiedTransactions, updates) = services.internalVerifiedTransactionsFeed()
        updates.notUsed()
        val exitTransactions = verifiedTransactions
                .filter { tx -> tx.tx.commands.any { it.value is Cash.Commands.Exit } }
        return exitTransactions.map { tx ->
            val exitCmd = tx.tx.commands.firstOrNull { command -> command.value is Cash.Commands.Exit }?.value as Cash.Commands.Exit
            println("--------------------------------------------------------------")
            println(exitCmd)
            Transaction(
                    _id = tx.tx.id.toString(),
                    fromBank = signerName(tx),
                    fromBankKey = tx.tx.commands.first().signers.first().toBase58String(),
                    toBank = signerName(tx),
                    toBankKey = tx.tx.commands[1].signers.first().toBase58String(),
                    amount = (exitCmd.amount.quantity / 100),
                    memo = services.getVaultTransactionNotes(tx.id),
                    author = tx.tx.commands.first().signers.first().toBase58String(),
                    approved = true,
                    dateCreated = Date(tx.tx.timeWindow!!.midpoint!!.toEpochMilli())
            )
        }
    }

    /**
     * Succeeds only when the username equals this node's "bank@" login exactly. The success
     * payload says whether this node is the central bank by exact name match.
     */
    @PUT
    @Path("login")
    @Produces(MediaType.APPLICATION_JSON)
    fun login(@QueryParam("username") username: String): Map<Any, Any> {
        return if (username == getLoginFromX500Name(myLegalName)) {
            mapOf("payload" to mapOf(
                    "success" to true,
                    "user" to mapOf(
                            "name" to myLegalName.toString(),
                            "isCentralBank" to (myLegalName == getCentralBankNode().name)
                    )
            ))
        } else {
            mapOf("payload" to mapOf("success" to false))
        }
    }

    /**
     * Builds a PledgeState from this node for the amount, with the central bank and this node as
     * participants, and starts InitiatePledge. On success it returns 201 with the committed
     * transaction id.
     */
    @PUT
    @Path("pledge")
    fun pledge(value: Value): Response {
        // The amount is in whole dollars and is stored in cents, so 250 becomes 25000.
        val pledgeAmount = Amount(value.value * 100, Currency.getInstance(Locale.US))
        return try {
            val centralBankNode = getCentralBankNode()
            val myNode = services.nodeInfo().legalIdentities.first()
            val pledgeState = PledgeState(
                    pledgeAmount.issuedBy(myNode.ref(value.issuerRef.toByte())), listOf(centralBankNode, myNode), myNode
            )
            // Flow failures of any kind become a 400 whose body is the exception text.
            val (status, msg) = try {
                val result = services.startFlowDynamic(PledgeFlow.InitiatePledge::class.java, pledgeState).returnValue.getOrThrow()
                CREATED to "Transaction id ${result.id} committed to ledger."
            } catch (ex: Throwable) {
                BAD_REQUEST to ex.toString()
            }
            Response.status(status).entity(msg).build()
        } catch (ex: Exception) {
            Response.status(BAD_REQUEST).entity("bad x500 name").build()
        }
    }

    /**
     * Passes the request's nonce to CashFlow.Issue and waits for it. The flow result is discarded
     * and only success or failure is reported.
     */
    @PUT
    @Path("generate")
    fun issueDDR(generate: Generate): Response {
        val (status, msg) = try {
            services.startFlowDynamic(CashFlow.Issue::class.java, generate.nonce).returnValue.getOrThrow()
            CREATED to "Generated successfully"
        } catch (ex: Throwable) {
            BAD_REQUEST to ex.toString()
        }
        return Response.status(status).entity(msg).build()
    }

    /**
     * Passes the nonce to PledgeFlow.Reject. Success is reported as 201, the same as the other PUT
     * endpoints.
     */
    @PUT
    @Path("reject")
    fun rejectPledge(nonce: Generate): Response {
        val (status, msg) = try {
            services.startFlowDynamic(PledgeFlow.Reject::class.java, nonce.nonce).returnValue.getOrThrow()
            CREATED to "Rejected successfully"
        } catch (ex: Throwable) {
            BAD_REQUEST to ex.toString()
        }
        return Response.status(status).entity(msg).build()
    }

    /**
     * Pays whole dollars, converted to cents, to the named party as an amount issued by the
     * central bank under the given reference.
     */
    @PUT
    @Path("transfer")
    fun payDDR(value: Value): Response {
        try {
            val transferAmount = Amount(value.value * 100, Currency.getInstance(Locale.US))
            // A name that matches no known party gives a 400 with no body.
            val party = services.wellKnownPartyFromX500Name(value.to)
            return if (party != null) {
                val centralBankNode = getCentralBankNode()
                val (status, msg) = try {
                    services.startFlowDynamic(CashFlow.Pay::class.java, party, transferAmount.issuedBy(centralBankNode.ref(value.issuerRef.toByte()))).returnValue.getOrThrow()
                    CREATED to "Generated successfully"
                } catch (ex: Throwable) {
                    // Uses the exception message, which can be null and then gives an empty body.
                    BAD_REQUEST to ex.message
                }
                Response.status(status).entity(msg).build()
            } else {
                Response.status(BAD_REQUEST).build()
            }
        } catch (ex: Exception) {
            return Response.status(BAD_REQUEST).build()
        }
    }

    /**
     * Starts CashFlow.ExitCash for the amount in cents. The issuer is left for the flow to choose.
     */
    @PUT
    @Path("redeem")
    fun redeem(value: Value): Response {
        try {
            val redeemAmount = Amount(value.value * 100, Currency.getInstance(Locale.US))
            val (status, msg) = try {
                // Starts as a tracked flow, but progress is not read, and the call blocks until
                // the result arrives.
                services.startTrackedFlowDynamic(CashFlow.ExitCash::class.java, redeemAmount).returnValue.getOrThrow()
                CREATED to "Generated successfully"
            } catch (ex: Throwable) {
                BAD_REQUEST to ex.message
            }
            return Response.status(status).entity(msg).build()
        } catch (ex: Exception) {
            return Response.status(BAD_REQUEST).build()
        }
    }

    /**
     * Issues paper with a random face value and a generated name, then returns every unconsumed
     * paper state in the vault, not only the new one.
     */
    @PUT
    @Path("issue-cp")
    @Produces(MediaType.APPLICATION_JSON)
    fun issuePaper(): List<Any> {
        // nextInt(100000) yields 0 to 99999, so the face value is 25000 to 124999 dollars.
        val paperDollars = Random().nextInt(100000) + 25000
        return try {
            val corpName = generateFakeIssue()
            services.startFlowDynamic(CommercialPaperFlow.IssuePaper::class.java, paperDollars, corpName).returnValue.getOrThrow()
            val (states) = services.vaultQueryBy<CommercialPaper.State>(QueryCriteria.VaultQueryCriteria(),
                    PageSpecification(), Sort(setOf()))
            states
        } catch (ex: Throwable) {
            // On failure the list holds one string instead of states. A null message appears as
            // the text "null".
            listOf(ex.message.toString())
        }
    }

    /**
     * Starts SellerFlow to sell the paper identified by its nonce to the named party. A name that
     * matches no known party gives a 400.
     */
    @PUT
    @Path("trade")
    fun tradeCP(trade: Trade): Response {
        // Drops any fraction of the value, then builds a dollar Amount, so 1500 becomes 150000
        // cents.
        val price = trade.value.toInt().DOLLARS
        val party = services.wellKnownPartyFromX500Name(trade.to)
        return if (party != null) {
            val (status, msg) = try {
                services.startFlowDynamic(SellerFlow::class.java, party, price, trade.paperNonce).returnValue.getOrThrow()
                CREATED to "Generated successfully"
            } catch (ex: Throwable) {
                BAD_REQUEST to ex.message
            }
            Response.status(status).entity(msg).build()
        } else {
            Response.status(BAD_REQUEST).build()
        }
    }

    /**
     * Builds a paper name from a random entry in the list, a coupon and a maturity 30 to 269 days
     * ahead, written as month/day/year without zero padding.
     */
    private fun generateFakeIssue(): String {
        val issuers = listOf("KN:FP", "ISP:IM", "TM", "PRU", "GE", "AIG", "XOM", "C", "BAC", "MS", "JPM", "F", "USB", "JNJ", "T", "IBM", "VZ", "CVX", "TWX", "COP", "DE")
        val randIssuerIndex = ThreadLocalRandom.current().nextInt(0, issuers.size)
        val issuer = issuers[randIssuerIndex]
        // The coupon lies in [0.05, 0.5), so the first four characters hold "0." and two digits.
        // For example, 0.2371 gives "0.23".
        val randCoupon = Random().nextDouble() * 0.45 + 0.05
        val randCouponString = randCoupon.toString().substring(0, 4) // truncate to two decimal places
        // The upper bound of nextInt is exclusive, so 269 days is the longest term.
        val randDays = ThreadLocalRandom.current().nextInt(30, 270).days
        val maturityDate = Instant.now().plus(randDays)
        // The calendar date depends on the server's default time zone.
        val ldt = LocalDateTime.ofInstant(maturityDate, ZoneId.systemDefault())
        return "$issuer $randCouponString ${ldt.monthValue}/${ldt.dayOfMonth}/${ldt.year}"
    }

    /**
     * Names the party of the first signer of the first command. A key that this node cannot map to a party, such as
     * another node's confidential key in a transaction it holds only as history, is shown as itself.
     */
    private fun signerName(tx: SignedTransaction): String {
        val key = tx.tx.commands.first().signers.first()
        return services.partyFromKey(key)?.name?.toString() ?: key.toBase58String()
    }

    /**
     * Finds the first node in the network map snapshot whose first identity's organisation is
     * exactly "Central Bank" and returns that identity. If none exists it throws a plain
     * Exception, which the calling endpoints handle in different ways.
     */
    private fun getCentralBankNode(): Party {
        val networkMap = services.networkMapSnapshot()
        val centralBank = networkMap.filter { it.legalIdentities.first().name.organisation == "Central Bank" }
                .firstOrNull()?.legalIdentities?.first()
        return centralBank ?: throw Exception("Central Bank not Found")
    }
}
