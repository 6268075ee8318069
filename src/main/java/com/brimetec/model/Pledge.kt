/*
 * Carries a pledge's sender, amount, date and nonce as plain values.
 */
package com.brimetec.model

import java.util.Date

import net.corda.core.identity.CordaX500Name

data class Pledge(
    val fromName: CordaX500Name,
    val fromKey: CordaX500Name,
    val amount: Long,
    val date: Date,
    val nonce: String
)
