package com.brimetec.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Names the pledge to generate DDR against, or to reject, by its nonce.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Generate(val nonce: String = "")
