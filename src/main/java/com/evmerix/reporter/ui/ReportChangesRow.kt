/*
 * Shows how many sections the latest refine touched, plus a button that clears that record. The
 * total is the sum of both list sizes. For example, 2 changed and 1 added gives 3, with the
 * breakdown in parentheses.
 */
package com.evmerix.reporter.ui

import android.webkit.WebView
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Summary of sections changed/added by the last refine, with a button to clear the highlights.
@Composable
internal fun ReportChangesRow(
    recentlyChanged: SnapshotStateList<String>,
    recentlyAdded: SnapshotStateList<String>,
    webViewRef: MutableState<WebView?>
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading size on the snapshot lists during composition subscribes this row, so the
        // summary recomposes whenever either list changes.
        val summary = "✏️ 이번 수정: " +
            (recentlyChanged.size + recentlyAdded.size) +
            "개 섹션 (변경 ${recentlyChanged.size} · 추가 ${recentlyAdded.size})"
        Text(
            text = summary,
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.labelMedium
        )
        // The weighted spacer pushes the clear button to the row's end.
        Spacer(Modifier.weight(1f))
        val onClearClick: () -> Unit = remember {
            {
                recentlyChanged.clear()
                recentlyAdded.clear()
                // The safe call skips the WebView step when no WebView is held, but both lists are
                // still cleared.
                webViewRef.value?.clearChanged()
            }
        }
        TextButton(onClick = onClearClick) { Text("지우기") }
    }
}
