/*
 * Shows the report list and an optional app-update banner. HomeScreen holds the list, loading,
 * error, theme-menu and update state, and fills the list through load on first entry, on refresh
 * and on retry. load reports only through the three setter callbacks it is given, so all of its
 * results land in HomeScreen's state. After the first load, a version check may show UpdateBanner,
 * which starts AppUpdater's download or records a dismissal in prefs. ReportCard, statusPill, Pill
 * and the two label functions turn each ReportSummary into a card with tags, a date and a cost.
 */
package com.evmerix.reporter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evmerix.reporter.data.AppUpdater
import com.evmerix.reporter.data.ReportSummary
import com.evmerix.reporter.data.Repository
import com.evmerix.reporter.data.VersionResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The theme mode is owned by the caller: it is read through themeMode and changed only through
 * onThemeModeChange. Navigation is also left to the caller through onCreate and onOpen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    repo: Repository,
    onCreate: () -> Unit,
    onOpen: (String) -> Unit,
    themeMode: String,
    onThemeModeChange: (String) -> Unit,
) {
    var reports by remember { mutableStateOf<List<ReportSummary>>(emptyList()) }
    // Starts true so the spinner shows until the first load ends, instead of briefly showing the
    // empty-list message.
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var themeMenuOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    var updateInfo by remember { mutableStateOf<VersionResponse?>(null) }
    var updateState by remember { mutableStateOf<String?>(null) }
    // Kept in remember so the first-entry effect and the banner's update action use the same
    // AppUpdater across recompositions.
    val updater = remember { AppUpdater(context, repo) }

    // The Unit key runs this once when the screen enters composition. load catches its own
    // exceptions, so the version check still runs after a failed list load.
    LaunchedEffect(Unit) {
        load(repo, { loading = it }, { err = it }, { reports = it })
        val v = updater.fetchLatest()
        // If fetchLatest returns null or isUpdateAvailable rejects the version, updateInfo stays
        // null and no banner is drawn.
        if (v != null && updater.isUpdateAvailable(v)) {
            updateInfo = v
        }
    }

    // Refresh, retry and the first-entry effect all call load with the same three setters, so
    // every path resets the error and spinner the same way.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("보고서") },
                actions = {
                    IconButton(onClick = { scope.launch { load(repo, { loading = it }, { err = it }, { reports = it }) } }) {
                        Icon(Icons.Default.Refresh, "새로고침")
                    }
                    IconButton(onClick = { themeMenuOpen = true }) {
                        Icon(Icons.Default.BrightnessMedium, "테마")
                    }
                    DropdownMenu(themeMenuOpen, onDismissRequest = { themeMenuOpen = false }) {
                        // Each pair holds the mode key passed to onThemeModeChange and the label
                        // shown for it.
                        listOf("system" to "시스템 따라감", "light" to "라이트", "dark" to "다크").forEach { (m, label) ->
                            DropdownMenuItem(
                                text = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The unchecked rows get a spacer of the same 16dp size,
                                        // so every label starts at the same x position.
                                        if (themeMode == m) Icon(Icons.Default.Check, null, modifier = Modifier.size(16.dp))
                                        else Spacer(Modifier.size(16.dp))
                                        Spacer(Modifier.width(8.dp))
                                        Text(label)
                                    }
                                },
                                onClick = { onThemeModeChange(m); themeMenuOpen = false },
                            )
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("새 보고서") },
                icon = { Icon(Icons.Default.Add, null) },
                onClick = onCreate,
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The size in bytes is divided by 1024 twice. For example, 5,242,880 bytes gives 5.0,
            // which the banner shows as "5.0MB".
            updateInfo?.let { v ->
                UpdateBanner(
                    sizeMb = v.size / 1024.0 / 1024.0,
                    state = updateState,
                    onUpdate = {
                        scope.launch {
                            // performUpdate suspends inside this coroutine, and each value it
                            // passes to the callback redraws the banner.
                            updater.performUpdate(v) { updateState = it }
                            // The banner stays on failure, showing the error, so the update can be
                            // retried.
                            if (updateState == null) updateInfo = null
                        }
                    },
                    onDismiss = {
                        repo.prefs.lastKnownBuildId = v.build_id
                        updateInfo = null
                    },
                )
            }
            // Weight 1 gives this box all of the height left below the banner.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Order matters here. Loading wins over an error, and an error wins over data.
                // load leaves the old list in place on failure, but a failed reload still hides it
                // behind the error panel.
                when {
                    loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    err != null -> Column(
                        Modifier.fillMaxSize().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("불러오기 실패", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        Text(err ?: "", style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(16.dp))
                        Button(onClick = { scope.launch { load(repo, { loading = it }, { err = it }, { reports = it }) } }) {
                            Text("다시 시도")
                        }
                    }
                    reports.isEmpty() -> Column(
                        Modifier.fillMaxSize().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text("아직 보고서가 없습니다", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        Text("오른쪽 아래 + 버튼으로 자유 형식 주제를 입력하세요.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                    else -> LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keying by id keeps each card's identity when a reload reorders or
                        // replaces the list.
                        items(reports, key = { it.id }) { r ->
                            ReportCard(r) { onOpen(r.id) }
                        }
                        // Extra scroll room after the last card so it can be moved out from under
                        // the floating button.
                        item { Spacer(Modifier.height(64.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * Reports progress through onLoading, failures through onError and results through onData. onData
 * is called only on success.
 */
internal suspend fun load(
    repo: Repository,
    onLoading: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onData: (List<ReportSummary>) -> Unit,
) {
    // Clearing the error before the request lets a retry swap the error panel for the spinner
    // straight away.
    onLoading(true); onError(null)
    try {
        // 서버에 deviceId 등록
        repo.api.registerDevice(repo.prefs.deviceId)
        // Runs only after registerDevice returns. If registration throws, the list is not
        // requested and that exception becomes the error text.
        val list = repo.api.listReports(repo.prefs.deviceId)
        onData(list)
    } catch (e: Exception) {
        // Some exceptions have no message, so the exception's simple class name is shown instead.
        onError(e.message ?: e::class.java.simpleName)
    } finally {
        // In finally so the spinner is cleared on both success and failure.
        onLoading(false)
    }
}

/**
 * The state is null when idle, "downloading" during a download, or any other string from the
 * updater callback.
 */
@Composable
private fun UpdateBanner(
    sizeMb: Double,
    state: String?,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.tertiaryContainer) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.SystemUpdate, null, tint = MaterialTheme.colorScheme.onTertiaryContainer)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("새 버전 사용 가능", color = MaterialTheme.colorScheme.onTertiaryContainer, style = MaterialTheme.typography.titleSmall)
                // Only strings starting with "error" are shown verbatim. Any other unknown state
                // falls back to the size line, like null.
                val msg = when (state) {
                    null -> "%.1fMB".format(sizeMb)
                    "downloading" -> "다운로드 중…"
                    else -> if (state.startsWith("error")) state else "%.1fMB".format(sizeMb)
                }
                Text(msg, color = MaterialTheme.colorScheme.onTertiaryContainer, style = MaterialTheme.typography.bodySmall)
            }
            // While downloading, the buttons are replaced by a small spinner, so neither update
            // nor dismiss can be tapped mid-download.
            if (state == "downloading") {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                TextButton(onClick = onDismiss) { Text("나중에") }
                Spacer(Modifier.width(4.dp))
                FilledTonalButton(onClick = onUpdate) { Text("업데이트") }
            }
        }
    }
}

@Composable
internal fun ReportCard(r: ReportSummary, onClick: () -> Unit) {
    // Remembered so the formatter is not rebuilt on every recomposition. The pattern gives the
    // month, the day and 24-hour time in the Korean locale.
    val df = remember { SimpleDateFormat("M월 d일 HH:mm", Locale.KOREA) }
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                r.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                statusPill(r.status)
                Pill(viewportLabel(r.viewport))
                Spacer(Modifier.width(6.dp))
                Pill(depthLabel(r.depth))
                Spacer(Modifier.width(6.dp))
                // Date takes epoch milliseconds, so updated_at is treated as seconds and
                // multiplied by 1000. For example, 90 becomes 90,000 ms.
                Text(
                    df.format(Date(r.updated_at * 1000)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // This weighted spacer pushes the cost to the right end of the row.
                Spacer(Modifier.weight(1f))
                // A zero cost shows nothing. Otherwise it is rounded to three decimals, so 0.0123
                // shows as "$0.012".
                if (r.cost_usd > 0) {
                    Text(
                        "$" + "%.3f".format(r.cost_usd),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

// 진행 상태 표시 — running/pending/refining/error 만.
@Composable
private fun RowScope.statusPill(s: String) {
    // For any status not listed, the early return draws neither the pill nor its trailing spacer.
    val (label, color) = when (s) {
        "refining" -> "수정중" to MaterialTheme.colorScheme.primary
        "pending" -> "대기" to MaterialTheme.colorScheme.tertiary
        "error" -> "오류" to MaterialTheme.colorScheme.error
        "running" -> "생성중" to MaterialTheme.colorScheme.primary
        else -> return
    }
    Surface(shape = MaterialTheme.shapes.small, color = color.copy(alpha = 0.18f)) {
        Text(label, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall, color = color)
    }
    // The gap is emitted only when a pill was drawn, so a card without a status starts flush with
    // the viewport pill.
    Spacer(Modifier.width(6.dp))
}

@Composable
fun Pill(text: String) {
    // Unlike statusPill, this pill has a neutral surface color and no spacer of its own, so
    // callers add spacing.
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surface) {
        Text(text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Any value other than "mobile" or "pc", including an empty one, gets the responsive label.
 */
fun viewportLabel(v: String) = when (v) { "mobile" -> "모바일"; "pc" -> "PC"; else -> "반응형" }
/**
 * Any value other than "shallow" or "deep" gets the standard label.
 */
fun depthLabel(d: String) = when (d) { "shallow" -> "빠름"; "deep" -> "심층"; else -> "표준" }

private fun Modifier.clickableSafely(onClick: () -> Unit): Modifier =
    this.then(Modifier.clickable(onClick = onClick))
