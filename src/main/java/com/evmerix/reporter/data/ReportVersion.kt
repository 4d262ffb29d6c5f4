package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

/** Metadata of one report version. */
@Serializable
data class ReportVersion(
    val message_id: Long,
    val version_index: Int,
    val user_request: String? = null,
    val cost_usd: Double = 0.0,
    val duration_ms: Long? = null,
    val created_at: Long,
)
