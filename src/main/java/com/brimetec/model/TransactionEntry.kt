/*
 * Immutable record pairing a Corda SignedTransaction with its id, numeric type, date, parties and
 * amount.
 */
package com.brimetec.model

import java.util.Date

import net.corda.core.transactions.SignedTransaction

data class TransactionEntry(
    val id: String,
    val type: Int,
    val date: Date,
    val from: String,
    val to: String,
    val amount: Long,
    val tx: SignedTransaction
)
