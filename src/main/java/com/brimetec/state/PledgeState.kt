/*
 * Models a pledge of an issued currency amount held by a list of owners and made by a pledger. It
 * is tracked on the ledger as a linear state and mapped to the "collateral_pledge" table for vault
 * queries. The nonce and linearId default to secure-random values and the date to now, so two
 * pledges built from the same arguments are still unequal.
 */
package com.brimetec.state

import java.time.Instant
import java.util.Currency
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table
import net.corda.core.contracts.Amount
import net.corda.core.contracts.Issued
import net.corda.core.contracts.LinearState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.crypto.newSecureRandom
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState
import net.corda.core.schemas.QueryableState
import net.corda.core.utilities.toBase58String

data class PledgeState(
        val amount: Amount<Issued<Currency>>,
        val owners: List<AbstractParty>,
        val pledger: Party,

        val nonce: Long = newSecureRandom().nextLong(),

        override val linearId: UniqueIdentifier = UniqueIdentifier(newSecureRandom().nextLong().toString()),

        var rejected: Boolean = false,
        var accepted: Boolean = false,

        val date : Instant = Instant.now()

) : QueryableState, LinearState {

    /**
     * Only the owners become participants, so the pledger is not included unless it is also an
     * owner.
     */
    override val participants: List<AbstractParty> = owners

    /**
     * The text reads the first owner, so an empty owners list throws. "pledged by" prints the
     * amount's issuer, not the pledger field.
     */
    override fun toString(): String {
        return "InitiatePledge : (" +
                amount.toString() + " at " +
                owners.first().owningKey.toBase58String()  +
                " pledged by " + amount.token.issuer + ")"
    }

    /**
     * This mixes every constructor field with the multiplier 31, counting each flag as 1 or 0, so
     * it stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = amount.hashCode()
        result = 31 * result + owners.hashCode()
        result = 31 * result + pledger.hashCode()
        result = 31 * result + nonce.hashCode()
        result = 31 * result + linearId.hashCode()
        result = 31 * result + (if (rejected) 1 else 0)
        result = 31 * result + (if (accepted) 1 else 0)
        result = 31 * result + date.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return (this === other) || (other is PledgeState && this.amount == other.amount &&
                this.owners == other.owners &&
                this.pledger == other.pledger &&
                this.nonce == other.nonce &&
                this.linearId == other.linearId &&
                this.rejected == other.rejected &&
                this.accepted == other.accepted &&
                this.date.equals(other.date))
    }


    override fun supportedSchemas(): Iterable<MappedSchema> = listOf(PledgeSchemaV1)

    /**
     * The schema argument is ignored and a PersistentPledge is always returned.
     */
    override fun generateMappedObject(schema: MappedSchema): PledgeSchemaV1.PersistentPledge {
        return PledgeSchemaV1.PersistentPledge(this)
    }

    object PledgeSchemaV1 : MappedSchema(
            schemaFamily = PledgeState::class.java,
            version = 1,
            mappedTypes = listOf(PersistentPledge::class.java)
    ) {
        @Entity
        @Table(name = "collateral_pledge")

        class PersistentPledge(pledge: PledgeState) : PersistentState() {
            /**
             * The row id is the random nonce, not the linearId.
             */
            @Column
            var id = pledge.nonce
            /**
             * Only the first owner's key is stored, in Base58 form.
             */
            @Column
            var owner_key = pledge.owners.first().owningKey.toBase58String()
            /**
             * The quantity is in minor units, so 12.50 of a two-decimal currency is stored as
             * 1250.
             */
            @Column
            var amount = pledge.amount.quantity
            @Column
            var issuer_key = pledge.amount.token.issuer.party.owningKey.toBase58String()
            @Column
            var issuer_ref = pledge.amount.token.issuer.reference.bytes
            @Column
            var currency_code = pledge.amount.token.product.currencyCode
            /**
             * The rejected flag is mapped, while accepted has no column.
             */
            @Column
            var rejected = pledge.rejected

        }
    }

}
