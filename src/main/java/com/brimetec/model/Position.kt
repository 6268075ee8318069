/*
 * Carries one paper's nonce, date, name and face value as text.
 */
package com.brimetec.model

data class Position(
    val nonce: String,
    val date: String,
    val displayName: String,
    val faceValue: String
)
