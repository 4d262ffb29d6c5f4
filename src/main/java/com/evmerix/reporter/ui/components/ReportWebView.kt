/*
 * Shows report HTML in a WebView whose night mode follows the app's background brightness, and
 * passes verify clicks from page script to the caller through a ReporterBridge. The bridge and the
 * latest WebView are held in remembered state. A brightness change rebuilds the view under a
 * forced night-mode configuration. The update block reloads the HTML with a fixed base URL
 * whenever it runs, and an effect hands the view to onWebViewReady again when html or the theme
 * changes.
 */
package com.evmerix.reporter.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Hosts the generated HTML. Injects a JS bridge (`ReporterBridge`) so that
 * verify buttons inside the report can report their section id.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ReportWebView(
    html: String,
    onVerifyClick: (sectionId: String) -> Unit,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bridge is made once, with the view, and calls the latest onVerifyClick passed in.
    val currentOnVerifyClick by rememberUpdatedState(onVerifyClick)
    // With no keys, remember keeps one bridge for the composable's lifetime, so every recreated
    // WebView gets the same object, which still calls the newest onVerifyClick.
    val bridge = remember { ReporterBridge { currentOnVerifyClick(it) } }
    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    val bgColor = MaterialTheme.colorScheme.background
    // The background counts as dark when the mean of its RGB channels is below 128; for example,
    // 0xFF121212 gives (18 + 18 + 18) / 3 = 18, so it is dark.
    val isDarkTheme = (bgColor.toArgb()
        .let { ((it shr 16) and 0xFF) + ((it shr 8) and 0xFF) + (it and 0xFF) } / 3) < 128

    // Recreate the WebView when the theme brightness flips so it picks up the forced night mode.
    key(isDarkTheme) {
        AndroidView(
            modifier = modifier,
            factory = { ctx: Context ->
                val forcedConfig = Configuration(ctx.resources.configuration).apply {
                    // Clears only the night bits of uiMode before setting YES or NO, leaving the
                    // other uiMode bits unchanged.
                    uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                        if (isDarkTheme) Configuration.UI_MODE_NIGHT_YES
                        else Configuration.UI_MODE_NIGHT_NO
                }
                val forcedContext = ctx.createConfigurationContext(forcedConfig)

                WebView(forcedContext).apply {
                    settings.javaScriptEnabled = true
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    settings.domStorageEnabled = true
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    addJavascriptInterface(bridge, "ReporterBridge")
                    setBackgroundColor(bgColor.toArgb())
                    // Stored so the LaunchedEffect below can pass this same view to onWebViewReady
                    // again.
                    webViewRef = this
                    onWebViewReady(this)
                }
            },
            update = { wv: WebView ->
                wv.setBackgroundColor(bgColor.toArgb())
                wv.loadDataWithBaseURL("https://reporter.local/", html, "text/html", "utf-8", null)
            },
        )
    }

    LaunchedEffect(html, isDarkTheme) {
        webViewRef?.let {
            onWebViewReady(it)
        }
    }
}
