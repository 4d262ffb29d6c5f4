/*
 * Groups one report's detail with its message and section lists for serialization.
 */
package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportResponse(
    val report: ReportDetail,
    val messages: List<ReportMessage>,
    val sections: List<SectionVerify>
)
