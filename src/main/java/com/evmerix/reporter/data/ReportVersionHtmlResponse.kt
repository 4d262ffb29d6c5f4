/*
 * Carries the HTML of one report message, with its creation time, cost and duration, as a
 * serializable value.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing cost_usd becomes 0.0 and a missing duration_ms becomes null.
 */
@Serializable
data class ReportVersionHtmlResponse(
    val message_id: Long,
    val html: String,
    val created_at: Long,
    val cost_usd: Double = 0.0,
    val duration_ms: Long? = null,
)
