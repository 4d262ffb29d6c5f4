/*
 * Shows the version history of one report and lets the user open any version's stored HTML full
 * screen. On entry, the version list is fetched once per report slug. Tapping a row starts a
 * separate HTML request and shows a scrim overlay while it runs. A tap sequence counter makes sure
 * only the newest tap's response or error reaches the screen state. A non-null preview replaces
 * the list with a WebView, and the back button unwinds preview, then a preview error, then the
 * screen.
 */
package com.evmerix.reporter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evmerix.reporter.data.ReportVersion
import com.evmerix.reporter.data.ReportVersionHtmlResponse
import com.evmerix.reporter.data.Repository
import com.evmerix.reporter.ui.components.ReportWebView
import kotlinx.coroutines.launch

/**
 * Opt-in is needed because TopAppBar is marked experimental in Material3; all screen state lives
 * in remembered locals, so it resets when this composable leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VersionsScreen(
    repo: Repository,
    reportSlug: String,
    onBack: () -> Unit,
) {
    // The scope is tied to the composition, so preview requests still in flight are cancelled when
    // the screen is left.
    val scope = rememberCoroutineScope()
    // Starts empty, so the list branch stays hidden until the fetch succeeds and the loading flag
    // drops.
    var versions by remember { mutableStateOf<List<ReportVersion>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Shared by two sources, a failed list fetch and a failed preview fetch. Whichever is set, the
    // same failure view is shown.
    var errMsg by remember { mutableStateOf<String?>(null) }
    // preview 가 null 이면 목록, non-null 이면 해당 버전의 HTML 을 본문에 렌더.
    var preview by remember { mutableStateOf<ReportVersionHtmlResponse?>(null) }
    // 탭 직후 HTML 을 받아오는 동안 로딩 인디케이터를 노출하는 플래그.
    var previewing by remember { mutableStateOf(false) }
    // Read only while preview is non-null, and a preview can only be set after a tap has already
    // written this label.
    var previewVersionLabel by remember { mutableStateOf("") }
    // Counts taps, so only the latest tap's request sets the preview and lifts the overlay.
    var previewSeq by remember { mutableStateOf(0) }

    // Keyed on reportSlug, so the fetch runs again if the slug changes and is cancelled when the
    // screen leaves composition.
    LaunchedEffect(reportSlug) {
        loading = true
        try {
            versions = repo.api.listVersions(reportSlug)
        } catch (e: Exception) {
            // Falls back to the exception's class name, so the failure view always has some text
            // to show.
            errMsg = e.message ?: e::class.java.simpleName
        } finally {
            // Clearing in finally means the spinner goes away on both success and failure.
            loading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (preview != null) previewVersionLabel else "버전 히스토리",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {
                        // preview 가 열려있으면 preview 만 닫고, 미리보기 실패 화면이면 목록으로,
                        // 아니면 이전 화면으로 복귀.
                        if (preview != null) preview = null
                        else if (errMsg != null && versions.isNotEmpty()) errMsg = null
                        else onBack()
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "뒤로")
                    }
                },
            )
        },
        content = { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Copied to a local because a delegated state property cannot be smart-cast to
            // non-null.
            val p = preview
            if (p != null) {
                // 선택한 버전의 HTML 을 전체 화면 WebView 로 렌더.
                ReportWebView(
                    p.html,
                    {},
                    {},
                    Modifier.fillMaxSize(),
                )
            } else when {
                // Branch order sets priority: loading, then error, then empty list, then the rows.
                // An error therefore hides rows that loaded earlier.
                loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                errMsg != null -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(40.dp))
                    Text("불러오기 실패", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    // This branch is reached only when errMsg is non-null. An exception whose
                    // message is null sets its class name.
                    Text(errMsg!!, style = MaterialTheme.typography.bodySmall)
                }
                // Reached when the fetch succeeded but returned no versions.
                versions.isEmpty() -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(60.dp))
                    Text("이력이 없습니다", style = MaterialTheme.typography.titleMedium)
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                ) {
                    // 목록을 뒤집어 최신이 위로.
                    val desc = versions.reversed()
                    // A row counts as latest when its index equals that of the list's last
                    // element. Duplicate indices would mark more than one row as current.
                    items(desc) { v ->
                        val isLatest = v.version_index == versions.last().version_index
                        VersionRow(v, isLatest = isLatest) {
                            // 로딩 인디케이터를 노출하고 응답이 오면 본문에 렌더.
                            scope.launch {
                                // Example: tap A takes seq 1, then tap B takes seq 2. When A's
                                // response arrives, 1 differs from 2, so it is dropped and B's
                                // result wins.
                                val seq = ++previewSeq
                                previewing = true
                                previewVersionLabel = labelFor(v, isLatest)
                                try {
                                    // Each tap starts its own request. Only the latest tap's
                                    // request sets preview and clears previewing.
                                    val r = repo.api.getVersionHtml(reportSlug, v.version_index)
                                    // Setting preview swaps the list for the WebView and switches
                                    // the title to the label chosen for this tap.
                                    if (seq == previewSeq) preview = r
                                } catch (e: Exception) {
                                    // The error branch is checked before the list, so a failed
                                    // preview shows the failure view until back clears errMsg.
                                    if (seq == previewSeq) errMsg = e.message ?: e::class.java.simpleName
                                } finally {
                                    // An older request finishing does not hide the overlay while a
                                    // newer one is still running.
                                    if (seq == previewSeq) previewing = false
                                }
                            }
                        }
                    }
                }
            }
            // HTML 로딩 오버레이: scrim 0.55 로 본문 위를 덮는다.
            if (previewing) {
                // Drawn after the main content inside the same Box, so it stacks above both the
                // list and any open preview.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.55f),
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }
        }
        },
    )
}

/**
 * The whole row is one clickable Surface. The latest flag changes both the label suffix and its
 * colour.
 */
