/*
 * Shows one report fetched by slug and runs the follow-up actions on it: polling while a refine
 * runs, chat refines streamed with progress lines, per-section fact checks, sharing and deletion.
 * All screen state is remembered Compose state inside ReportScreen, and data, loading and errMsg
 * are passed by reference into load, which the actions call to refetch the report after changing
 * it. The body picks one view in this order: a spinner while loading, an error page when nothing
 * has loaded, a status page for pending, running or error reports, and otherwise banners above a
 * ReportWebView. Verdict chips and change highlights reach the page only through
 * evaluateJavascript calls that build literals with jsString and do nothing when the page lacks
 * the matching window function.
 */
package com.evmerix.reporter.ui

import android.content.Intent
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evmerix.reporter.data.Repository
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.VerifyClaim
import com.evmerix.reporter.data.VerifySource
import com.evmerix.reporter.ui.components.ReportWebView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onBack also runs after a successful delete, so the caller leaves a screen whose report no longer
 * exists; onOpenVersions is wired to the history icon and is also passed to TopBarActions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportScreen(repo: Repository, reportSlug: String, onBack: () -> Unit, onOpenVersions: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Stays null until the first successful load and keeps the last good report when a later load
    // fails, which is what lets errors go to the snackbar instead of the error page.
    val data = remember { mutableStateOf<ReportResponse?>(null) }
    // Starts true so the first frame shows the spinner rather than the error page or an empty
    // report.
    val loading = remember { mutableStateOf(true) }
    // Serves two roles: the error page reads it when data is null, and the snackbar effect below
    // shows and clears it when data is present.
    val errMsg = remember { mutableStateOf<String?>(null) }
    val chatText = remember { mutableStateOf("") }
    val menuOpen = remember { mutableStateOf(false) }
    // Live progress shown inside the refining banner.
    val refineProgress = remember { mutableStateListOf<String>() }
    // Fact-check state
    val verifying = remember { mutableStateOf(false) }
    // A non-null value opens the verdict dialog at the bottom of ReportScreen, and every dialog
    // button clears it again.
    val verifyResult = remember { mutableStateOf<com.evmerix.reporter.data.VerifyResponse?>(null) }
    // Opens the delete confirmation dialog when true; TopBarActions receives it together with
    // menuOpen.
    val deleteConfirm = remember { mutableStateOf(false) }

    // Retain the live WebView so we can inject verify chips without re-rendering
    // the whole HTML on every verify completion.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Shared by the error effect and by the abort, reset, verify and auto-fix flows, which call
    // showSnackbar directly for success messages.
    val snackbarHostState = remember { SnackbarHostState() }
    // Diff-highlight tracking: section_ids that were added or changed by the
    // most recent refine.
    val recentlyAdded = remember { mutableStateListOf<String>() }
    // An id can be in both lists; the diff banner then labels it as added, because it checks
    // recentlyAdded first.
    val recentlyChanged = remember { mutableStateListOf<String>() }
    // Optimistic "refining" state so the UI flips to refining immediately
    // when the user taps Send.
    val refining = remember { mutableStateOf(false) }
    // Local-clock timestamp (epoch seconds) at which refining started. Used
    // instead of the server's updated_at to avoid clock skew between the
    // device and the server display wrong elapsed times.
    val refiningStartLocal = remember { mutableStateOf<Long?>(null) }
    // Records the start time only on the false-to-true edge and only if none is stored, so
    // recomposition while refining never moves the start; turning refining off clears it, so the
    // next refine counts from zero.
    LaunchedEffect(refining.value) {
        if (refining.value) {
            if (refiningStartLocal.value == null) {
                refiningStartLocal.value = System.currentTimeMillis() / 1000
            }
        } else {
            refiningStartLocal.value = null
        }
    }

    // Keyed on the slug, so opening another report on the same screen instance fetches again.
    LaunchedEffect(reportSlug) { load(repo, reportSlug, loading, errMsg, data) }
    // Errors met while a report is shown (delete, verify, share, refine) appear in the snackbar,
    // then are cleared so the same error met again shows again; without a report the error page
    // shows them.
    LaunchedEffect(errMsg.value) {
        val msg = errMsg.value
        // When data is null the message is left in place for the error page to show.
        if (msg != null && data.value != null) {
            snackbarHostState.showSnackbar(msg)
            errMsg.value = null
        }
    }

    // Auto-poll while the report is refining so the status banner stays accurate.
    val currentStatus = data.value?.report?.status
    // Keyed on the status, so when a poll returns a non-refining report the status change restarts
    // the effect and the new run does not poll; the break ends the current loop in the same case.
    LaunchedEffect(currentStatus, reportSlug) {
        if (currentStatus == "refining") {
            while (true) {
                delay(5_000)
                try {
                    // Calls the API directly instead of load, so loading never flips and the
                    // report view is not swapped for the spinner every five seconds.
                    val fresh = repo.api.getReport(reportSlug)
                    data.value = fresh
                    // Failures are swallowed and the loop simply tries again five seconds later,
                    // for as long as the status stays "refining".
                    if (fresh.report.status != "refining") break
                } catch (e: Exception) {
                    // best effort
                }
            }
        }
    }

    // The trim and blank check repeat the send button's isNotBlank gate: a message of only spaces
    // is dropped here.
    val sendChat: () -> Unit = sendChat@{
        val text = chatText.value.trim()
        if (text.isBlank()) return@sendChat
        scope.launch {
            // The optimistic flag makes the banner appear and disables the composer before the
            // server's status changes.
            refining.value = true
            refineProgress.clear()
            errMsg.value = null
            try {
                // The callback runs once per stream event; formatStreamEvent turns only "step"
                // events into banner lines, and the others return null and add nothing.
                val resp = repo.api.refineReportStream(
                    reportSlug,
                    com.evmerix.reporter.data.RefineBody(text),
                ) { eventType, json ->
                    val line = formatStreamEvent(eventType, json)
                    if (line != null) refineProgress += line
                }
                // The input is cleared only after the stream succeeds, so a failed refine leaves
                // the typed request in place for another try.
                chatText.value = ""
                // Diff highlight: server reports which sections it touched.
                val changed = resp.parseChangedSections()
                // Both lists are replaced rather than appended to, so the banner and highlights
                // always describe only the latest refine.
                recentlyChanged.clear(); recentlyChanged.addAll(changed)
                recentlyAdded.clear(); recentlyAdded.addAll(resp.added_section_ids)
                // Cleared before the delay, so the banner stops its spinner and shows the saved
                // progress lines for the two seconds before load swaps in the spinner.
                refining.value = false

                // Reload after a beat so the new version is fetched.
                delay(2_000)
                load(repo, reportSlug, loading, errMsg, data)
            } catch (e: Exception) {
                // Falls back to the exception class name when there is no message; since a report
                // is already loaded, this reaches the snackbar.
                errMsg.value = e.message ?: e::class.java.simpleName
                refining.value = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Shows "Report" until data has loaded.
                        Text(
                            data.value?.report?.title ?: "Report",
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                        )
                        val r = data.value?.report
                        // The version line appears only from version 2 on; a null version counts
                        // as 0 and a missing editor shows as "?".
                        if (r != null && (r.version ?: 0) > 1) {
                            Text(
                                "v${r.version} · ${r.last_editor ?: "?"}",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "back") }
                },
                actions = {
                    val rSlug = data.value?.report?.slug
                    // History icon is shown once we know the slug.
                    if (rSlug != null) {
                        // Shown once the report, and so its slug, has loaded.
                        IconButton(onClick = onOpenVersions) {
                            Icon(Icons.Default.History, contentDescription = "history")
                        }
                    }
                    if (rSlug != null) {
                        IconButton(onClick = {
                            scope.launch {
                                try {
                                    // The link is the build-time base URL followed by "r/" and the
                                    // slug, with no separator added, so the base URL's own ending
                                    // decides the result.
                                    val url = com.evmerix.reporter.BuildConfig.REPORTER_BASE_URL +
                                        "r/" + rSlug
                                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        // The shared text is the title, or the slug when there is
                                        // no title, then a newline and the link.
                                        putExtra(Intent.EXTRA_TEXT, "${data.value?.report?.title ?: rSlug}\n$url")
                                    }
                                    // The chooser lets the user pick any app that accepts plain
                                    // text.
                                    context.startActivity(Intent.createChooser(sendIntent, "공유"))
                                } catch (e: Exception) {
                                    // Includes the exception message, which may print as "null".
                                    errMsg.value = "공유 실패: ${e.message}"
                                }
                            }
                        }) {
                            Icon(Icons.Default.Share, contentDescription = "share")
                        }
                    }
                    Box {
                        // TopBarActions is given the shared state it needs and the result is
                        // invoked with the TopAppBar action row as its receiver.
                        TopBarActions(
                            menuOpen, onOpenVersions, repo, reportSlug, context, scope, loading, errMsg, data, deleteConfirm,
                        )(this@TopAppBar)
                    }
                },
            )
        },
        bottomBar = {
            val r = data.value?.report
            val canChat = r != null && r.status !in setOf("pending", "running", "error")
            if (canChat) {
                // The composer is enabled only by the local refining flag, so when the server
                // status is "refining" without a local send, the field stays enabled.
                ChatComposer(
                    value = chatText.value,
                    onValueChange = { chatText.value = it },
                    enabled = !refining.value,
                    sending = refining.value,
                    onSend = sendChat,
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            when {
                // Checked first, so every reload, including those after verify or refine, briefly
                // replaces the whole report view with this spinner.
                loading.value -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                // Reached only when no report has loaded; with a report present, errors go to the
                // snackbar instead.
                errMsg.value != null && data.value == null -> {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Spacer(Modifier.height(40.dp))
                        Text("불러오기 실패", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        Text(errMsg.value ?: "", style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(16.dp))
                        // load clears errMsg before fetching, so the page leaves this branch as
                        // soon as the retry starts.
                        Button(onClick = { scope.launch { load(repo, reportSlug, loading, errMsg, data) } }) { Text("재시도") }
                    }
                }
                // Reports still being generated, or whose generation failed, get a status page
                // instead of the WebView, and the bottom bar hides the composer for the same three
                // statuses.
                data.value != null && data.value!!.report.status in setOf("pending", "running", "error") -> {
                    val r = data.value!!.report
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Spacer(Modifier.height(60.dp))
                        // The else case cannot be reached from the outer condition, which admits
                        // only these three statuses.
                        when (r.status) {
                            "error" -> {
                                Text("생성 실패", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
                                Spacer(Modifier.height(12.dp))
                                Text(r.error_message ?: "원인을 알 수 없는 오류", style = MaterialTheme.typography.bodySmall)
                                Spacer(Modifier.height(20.dp))
                                // The retry button only reloads; it does not ask the server to
                                // generate the report again.
                                Button(onClick = { scope.launch { load(repo, reportSlug, loading, errMsg, data) } }) { Text("재시도") }
                            }
                            "pending", "running" -> {
                                CircularProgressIndicator()
                                Spacer(Modifier.height(16.dp))
                                Text(
                                    if (r.status == "running") "보고서 생성 중…" else "대기 중…",
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    "완료 시 푸시 알림이 옵니다. 새로고침으로 상태를 확인할 수 있습니다.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Spacer(Modifier.height(20.dp))
                                // This screen does not poll for pending or running reports, so the
                                // status changes here only after a manual refresh or another
                                // reload.
                                Button(onClick = {
                                    scope.launch { load(repo, reportSlug, loading, errMsg, data) }
                                }) { Text("새로고침") }
                            }
                            else -> {
                                // Shows the raw status string.
                                Text("알 수 없는 상태: ${r.status}")
                            }
                        }
                    }
                }
                data.value != null -> {
                    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
                        // Refining status banner — visible whenever status==refining
                        // OR while the local optimistic flag is set.
                        val status = data.value?.report?.status
                        // The banner shows either on the local optimistic flag or on the server
                        // status, so it also appears when a refine started elsewhere or before
                        // this screen opened.
                        val isRefining = refining.value || status == "refining"
                        // Local clock tick — recompute elapsed every second.
                        var nowSec by remember { mutableStateOf(System.currentTimeMillis() / 1000) }
                        // The loop reads the value captured when the effect started; when
                        // isRefining turns false the effect restarts and the loop does not run,
                        // freezing nowSec.
                        LaunchedEffect(isRefining) {
                            while (isRefining) {
                                delay(1_000)
                                nowSec = System.currentTimeMillis() / 1000
                            }
                        }
                        // Prefer the locally-anchored start over the server's updated_at.
                        val startSec = refiningStartLocal.value
                            ?: if (status == "refining") data.value?.report?.updated_at else null
                        // A missing start gives 0, and coerceAtLeast(0) keeps a stale nowSec from
                        // yielding a negative value; for example, a start of 1000 and a now of
                        // 1725 give 725 seconds, shown by formatElapsed as 12 min 5 s.
                        val elapsedSec = (nowSec - (startSec ?: nowSec)).coerceAtLeast(0)
                        // At 600 seconds or more the banner turns to errorContainer and its text
                        // suggests refreshing.
                        val longRunning = elapsedSec >= 600 // 10 min
                        // Once refining ends the banner stays, with the surfaceVariant color and a
                        // trace title, for as long as progress lines remain; they are cleared only
                        // when the next refine starts.
                        if (isRefining || refineProgress.isNotEmpty()) {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                color = when {
                                    // The long-running color applies only while refining, because
                                    // elapsed time is frozen once refining stops.
                                    longRunning && isRefining ->
                                        MaterialTheme.colorScheme.errorContainer
                                    isRefining ->
                                        MaterialTheme.colorScheme.primaryContainer
                                    else ->
                                        MaterialTheme.colorScheme.surfaceVariant
                                },
                            ) {
                                Column(modifier = Modifier.padding(12.dp, 10.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        if (isRefining) {
                                            CircularProgressIndicator(
                                                strokeWidth = 2.dp, modifier = Modifier.size(16.dp),
                                            )
                                            Spacer(Modifier.width(8.dp))
                                        }
                                        Text(
                                            when {
                                                !isRefining -> "최근 답변 진행 흔적"
                                                longRunning -> "정제 중 — ${formatElapsed(elapsedSec)} (멈춘 것 같으면 새로고침)"
                                                else -> "정제 중… ${formatElapsed(elapsedSec)}"
                                            },
                                            style = MaterialTheme.typography.labelMedium,
                                        )
                                    }
                                    if (refineProgress.isNotEmpty()) {
                                        Spacer(Modifier.height(6.dp))
                                        // Only the last four progress lines are shown, each cut to
                                        // one line with an ellipsis.
                                        val tail = refineProgress.takeLast(4)
                                        tail.forEach { line ->
                                            Text(
                                                line,
                                                style = MaterialTheme.typography.labelSmall.copy(
                                                    fontFamily = FontFamily.Monospace,
                                                    fontWeight = FontWeight.Normal,
                                                ),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                        }
                                    }
                                    if (isRefining) {
                                        Spacer(Modifier.height(6.dp))
                                        Row {
                                            // The local flag is cleared only after the abort call
                                            // succeeds; on failure the banner keeps its spinner
                                            // and the error goes to the snackbar.
                                            TextButton(onClick = {
                                                scope.launch {
                                                    try {
                                                        // Abort and reset both reload the report afterwards
                                                        // so the status banner matches the server again.
                                                        repo.api.refineAbort(reportSlug)
                                                        refining.value = false
                                                        load(repo, reportSlug, loading, errMsg, data)
                                                        snackbarHostState.showSnackbar("중단 요청 완료")
                                                    } catch (e: Exception) {
                                                        errMsg.value = e.message ?: e::class.java.simpleName
                                                    }
                                                }
                                            }) { Text("중단") }
                                            // Force reset of a stuck refine.
                                            TextButton(onClick = {
                                                scope.launch {
                                                    try {
                                                        // The line is added before the call, so it stays in
                                                        // the progress trace even when recovery fails.
                                                        refineProgress.add("↺ force reset…")
                                                        // Reset differs from abort in that the success
                                                        // message says the chat session was cleaned up as
                                                        // well.
                                                        repo.api.refineForceRecover(reportSlug)
                                                        refining.value = false
                                                        load(repo, reportSlug, loading, errMsg, data)
                                                        snackbarHostState.showSnackbar(
                                                            "리셋 완료 — 채팅 세션 정리됨",
                                                        )
                                                    } catch (e: Exception) {
                                                        errMsg.value = e.message ?: e::class.java.simpleName
                                                    }
                                                }
                                            }) { Text("리셋") }
                                        }
                                    }
                                }
                            }
                        }

                        // Diff banner — shown after a refine that changed sections.
                        if (recentlyChanged.isNotEmpty() || recentlyAdded.isNotEmpty()) {
                            // Built from the in-memory lists, so it survives reloads until the
                            // user dismisses it or a new refine replaces the lists.
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.tertiaryContainer,
                            ) {
                                Row(
                                    modifier = Modifier.padding(12.dp, 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        "방금 업데이트됨: ",
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                    // distinct keeps the first position of each id, so changed ids
                                    // come first and an id in both lists shows once.
                                    val all = (recentlyChanged + recentlyAdded).distinct()
                                    Row(modifier = Modifier.padding(start = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        all.forEach { id ->
                                            val kind = if (id in recentlyAdded) "added" else "changed"
                                            // Added ids get a star glyph and changed ids a dot;
                                            // for example, an id present in both lists gets the
                                            // star.
                                            val label = if (kind == "added") "✦ $id" else "● $id"
                                            Surface(
                                                shape = MaterialTheme.shapes.small,
                                                color = MaterialTheme.colorScheme.tertiary,
                                            ) {
                                                Text(
                                                    label,
                                                    color = MaterialTheme.colorScheme.onTertiary,
                                                    style = MaterialTheme.typography.labelSmall,
                                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                                )
                                            }
                                        }
                                    }
                                    // The weight pushes the dismiss button to the far end of the
                                    // row.
                                    Spacer(Modifier.weight(1f))
                                    // Dismiss the banner and the in-page highlights.
                                    TextButton(onClick = {
                                        recentlyChanged.clear()
                                        recentlyAdded.clear()
                                        webViewRef.value?.clearChanged()
                                    }) { Text("✕") }
                                }
                            }
                        }

                        // onVerifyClick checks one section; onWebViewReady stores the live
                        // WebView, injects a chip for every section in the current data, and
                        // applies the current diff highlights, so the page state can be rebuilt
                        // from Kotlin state alone.
                        ReportWebView(
                            html = data.value!!.report.current_html,
                            onVerifyClick = { sectionId ->
                                scope.launch {
                                    verifying.value = true
                                    // The try expression yields null on failure, so the steps
                                    // after it run only for a real response.
                                    val resp = try {
                                        repo.api.verifyReport(reportSlug, section = sectionId)
                                    } catch (e: Exception) {
                                        errMsg.value = "검증 실패: ${e.message}"
                                        null
                                    } finally {
                                        // In finally, so the full-screen scrim always lifts, on
                                        // success or failure.
                                        verifying.value = false
                                    }
                                    // A null response means the error has already gone to the
                                    // snackbar.
                                    if (resp != null) {
                                        verifyResult.value = resp
                                        // The chip is injected into the current page right away,
                                        // with no confidence and not stale, so the new verdict
                                        // shows before the reload arrives.
                                        webViewRef.value?.let { wv ->
                                            injectVerifyChip(wv, sectionId, resp.verdict, null, false)
                                        }
                                        // The reload refetches the report, and the dialog opened
                                        // from verifyResult stays open over it.
                                        load(repo, reportSlug, loading, errMsg, data)
                                        snackbarHostState.showSnackbar(
                                            "섹션 재검증 완료: ${verdictEmoji(resp.verdict)} ${verdictLabel(resp.verdict)}",
                                        )
                                    }
                                }
                            },
                            onWebViewReady = { wv ->
                                webViewRef.value = wv
                                data.value?.sections?.forEach { s ->
                                    injectVerifyChip(wv, s.section_id, s.verdict, s.confidence, s.is_stale)
                                }
                                recentlyChanged.forEach { markChanged(wv, it, "changed") }
                                recentlyAdded.forEach { markChanged(wv, it, "added") }
                            },
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                    }
                }
            }

            // Full-screen modal scrim while verifying
            if (verifying.value) {
                // Declared after the content inside the same Box, so it draws on top and covers
                // the whole report area while a verify runs.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.55f),
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
                    ) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(12.dp))
                        Text("전체 보고서 검증 중…", color = Color.White)
                    }
                }
            }
        }
    }

    // ── Verify result modal ──
    verifyResult.value?.let { v ->
        val isBad = v.verdict == "refuted" || v.verdict == "partial"
        // Partial and refuted verdicts get two buttons, an AI fix request and close; any other
        // verdict gets a single close button and no dismiss button.
        AlertDialog(
            onDismissRequest = { verifyResult.value = null },
            confirmButton = {
                if (isBad) {
                    // The dialog closes on every tap, but the auto-fix starts only when no refine
                    // is running, so a tap during a refine just closes the dialog.
                    TextButton(onClick = {
                        val sectionId = v.section_id
                        verifyResult.value = null
                        if (!refining.value) {
                            refining.value = true
                            refineProgress.clear()
                            refineProgress.add("검증 결과로 자동 수정 중…")
                            errMsg.value = null
                            scope.launch {
                                try {
                                    // Streams progress into the same banner as a chat refine,
                                    // starting after the placeholder line added above.
                                    val resp = repo.api.refineFromVerify(reportSlug, sectionId) { eventType, json ->
                                        val line = formatStreamEvent(eventType, json)
                                        if (line != null) refineProgress += line
                                    }
                                    val changed = resp.parseChangedSections()
                                    recentlyChanged.clear(); recentlyChanged.addAll(changed)
                                    recentlyAdded.clear(); recentlyAdded.addAll(resp.added_section_ids)
                                    refining.value = false
                                    // Unlike sendChat, this reloads at once with no two-second
                                    // pause.
                                    load(repo, reportSlug, loading, errMsg, data)
                                    // The count snackbar shows only when sections changed, and it
                                    // counts changed ids, not added ones.
                                    if (changed.isNotEmpty()) {
                                        snackbarHostState.showSnackbar("${changed.size}개 섹션이 업데이트되었습니다")
                                    }
                                } catch (e: Exception) {
                                    errMsg.value = e.message ?: e::class.java.simpleName
                                    refining.value = false
                                }
                            }
                        }
                    }) { Text("AI 수정 요청") }
                } else {
                    TextButton(onClick = { verifyResult.value = null }) { Text("닫기") }
                }
            },
            dismissButton = if (isBad) {
                {
                    TextButton(onClick = { verifyResult.value = null }) { Text("닫기") }
                }
            } else null,
            title = { Text("🔍 ${verdictLabel(v.verdict)}") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
                    Text(v.summary, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    Divider()
                    Spacer(Modifier.height(8.dp))
                    // Claims are numbered from 1, and a null note leaves only the status glyph.
                    v.claims.forEachIndexed { i, claim: VerifyClaim ->
                        Text("${i + 1}. ${claim.claim}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                        Text("${verdictEmoji(claim.status)} ${claim.note ?: ""}", style = MaterialTheme.typography.bodySmall)
                        // At most two sources per claim; each shows its title, else its URL, else
                        // an empty arrow line.
                        claim.sources.take(2).forEach { source: VerifySource ->
                            Text("↳ ${source.title ?: source.url ?: ""}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                }
            },
        )
    }

    // ── Delete confirm ──
    if (deleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { deleteConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    deleteConfirm.value = false
                    scope.launch {
                        try {
                            // onBack runs only after the delete succeeds; on failure the user
                            // stays on the screen and sees the error in the snackbar.
                            repo.api.deleteReport(reportSlug)
                            onBack()
                        } catch (e: Exception) {
                            errMsg.value = "삭제 실패: ${e.message}"
                        }
                    }
                }) { Text("삭제") }
            },
            dismissButton = { TextButton(onClick = { deleteConfirm.value = false }) { Text("취소") } },
            title = { Text("보고서 삭제") },
            text = { Text("이 보고서를 삭제하시겠습니까?") },
        )
    }
}

/**
 * Sending and enabled are separate inputs so that during a send the field can be disabled while
 * the button shows a spinner.
 */
@Composable
internal fun ChatComposer(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    sending: Boolean,
    onSend: () -> Unit,
) {
    // The navigation-bar and IME padding keep the input above the system bar and the on-screen
    // keyboard.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .imePadding(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
        ) {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                enabled = enabled,
                placeholder = { Text("시각화를 요청하거나 디테일을 보완하세요…", maxLines = 1) },
                minLines = 1,
                maxLines = 4,
            )
            Spacer(Modifier.width(8.dp))
            // The button needs both enabled and some non-blank text; the onSend handler still
            // checks the trimmed text on its own.
            FilledIconButton(
                onClick = onSend,
                enabled = enabled && value.isNotBlank(),
                modifier = Modifier.size(48.dp),
            ) {
                // While sending, the disabled button shows a small spinner in place of the send
                // icon.
                if (sending) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(18.dp),
                    )
                } else {
                    Icon(Icons.Default.Send, contentDescription = "send")
                }
            }
        }
    }
}

