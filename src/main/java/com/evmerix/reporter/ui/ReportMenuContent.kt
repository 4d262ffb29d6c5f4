/*
 * Fills the report screen's overflow dropdown with four items that act on the report named by
 * reportSlug. Every item first closes the menu through menuOpen and then acts: it calls the
 * versions callback, opens the report's HTML in an external app, reloads through LoadReportAction
 * in the given scope, or raises deleteConfirm so the caller can ask before deleting.
 */
package com.evmerix.reporter.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 드롭다운 메뉴 – 버전 관리, 외부 열기, 새로고침, 삭제. onClick 시 menuOpen.value = false 등
 */
@Composable
internal fun ColumnScope.ReportMenuContent(
    onOpenVersions: () -> Unit,
    repo: Repository,
    reportSlug: String,
    ctx: Context,
    scope: CoroutineScope,
    menuOpen: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    errMsg: MutableState<String?>,
    data: MutableState<ReportResponse?>,
    deleteConfirm: MutableState<Boolean>
) {
    DropdownMenuItem(
        { Text("버전 관리") },
        onClick = { menuOpen.value = false; onOpenVersions() },
        leadingIcon = { Icon(Icons.Default.History, null, Modifier.size(20.dp)) }
    )
    // The URL appends the HTML path to apiBase as stored, with no separator added, so for slug abc
    // it ends in /api/reports/abc/html.
    DropdownMenuItem(
        { Text("외부 브라우저에서 열기") },
        onClick = {
            menuOpen.value = false
            val url = repo.prefs.apiBase + "/api/reports/$reportSlug/html"
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        },
        leadingIcon = { Icon(Icons.Default.OpenInBrowser, null, Modifier.size(20.dp)) }
    )
    // The reload coroutine belongs to the caller's scope, so it is cancelled along with that
    // scope.
    DropdownMenuItem(
        { Text("새로고침") },
        onClick = {
            menuOpen.value = false
            scope.launch { LoadReportAction(repo, reportSlug, loading, errMsg, data) }
        }
    )
    DropdownMenuItem(
        { Text("삭제") },
        onClick = { menuOpen.value = false; deleteConfirm.value = true }
    )
}
