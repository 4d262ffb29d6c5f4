/*
 * Runs one auto-correct pass for a section. Stream events go to AutoCorrectCollector and upstream
 * exceptions go to AutoCorrectErrorHandler, and both share one BooleanRef. When collection ends
 * and neither has set that flag, the report is fetched directly so that refining does not stay
 * set.
 */
package com.evmerix.reporter.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.Repository
import kotlinx.coroutines.flow.catch
import kotlin.jvm.internal.Ref

/**
 * 자동 수정 스트림을 수집한다.
 * 완료/오류 신호 없이 스트림이 끝나면 리포트를 다시 받아 상태를 회복한다.
 */
private class AutoCorrectLambda(
    private val repo: Repository,
    private val reportSlug: String,
    private val sectionId: String,
    private val refineProgress: SnapshotStateList<String>,
    private val errMsg: MutableState<String?>,
    private val refining: MutableState<Boolean>,
    private val recentlyChanged: SnapshotStateList<String>,
    private val recentlyAdded: SnapshotStateList<String>,
    private val snackbarHostState: SnackbarHostState,
    private val loading: MutableState<Boolean>,
    private val data: MutableState<ReportResponse?>,
) {
    suspend operator fun invoke() {
        // 스트림 상태 추적 — 정상/에러 done 신호 받았으면 fallback fetch 생략.
        val sawDoneOrError = Ref.BooleanRef()
        try {
            // The catch operator only sees exceptions from upstream, so exceptions thrown inside
            // the collector, such as from its reload, reach the outer catch instead.
            repo.api
                .autoCorrectReport(reportSlug, sectionId)
                .catch(AutoCorrectErrorHandler(sawDoneOrError, errMsg, refining))
                .collect(
                    AutoCorrectCollector(
                        refineProgress, sawDoneOrError, recentlyChanged, recentlyAdded, snackbarHostState,
                        refining, repo, reportSlug, loading, errMsg, data,
                    )
                )
            // 완료/오류 신호 없이 스트림이 끝났으면 리포트를 다시 받아 상태 복귀.
            if (!sawDoneOrError.element) {
                refineProgress.add("스트림 끊김 — 서버 상태 확인 중…")
                try {
                    // A failed refetch is ignored and data keeps its previous value. Refining is
                    // still cleared below.
                    data.value = repo.api.getReport(reportSlug)
                } catch (_: Exception) {}
                refining.value = false
            }
        } catch (e: Exception) {
            // This also covers a failing autoCorrectReport call. Unlike the fallback path, it sets
            // no progress line.
            errMsg.value = e.message ?: e::class.java.simpleName
            refining.value = false
        }
    }
}
