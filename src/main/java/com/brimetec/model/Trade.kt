package com.brimetec.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import net.corda.core.identity.CordaX500Name

/**
 * Sells the paper named by paperNonce to the buyer `to` for `value` whole dollars.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Trade(val value: Long = 0,
                 val to: CordaX500Name = CordaX500Name.parse("O=Central Bank,L=New York,C=US"),
                 val paperNonce: String = "")
