/*
 * Turns each stream event into UI state changes by its type string, and type values other than
 * step, done and error are ignored. Done and error events set the shared BooleanRef that RefineJob
 * checks after collection ends.
 */
package com.evmerix.reporter.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.Repository
import com.evmerix.reporter.data.StreamEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Collects the refine stream: step events append a progress line, done events
 * record the changed and added section ids and reload the report, and
 * error events surface the message.
 */
internal class StreamCollector(
    private val refineProgress: SnapshotStateList<String>,
    private val sawDoneOrError: Ref.BooleanRef,
    private val recentlyChanged: SnapshotStateList<String>,
    private val recentlyAdded: SnapshotStateList<String>,
    private val refining: MutableState<Boolean>,
    private val repo: Repository,
    private val reportSlug: String,
    private val loading: MutableState<Boolean>,
    private val errMsg: MutableState<String?>,
    private val data: MutableState<ReportResponse?>,
) : FlowCollector<StreamEvent> {

    override suspend fun emit(event: StreamEvent) {
        when (event.type) {
            "step" -> {
                // A null label or detail is dropped before joining: label "Parsing" with detail
                // "2/5" gives "Parsing · 2/5", and the label alone gives "Parsing".
                refineProgress += listOfNotNull(event.label, event.detail)
                    .joinToString(" · ")
            }
            "done" -> {
                sawDoneOrError.element = true
                // Clearing first makes the lists hold only this run's ids rather than add to those
                // of earlier runs.
                recentlyChanged.clear()
                recentlyAdded.clear()
                recentlyChanged.addAll(event.changed_section_ids)
                recentlyAdded.addAll(event.added_section_ids)
                // Refining ends before load is awaited, so a slow or failing reload does not keep
                // it set.
                refining.value = false
                load(repo, reportSlug, loading, errMsg, data)
            }
            "error" -> {
                sawDoneOrError.element = true
                errMsg.value = event.message
                refining.value = false
            }
        }
    }
}
