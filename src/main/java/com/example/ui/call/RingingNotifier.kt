/*
 * Reports to the server, once, that this device is ringing for a call, with status RINGING_DEVICE.
 * notifyRingingDevice builds a RingingNotifier and runs it in the caller's coroutine.
 */
package com.example.ui.call

import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpCallActionRequest

internal class RingingNotifier(
    private val callId: String,
    private val viewModel: CallViewModel,
    private val callerId: String
) {
    suspend fun run() {
        try {
            // Falls back to callerId when activeUserId is blank; errors are ignored, so ringing
            // continues regardless.
            val myId = viewModel.activeUserId.ifBlank { callerId }
            val request = PhpCallActionRequest(
                callId = callId,
                userId = myId,
                status = "RINGING_DEVICE"
            )
            // The response is discarded, so a failed status code is not noticed either.
            PhpApiClient.service.notifyRinging(request)
        } catch (_: Exception) {}
    }
}

internal suspend fun notifyRingingDevice(callId: String, viewModel: CallViewModel, callerId: String) =
    RingingNotifier(callId, viewModel, callerId).run()