/**
 * Shared loader that every retry, reload and post-action refresh goes through; it takes the
 * screen's state holders directly so it can run from any coroutine.
 */
internal suspend fun load(
    repo: Repository,
    slug: String,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    errMsg: androidx.compose.runtime.MutableState<String?>,
    data: androidx.compose.runtime.MutableState<ReportResponse?>,
) {
    // Setting loading first makes ReportScreen show its spinner for the whole fetch, and clearing
    // errMsg dismisses the error page at once.
    loading.value = true
    errMsg.value = null
    try {
        // On failure data is left as it was, so a reload error on a loaded report turns into a
        // snackbar instead of the error page.
        data.value = repo.api.getReport(slug)
    } catch (e: Exception) {
        // As elsewhere, the class name stands in when the exception has no message.
        errMsg.value = e.message ?: e::class.java.simpleName
    } finally {
        // In finally, so the spinner never sticks after a thrown error.
        loading.value = false
    }
}

/**
 * Any verdict outside the four known ones shows as a middle dot.
 */
private fun verdictEmoji(v: String): String = when (v) {
    "verified" -> "✓"
    "partial" -> "△"
    "refuted" -> "✗"
    "inconclusive" -> "?"
    else -> "·"
}

/**
 * Unknown verdicts fall back to the raw string.
 */
