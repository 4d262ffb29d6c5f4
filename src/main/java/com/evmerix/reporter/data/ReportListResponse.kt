/*
 * Serializable wrapper around the list of report summaries.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportListResponse(val reports: List<ReportSummary>)
