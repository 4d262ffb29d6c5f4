/*
 * Shows a form for starting a background report job from a topic, a viewport choice and a depth
 * choice, and submits it through the repository. Each input is held in remembered Compose state.
 * The `busy` flag disables every control and blocks repeat taps while a submission runs, and
 * `error` holds the message shown under the button. Tapping the button checks the topic length,
 * then launches a coroutine that reads the current token, calls `submitJob`, shows a toast and
 * hands control back through `onCreated`. `ChipRow` draws each option set as filter chips bound to
 * one string state.
 */
package com.evmerix.reporter.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evmerix.reporter.data.Repository
import kotlinx.coroutines.launch

/**
 * `onCreated` runs only after `submitJob` returns without throwing. `onBack` is wired straight to
 * the top bar's back icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateScreen(
    repo: Repository,
    onCreated: () -> Unit,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var topic by remember { mutableStateOf("") }
    // These defaults must equal one of the value strings passed to the matching `ChipRow`, or no
    // chip starts selected.
    var viewport by remember { mutableStateOf("responsive") }
    var depth by remember { mutableStateOf("medium") }
    // While true, this flag disables the text field, the chips and the button, and it makes a tap
    // return at once.
    var busy by remember { mutableStateOf(false) }
    // A null value means no error line is drawn.
    var error by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The icon is passed a null content description.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .padding(16.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Text("주제", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(6.dp))
            // The field stays at least 140dp tall and five lines high, so long topics remain
            // readable.
            OutlinedTextField(
                value = topic,
                onValueChange = { topic = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 140.dp),
                enabled = !busy,
                placeholder = { Text("주제를 입력하세요") },
                supportingText = {
                    val n = topic.trim().length
                    if (n in 1..2) Text("주제 3자 이상 입력 (현재 ${n}자)")
                },
                minLines = 5
            )

            Spacer(Modifier.height(20.dp))
            Text("화면 (viewport)", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(6.dp))
            // In each pair, the first string is the value stored in state and later submitted, and
            // the second is the chip label.
            ChipRow(
                listOf("mobile" to "모바일", "pc" to "PC", "responsive" to "반응형"),
                viewport,
                { viewport = it },
                !busy
            )

            Spacer(Modifier.height(20.dp))
            Text("탐색 깊이", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(6.dp))
            ChipRow(
                listOf(
                    "shallow" to "빠름 (저렴)",
                    "medium" to "표준",
                    "deep" to "심층 (출처 검색)"
                ),
                depth,
                { depth = it },
                !busy
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "심층은 web search 와 thinking 을 사용해 비용/시간이 늘어납니다. 생성은 백그라운드에서 진행되며 완료 시 푸시 알림이 옵니다.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(Modifier.height(28.dp))
            Button(
                onClick = {
                    if (busy) return@Button
                    if (topic.trim().length < 3) {
                        error = "주제 3자 이상 입력 (현재 ${topic.trim().length}자)"
                        return@Button
                    }
                    busy = true
                    error = null
                    scope.launch {
                        // Any exception from the token lookup or submitJob lands in onFailure,
                        // which re-enables the form for a retry. If the exception has no message,
                        // its class name is shown.
                        runCatching {
                            val token = repo.currentToken()
                            // For a null or blank token, the form is re-enabled here directly, and
                            // `return@launch` leaves the coroutine before `submitJob` is ever
                            // reached.
                            if (token.isNullOrBlank()) {
                                error = "FCM token 미발급. 앱에 푸시 권한 허용 + 서비스 켜진 뒤 다시 시도."
                                busy = false
                                return@launch
                            }
                            repo.submitJob(topic.trim(), viewport, depth, token)
                            // The toast and `onCreated` run only after `submitJob` returns. On
                            // this path `busy` is never reset, so the form stays disabled.
                            Toast.makeText(ctx, "생성 시작 — 백그라운드 진행", Toast.LENGTH_SHORT).show()
                            onCreated()
                        }.onFailure {
                            error = it.message ?: it::class.java.simpleName
                            busy = false
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !busy
            ) {
                // While busy, the button shows a small spinner next to the sending label in place
                // of the normal text.
                if (busy) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier
                            .size(18.dp)
                            .padding(end = 4.dp)
                    )
                    Text("전송 중…")
                } else {
                    Text("생성 시작 (백그라운드)")
                }
            }

            // The error is cleared on every tap that passes validation, so a stale message
            // disappears when a retry starts.
            error?.let {
                Spacer(Modifier.height(16.dp))
                Text("오류: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

// One filter chip per (value, label) pair; taps are ignored while disabled.
@Composable
private fun ChipRow(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    enabled: Boolean
) {
    // The chips are laid out in a single row with no wrapping.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A chip is selected when its value equals `selected`. If `selected` matches no value, no
        // chip is highlighted.
        options.forEach { (v, label) ->
            FilterChip(
                selected = selected == v,
                onClick = { if (enabled) onSelect(v) },
                label = { Text(label) },
                enabled = enabled
            )
        }
    }
}
