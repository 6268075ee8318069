/*
 * Holds an amount, recipient and issuer reference; Jackson ignores unknown JSON properties when
 * mapping it.
 */
package com.brimetec.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import net.corda.core.identity.CordaX500Name

/**
 * Omitted arguments default to zero and a fixed X.500 name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Value(val value: Long = 0,
                 val to: CordaX500Name = CordaX500Name.parse("O=Central Bank,L=New York,C=US"),
                 val issuerRef: Int = 0)
