/*
 * Verifies one section while the verifying state is set. The response is stored, the badge in the
 * attached WebView is refreshed, and the report is reloaded. A snackbar appears only for a
 * "verified" verdict. Any exception becomes a prefixed error message, and the finally block always
 * clears verifying.
 */
package com.evmerix.reporter.ui

import android.webkit.WebView
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.Repository
import com.evmerix.reporter.data.VerifyResponse

/**
 * 섹션 검증을 요청하고 결과를 WebView 뱃지와 스낵바로 반영한 뒤 리포트를 다시 불러온다.
 */
private class VerifySectionLambda(
    private val repo: Repository,
    private val reportSlug: String,
    private val sectionId: String,
    private val snackbarHostState: SnackbarHostState,
    private val verifying: MutableState<Boolean>,
    private val verifyResult: MutableState<VerifyResponse?>,
    private val webViewRef: MutableState<WebView?>,
    private val loading: MutableState<Boolean>,
    private val errMsg: MutableState<String?>,
    private val data: MutableState<ReportResponse?>,
) {
    suspend operator fun invoke() {
        verifying.value = true
        try {
            val resp = repo.api.verifyReport(reportSlug, section = sectionId)
            verifyResult.value = resp
            // WebView 뱃지 즉시 갱신.
            webViewRef.value?.let {
                // The chip is keyed by the response's section_id, not the requested sectionId. The
                // call is skipped when no WebView is attached.
                injectVerifyChip(it, resp.section_id, resp.verdict, resp.confidence, false)
            }
            load(repo, reportSlug, loading, errMsg, data)
            // Confidence 0.873 becomes 87.3, and "%.0f" rounds that to "87". Any other verdict
            // gives null, so no snackbar is shown.
            val verdictLabel = if (resp.verdict == "verified") "✓ 검증 완료 (신뢰도 ${"%.0f".format(resp.confidence * 100)}%)" else null
            verdictLabel?.let { snackbarHostState.showSnackbar(it) }
        } catch (e: Exception) {
            errMsg.value = "검증 실패: ${e.message}"
        } finally {
            verifying.value = false
        }
    }
}
