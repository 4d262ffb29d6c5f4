/*
 * Suspend entry point for reloading a report, which the refresh menu item launches; it passes all
 * its state holders unchanged to load.
 */
package com.evmerix.reporter.ui

import androidx.compose.runtime.MutableState
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.Repository

/**
 * 보고서 로드: load(repo, reportSlug, loading, errMsg, data) 호출
 */
internal suspend fun LoadReportAction(
    repo: Repository,
    reportSlug: String,
    loading: MutableState<Boolean>,
    errMsg: MutableState<String?>,
    data: MutableState<ReportResponse?>
) {
    load(repo, reportSlug, loading, errMsg, data)
}
