/*
 * Serializable verification result for one section, with per-claim details; cost_usd and
 * duration_ms fall back to zero when the fields are absent.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class VerifyResponse(
    val section_id: String,
    val verdict: String,
    val confidence: Double,
    val summary: String,
    val claims: List<VerifyClaim>,
    val cost_usd: Double = 0.0,
    val duration_ms: Long = 0,
)
