/*
 * Holds a serializable list of report versions, which defaults to empty when the field is absent.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportVersionsResponse(
    val versions: List<ReportVersion> = emptyList(),
)
