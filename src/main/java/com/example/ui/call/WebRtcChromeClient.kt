/*
 * Gives a WebView page camera and microphone access and forwards its console output to the log.
 */
package com.example.ui.call

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

internal class WebRtcChromeClient : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        // Grant the camera and microphone resources the call page requests
        val mediaResources = request.resources.filter {
            // Other requested resources are dropped, so a mixed request is granted only its
            // capture parts.
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }.toTypedArray()
        if (mediaResources.isEmpty()) {
            request.deny()
        } else {
            request.grant(mediaResources)
        }
    }
    
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Log.d("CallWebRTC", "${consoleMessage?.message()} @${consoleMessage?.lineNumber()}")
        // Returning true marks the message as handled.
        return true
    }
}
