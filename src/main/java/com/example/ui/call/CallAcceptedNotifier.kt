/*
 * Tells the server that this user accepted a call. acceptCallNetwork wraps the call and user id in
 * CallAcceptedNotifier and runs it, which posts an ACCEPTED action for the call id. Any exception
 * is logged rather than thrown.
 */
package com.example.ui.call

import android.util.Log
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpCallActionRequest

internal class CallAcceptedNotifier(
    private val active: ActiveCallInfo,
    private val myUid: String
) {
    suspend fun run() {
        // Failures are only logged, so a server error never propagates to whoever accepts the
        // call.
        try {
            val request = PhpCallActionRequest(
                callId = active.callId,
                userId = myUid,
                status = "ACCEPTED"
            )
            PhpApiClient.service.answerCall(request)
        } catch (e: Exception) {
            Log.e("CallViewModel", "Erro ao responder chamada: ${e.message}")
        }
    }
}

internal suspend fun acceptCallNetwork(call: ActiveCallInfo, userId: String) =
    CallAcceptedNotifier(call, userId).run()
