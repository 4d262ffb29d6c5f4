/*
 * Records into static lists, so tests can reach the WebViews the app creates and the scripts it
 * runs. The lists outlive a test and must be cleared by it.
 */
package com.evmerix.reporter

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView, keeping each view that gets a JS bridge and every script it evaluates. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Robolectric injects the WebView that this shadow belongs to.
     */
    @RealObject
    lateinit var view: WebView

    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        views += view
        super.addJavascriptInterface(obj, name)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val views = mutableListOf<WebView>()
        val scripts = mutableListOf<String>()
    }
}
