/*
 * Drives one refine request. StreamCollector collects the event flow, and ErrorHandler receives
 * failures from upstream of it. A shared BooleanRef records whether a done event, an error event
 * or a failure was seen. If the stream closes without any of these, the report is fetched again so
 * the screen reflects what the server stored.
 */
package com.evmerix.reporter.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmerix.reporter.data.RefineBody
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.Repository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.catch

/**
 * One refine run: streams the refine events and, if the stream ends without a
 * done or error event, checks the report's state on the server.
 */
internal class RefineJob(
    private val repo: Repository,
    private val reportSlug: String,
    private val msg: String,
    private val refineProgress: SnapshotStateList<String>,
    private val errMsg: MutableState<String?>,
    private val refining: MutableState<Boolean>,
    private val recentlyChanged: SnapshotStateList<String>,
    private val recentlyAdded: SnapshotStateList<String>,
    private val loading: MutableState<Boolean>,
    private val data: MutableState<ReportResponse?>,
) {
    suspend fun run() {
        // This is a mutable box because the collector and handler set it from inside the flow and
        // run() reads it afterwards.
        val sawDoneOrError = Ref.BooleanRef()
        try {
            // catch only sees failures upstream of it. Exceptions thrown inside StreamCollector,
            // such as from the report reload, reach the outer try instead.
            repo.api.refineReport(reportSlug, RefineBody(msg))
                .catch { e -> ErrorHandler(sawDoneOrError, errMsg, refining)(this, e) }
                .collect(StreamCollector(refineProgress, sawDoneOrError, recentlyChanged, recentlyAdded, refining, repo, reportSlug, loading, errMsg, data))
        } catch (e: Exception) {
            errMsg.value = e.message ?: e::class.java.simpleName
            refining.value = false
            return
        }
        if (sawDoneOrError.element) return
        // Stream closed without a done or error event — check the server's
        // persisted state.
        refineProgress += "스트림 끊김 — 서버 상태 확인 중…"
        try {
            val fresh = repo.api.getReport(reportSlug)
            // The fresh report is stored before its status is read, so the screen shows server
            // state whichever branch follows.
            data.value = fresh
            if (fresh.report.status == "refining") {
                refining.value = false
                return
            }
            refining.value = false
        } catch (e: Exception) {
            errMsg.value = "스트림 끊김 + 상태 확인 실패: ${e.message}"
            refining.value = false
        }
    }
}

/** Runs one RefineJob for [msg]. */
internal suspend fun refineReport(
    repo: Repository,
    reportSlug: String,
    msg: String,
    refineProgress: SnapshotStateList<String>,
    errMsg: MutableState<String?>,
    refining: MutableState<Boolean>,
    recentlyChanged: SnapshotStateList<String>,
    recentlyAdded: SnapshotStateList<String>,
    loading: MutableState<Boolean>,
    data: MutableState<ReportResponse?>,
) = RefineJob(repo, reportSlug, msg, refineProgress, errMsg, refining, recentlyChanged, recentlyAdded, loading, data).run()
