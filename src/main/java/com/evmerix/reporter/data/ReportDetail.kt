package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys; absent status decodes as "done", absent error_message,
 * version and last_editor as null. The slug is the report's id.
 */
@Serializable
data class ReportDetail(
    val id: String,
    val device_id: String,
    val title: String,
    val topic: String,
    val viewport: String,
    val depth: String,
    val current_html: String,
    val claude_model: String,
    val status: String = "done",
    val error_message: String? = null,
    val total_cost_usd: Double,
    val created_at: Long,
    val updated_at: Long,
    val version: Int? = null,
    val last_editor: String? = null,
) {
    val slug: String get() = id
}
