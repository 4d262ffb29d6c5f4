/*
 * Turns each event of the auto-correct stream into changes on shared Compose state. A "step" event
 * appends one progress line. A "done" event replaces both highlight lists, clears refining,
 * reloads the report and shows a snackbar. An "error" event stores the server message and clears
 * refining. Both "done" and "error" set the shared flag, which tells the caller to skip its
 * fallback fetch. Any other type is ignored.
 */
package com.evmerix.reporter.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.Repository
import com.evmerix.reporter.data.StreamEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Stream consumer — `step` 는 진행 로그, `done` 은 하이라이트 갱신, `error` 는 중단 신호.
 */
internal class AutoCorrectCollector(
    private val refineProgress: SnapshotStateList<String>,
    private val sawDoneOrError: Ref.BooleanRef,
    private val recentlyChanged: SnapshotStateList<String>,
    private val recentlyAdded: SnapshotStateList<String>,
    private val snackbarHostState: SnackbarHostState,
    private val refining: MutableState<Boolean>,
    private val repo: Repository,
    private val reportSlug: String,
    private val loading: MutableState<Boolean>,
    private val errMsg: MutableState<String?>,
    private val data: MutableState<ReportResponse?>,
) : FlowCollector<StreamEvent> {
    override suspend fun emit(ev: StreamEvent) {
        when (ev.type) {
            "step" -> {
                // listOfNotNull drops a missing part, so label "Check" with detail "ok" gives
                // "Check · ok", a null detail gives just "Check", and both null gives an empty
                // line.
                val parts = listOfNotNull(ev.label, ev.detail)
                refineProgress.add(parts.joinToString(" · "))
            }
            "done" -> {
                // The flag is set before the suspending calls below, so a later failure still
                // counts this stream as finished.
                sawDoneOrError.element = true
                // 이전 배치 하이라이트 리셋 후 새로 채우기.
                recentlyChanged.clear()
                recentlyAdded.clear()
                recentlyChanged.addAll(ev.changed_section_ids)
                recentlyAdded.addAll(ev.added_section_ids)
                refining.value = false
                load(repo, reportSlug, loading, errMsg, data)
                // showSnackbar suspends until the snackbar is dismissed, so collection of further
                // events waits here.
                snackbarHostState.showSnackbar("✏️ 검증 결과 반영해 수정 완료")
            }
            "error" -> {
                sawDoneOrError.element = true
                errMsg.value = ev.message
                refining.value = false
            }
        }
    }
}
