/*
 * Serializable request body for creating a report, with property names used directly as JSON keys.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateReportBody(
    val device_id: String,
    val topic: String,
    val viewport: String,
    val depth: String,
)
