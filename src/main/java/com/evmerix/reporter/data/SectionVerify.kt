/*
 * Serializable verification result for one section, where every field except section_id has a
 * default and may be missing when decoding.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class SectionVerify(
    val section_id: String,
    val verdict: String? = null,
    val confidence: Double? = null,
    val claims: List<String> = emptyList(),
    val verified_at: Long? = null,
    val cost_usd: Double = 0.0,
    val is_stale: Boolean = false,
)
