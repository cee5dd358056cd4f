package com.example.ui.call

import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class WebRtcDisposable(
    private val webViewInstance: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        // Let the page run its own cleanup before the WebView is torn down
        webViewInstance.value?.evaluateJavascript("window.primeCleanup && window.primeCleanup();", null)
        // Stop loading, detach and destroy the WebView.
        try {
            webViewInstance.value?.apply {
                stopLoading()
                loadUrl("about:blank")
                (parent as? ViewGroup)?.removeView(this)
                // The view is removed from its parent before destroy is called.
                destroy()
            }
        } catch (_: Exception) {
            // Teardown failures are ignored.
        }
        // Cleared even when teardown throws, so it never points at a destroyed WebView.
        webViewInstance.value = null
    }
}