@Composable
private fun VersionRow(v: ReportVersion, isLatest: Boolean, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    // 라벨: v{version_index + 1}, 최신이면 " · 현재" 표시.
                    text = "v${v.version_index + 1}${if (isLatest) " · 현재" else ""}",
                    style = MaterialTheme.typography.titleSmall,
                    color = if (isLatest) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                )
                // The weighted spacer takes up the free width, which pushes the date to the row's
                // right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    formatDate(v.created_at),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(4.dp))
            // v0 은 최초 생성 표시, 그 외엔 수정 요청 메시지, 메시지가 없으면 폴백 문구.
            val bodyText = when {
                // Version 0 always shows the initial-creation text, even if it has a request
                // message.
                v.version_index == 0 -> "✨ 최초 생성"
                v.user_request.isNullOrBlank() -> "(수정 요청 메시지 없음)"
                else -> v.user_request
            }
            Text(
                bodyText,
                style = MaterialTheme.typography.bodyMedium,
                // 긴 요청은 maxLines 로 잘라낸다.
                maxLines = 3,
            )
            Spacer(Modifier.height(4.dp))
            // 비용/소요 시간 — 값이 있을 때만 표시.
            val costText = v.cost_usd.takeIf { it > 0.0 }?.let { "비용 \$${"%.4f".format(it)}" }
            // Milliseconds are divided by 1000 and shown with an "s" suffix; a null duration is
            // skipped.
            val durText = v.duration_ms?.let { "${it / 1000}s" }
            // When both values are missing, the whole line is left out, so no empty text takes up
            // space.
            if (costText != null || durText != null) {
                Text(
                    listOfNotNull(costText, durText).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// 버전 번호 라벨 — "v{idx+1}" + 최신이면 " (현재)" suffix.
private fun labelFor(v: ReportVersion, isLatest: Boolean): String =
    "v${v.version_index + 1}${if (isLatest) " (현재)" else ""}"

// epoch(sec) → "yyyy-MM-dd HH:mm". 초 단위라 *1000 곱해서 전달하고,
// KOREAN locale + Asia/Seoul TimeZone 으로 고정.
private fun formatDate(epochSec: Long): String {
    // A new formatter is made on each call, so no formatter state is shared between calls.
    val fmt = java.text.SimpleDateFormat(
        "yyyy-MM-dd HH:mm",
        java.util.Locale.KOREAN,
    ).apply {
        timeZone = java.util.TimeZone.getTimeZone("Asia/Seoul")
    }
    // Seconds are converted to milliseconds for Date. For example, 0 formats as "1970-01-01 09:00"
    // because Seoul is UTC+9.
    return fmt.format(java.util.Date(epochSec * 1000))
}
