/*
 * Serializable claim with status; note and sources fall back to defaults when missing from decoded
 * input.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class VerifyClaim(
    val claim: String,
    val status: String,
    val note: String? = null,
    val sources: List<VerifySource> = emptyList()
)
