/*
 * Immutable record of a transfer between two banks, with amount, memo lines, author, approval flag
 * and creation date.
 */
package com.brimetec.model

import java.util.Date

data class Transaction(
    val _id: String,
    val fromBank: String,
    val fromBankKey: String,
    val toBank: String,
    val toBankKey: String,
    val amount: Long,
    val memo: Iterable<String>,
    val author: String,
    val approved: Boolean,
    val dateCreated: Date
)
