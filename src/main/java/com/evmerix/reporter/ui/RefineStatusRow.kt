/*
 * Renders one status row for a report refine: an optional spinner, a status line and, while
 * refining is shown, a cancel button. The text comes from a fixed priority: a local refine in
 * flight first, then a long-running server refine, then any server refine, and otherwise the last
 * progress message or a completion label. The text colour depends only on showRefining and isLong.
 * The cancel button launches cancelRefine in the caller's scope and passes it the repository, the
 * slug and every shared mutable state, so it can update them outside composition.
 */
package com.evmerix.reporter.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Status line shown while a report is being refined, with a cancel action.
@Composable
internal fun RefineStatusRow(
    showRefining: Boolean,
    elapsedSec: Long,
    refineProgress: SnapshotStateList<String>,
    serverRefining: Boolean,
    isLong: Boolean,
    scope: CoroutineScope,
    repo: Repository,
    reportSlug: String,
    refining: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    loading: MutableState<Boolean>,
    errMsg: MutableState<String?>,
    data: MutableState<ReportResponse?>
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner and its gap appear only while showRefining is true; otherwise the text
        // starts at the row's left padding.
        if (showRefining) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
        }
        // The elapsed value is formatted once and reused by the branches below that show it.
        val elapsed = formatElapsed(elapsedSec)
        val text: String
        // Branch order matters: a true refining flag wins even if serverRefining is also true, and
        // the isLong branch must come before plain serverRefining or it could never be reached.
        when {
            refining.value -> {
                // This uses the newest progress entry, or a fallback label when the list is empty.
                // The elapsed suffix is added only while showRefining is true.
                val lastProgress = refineProgress.lastOrNull() ?: "수정 중…"
                text = lastProgress + (if (showRefining) "  ($elapsed)" else "")
            }
            serverRefining && isLong -> {
                text = "⚠️ 너무 오래 걸려요 ($elapsed). 취소하시는 게 좋습니다"
            }
            serverRefining -> {
                text = "🛠 수정 중… ($elapsed, 자동 새로고침)"
            }
            else -> {
                // After refining ends, the last progress message stays visible. The completion
                // label shows only when no progress was recorded.
                text = refineProgress.lastOrNull() ?: "수정 완료"
            }
        }
        // isLong gives the error tint only together with showRefining. For example, isLong=true
        // with showRefining=false falls through to onSurfaceVariant.
        val textColor = when {
            isLong && showRefining -> MaterialTheme.colorScheme.onErrorContainer
            showRefining -> MaterialTheme.colorScheme.onPrimaryContainer
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }
        // The weight(1f) modifier lets the text take all remaining width, so the cancel button
        // sits at the row's end.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = textColor,
            style = MaterialTheme.typography.labelMedium
        )
        if (showRefining) {
            // The click lambda is rebuilt only when scope, repo or reportSlug changes.
            val onCancelClick: () -> Unit = remember(scope, repo, reportSlug) {
                {
                    scope.launch {
                        cancelRefine(
                            repo,
                            reportSlug,
                            refineProgress,
                            snackbarHostState,
                            refining,
                            loading,
                            errMsg,
                            data
                        )
                    }
                }
            }
            TextButton(onClick = onCancelClick) { Text("중단") }
        }
    }
}
