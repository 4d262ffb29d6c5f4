/*
 * Aborts the report's server-side refine job, then resets the local refining flag and progress,
 * reloads the report through load and shows a snackbar.
 */
package com.evmerix.reporter.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.Repository

internal suspend fun cancelRefine(
    repo: Repository, reportSlug: String,
    refineProgress: SnapshotStateList<String>,
    snackbarHostState: SnackbarHostState,
    refining: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    errMsg: MutableState<String?>,
    data: MutableState<ReportResponse?>,
) {
    try {
        // If this call throws, refining stays true and the progress list is kept; only errMsg gets
        // the failure text.
        repo.api.refineAbort(reportSlug)
        refining.value = false
        refineProgress.clear()
        load(repo, reportSlug, loading, errMsg, data)
        snackbarHostState.showSnackbar("🛑 수정 작업 취소됨")
    } catch (e: Exception) { errMsg.value = "취소 실패: ${e.message}" }
}
