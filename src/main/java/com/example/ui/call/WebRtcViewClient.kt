package com.example.ui.call

import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class WebRtcViewClient(
    private val isMuted: Boolean,
    private val webViewInstance: MutableState<WebView?>
) : WebViewClient() {
    /**
     * isMuted is fixed when the client is built, so later mute changes are not picked up here.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        // Apply the current mute state once the page has loaded
        view?.evaluateJavascript("window.toggleMute($isMuted);", null)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Load errors are only logged; nothing is retried.
        Log.e("CallScreen", "WebRTC WebView error: ${error?.description}")
    }

    /**
     * Drops the stored WebView reference and reports the renderer crash as handled.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // The crashed WebView cannot be reused, so the reference is cleared before anything calls
        // into it.
        webViewInstance.value = null
        // Returning true keeps the app process alive after the renderer dies.
        return true
    }
}
