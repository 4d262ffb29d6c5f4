/*
 * Serializable record of one report message and its cost.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportMessage(
    val id: Long,
    val role: String,
    val content: String,
    val has_snapshot: Boolean,
    val cost_usd: Double,
    val duration_ms: Long? = null,
    val created_at: Long,
)