private fun verdictLabel(v: String): String = when (v) {
    "verified" -> "검증됨"
    "partial" -> "부분 검증"
    "refuted" -> "반박됨"
    "inconclusive" -> "결론 불가"
    else -> v
}

/**
 * Builds one self-invoking script per section; if the page has not defined
 * window.__reporterSetVerifyChip the script returns at once, so calling this before the page sets
 * it up does nothing.
 */
internal fun injectVerifyChip(
    wv: WebView,
    sectionId: String,
    verdict: String?,
    confidence: Double?,
    isStale: Boolean,
) {
    // Double.toString writes a plain JavaScript number literal, for example 0.85 becomes 0.85, and
    // a missing confidence becomes JavaScript null.
    val conf = confidence?.toString() ?: "null"
    // A missing verdict becomes JavaScript null rather than a quoted string.
    val verdictLit = verdict?.let { jsString(it) } ?: "null"
    val stale = if (isStale) "true" else "false"
    // Only the section id and verdict are user-controlled text, and both pass through jsString
    // before being spliced in.
    val js = """
        (function(){
          if (!window.__reporterSetVerifyChip) return;
          window.__reporterSetVerifyChip(${jsString(sectionId)}, {
            verdict: $verdictLit,
            confidence: $conf,
            isStale: $stale
          });
        })();
    """.trimIndent()
    // The null callback means the script's result is ignored.
    wv.evaluateJavascript(js, null)
}

