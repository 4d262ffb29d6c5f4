/*
 * Serializable server reply to report creation, holding the report_id and its status.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateReportResponse(
    val report_id: String,
    val status: String,
)
