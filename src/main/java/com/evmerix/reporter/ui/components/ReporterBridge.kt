package com.evmerix.reporter.ui.components

import android.webkit.JavascriptInterface

/** JS bridge injected on the WebView. */
class ReporterBridge(private val onVerify: (sectionId: String) -> Unit) {
    /**
     * Only methods with this annotation can be called from page JavaScript.
     */
    @JavascriptInterface
    fun onVerifyClick(sectionId: String) {
        onVerify(sectionId)
    }
}
