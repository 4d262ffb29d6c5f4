/*
 * Drives the chat composer that sends refine requests for one report, using Compose state the
 * caller owns. Sending clears the input, marks refining, and launches refineReport in the supplied
 * scope.
 */
package com.evmerix.reporter.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 대화 입력창 — 수정 중엔 비활성 */
private class ReportScreenChatContent(
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val reportSlug: String,
    private val refining: MutableState<Boolean>,
    private val data: MutableState<ReportResponse?>,
    private val refineMsg: MutableState<String>,
    private val refineProgress: SnapshotStateList<String>,
    private val errMsg: MutableState<String?>,
    private val recentlyChanged: SnapshotStateList<String>,
    private val recentlyAdded: SnapshotStateList<String>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // True when the local flag is set or the loaded report's status is "refining", so input
        // stays locked even while refining is false.
        val isRefiningNow = refining.value || data.value?.report?.status == "refining"
        val onMsgChange = remember { { s: String -> refineMsg.value = s } }
        // Also disabled while data is null, before any report has loaded.
        val ready = !isRefiningNow && data.value != null
        // Remembered per scope, repo and slug; other state is read through .value when tapped, so
        // the current message is sent.
        val onSend = remember(scope, repo, reportSlug) {
            {
                if (refineMsg.value.isNotBlank() && !refining.value) {
                    val m = refineMsg.value.trim()
                    refineMsg.value = ""
                    // Set before launching, so a second tap before refineReport runs fails the
                    // guard above.
                    refining.value = true
                    refineProgress.clear()
                    errMsg.value = null
                    scope.launch {
                        refineReport(repo, reportSlug, m, refineProgress, errMsg, refining, recentlyChanged, recentlyAdded, loading, data)
                    }
                }
            }
        }
        ChatComposer(
            value = refineMsg.value,
            onValueChange = onMsgChange,
            enabled = ready,
            sending = isRefiningNow,
            onSend = onSend,
        )
    }
}
