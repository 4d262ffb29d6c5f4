/*
 * Serializable report summary holding identity, display settings, status, cost and timestamps.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

/**
 * A status missing from the decoded input defaults to done.
 */
@Serializable
data class ReportSummary(
    val id: String,
    val title: String,
    val viewport: String,
    val depth: String,
    val status: String = "done",
    val cost_usd: Double,
    val created_at: Long,
    val updated_at: Long
)
