package com.example.ui.call

import android.util.Log
import android.view.ViewGroup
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
     * Detaches and destroys the crashed WebView, drops the stored reference and reports the
     * renderer crash as handled.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // The crashed WebView cannot be reused, and the later dispose no longer reaches it once the
        // reference is cleared, so it is removed and destroyed here.
        view?.apply {
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
        webViewInstance.value = null
        // Returning true keeps the app process alive after the renderer dies.
        return true
    }
}
