package com.evmerix.reporter.data

import kotlinx.serialization.Serializable

/**
 * One event in the report stream.
 * Fields that an event type doesn't carry keep their defaults.
 */
@Serializable
data class StreamEvent(
    val type: String,
    val label: String? = null,
    val detail: String? = null,
    val report_id: String? = null,
    val title: String? = null,
    val cost_usd: Double? = null,
    val duration_ms: Long? = null,
    val message: String? = null,
    val changed_section_ids: List<String> = emptyList(),
    val added_section_ids: List<String> = emptyList(),
    val removed_section_ids: List<String> = emptyList(),
) {
    /** The sections a done event reports as changed. */
    fun parseChangedSections(): List<String> = changed_section_ids
}
