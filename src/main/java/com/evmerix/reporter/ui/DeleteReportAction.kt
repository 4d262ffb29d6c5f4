package com.evmerix.reporter.ui

import androidx.compose.runtime.MutableState
import com.evmerix.reporter.data.Repository

/**
 * 보고서 삭제: API 호출 → 성공 시 onBack, 실패 시 errMsg
 */
private suspend fun DeleteReportAction(
    repo: Repository,
    reportSlug: String,
    onBack: () -> Unit,
    errMsg: MutableState<String?>
) {
    // onBack runs only if deleteReport returns without throwing. Any exception keeps the screen
    // and sets errMsg, to the class name when the message is null.
    try {
        repo.api.deleteReport(reportSlug)
        onBack()
    } catch (e: Exception) {
        errMsg.value = e.message ?: e::class.java.simpleName
    }
}