/**
 * Kind is "changed" or "added" as passed from onWebViewReady, and the script does nothing when the
 * page lacks window.__reporterMarkChanged.
 */
private fun markChanged(wv: WebView, sectionId: String, kind: String) {
    val js = """
        (function(){
          if (window.__reporterMarkChanged) window.__reporterMarkChanged(${jsString(sectionId)}, ${jsString(kind)});
        })();
    """.trimIndent()
    wv.evaluateJavascript(js, null)
}

/**
 * Removes every in-page change highlight at once; the diff banner's dismiss button calls it
 * alongside clearing both id lists.
 */
internal fun WebView.clearChanged() {
    evaluateJavascript("if (window.__reporterClearChanged) window.__reporterClearChanged();", null)
}

/**
 * Wraps a Kotlin string as a double-quoted JavaScript string literal for splicing into the scripts
 * above.
 */
private fun jsString(s: String): String {
    // Backslashes are escaped first so the ones added for quotes and newlines are not doubled; for
    // example a"b\ becomes "a\"b\\".
    val escaped = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
    return "\"$escaped\""
}

/**
 * Under a minute shows seconds only; for example 45 gives 45 s, 120 gives 2 min, and 125 gives 2
 * min 5 s.
 */
internal fun formatElapsed(sec: Long): String {
    if (sec < 60) return "${sec}초 경과"
    val m = sec / 60
    val s = sec % 60
    // A zero remainder drops the seconds part.
    return if (s == 0L) "${m}분 경과" else "${m}분 ${s}초 경과"
}

/**
 * The progress line for one stream event: a step's label and detail joined by " · ", or null for
 * events that add no line.
 */
private fun formatStreamEvent(eventType: String, json: String): String? {
    // Only "step" events produce lines; every other event type returns null and adds nothing to
    // the banner.
    if (eventType != "step") return null
    val event = com.evmerix.reporter.data.Api.json.decodeFromString<com.evmerix.reporter.data.StreamEvent>(json)
    // When both label and detail are null this returns an empty string, not null, so the caller
    // still appends an empty line; with only a label, for example, the label stands alone without
    // the separator.
    return listOfNotNull(event.label, event.detail).joinToString(" · ")
}
