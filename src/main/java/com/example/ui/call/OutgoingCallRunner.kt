/*
 * Drives an outgoing call through two polling phases while the UI state stays OUTGOING. First it
 * retries initiateCall every 2 seconds until the server returns a call id, then stores that id
 * with remote status RINGING in the active call. Next it polls checkCallStatus every 1.5 seconds
 * and copies each non-blank status into the active call. ACCEPTED hands off to acceptCall, and
 * ENDED or REJECTED to rejectCall, with the runner returning in both cases. Failures only update
 * the remote status text and the loop continues; runOutgoingCall builds a runner and runs it once.
 */
package com.example.ui.call

import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpCallRequest
import kotlinx.coroutines.delay

internal class OutgoingCallRunner(
        private val callerUserId: String,

        private val targetUser: UserEntity,

        private val callType: String,

        private val viewModel: CallViewModel
    )
{
    suspend fun run()
    {
        var callId: String? = null
        val request = PhpCallRequest(callerUserId, targetUser.id, callType)

        // This loop also ends if the call status changes elsewhere, and then no id is obtained and
        // the polling loop below never runs.
        while (viewModel._uiState.value.callStatus == CallStatus.OUTGOING && callId.isNullOrBlank())
{
            try
{
                val response = PhpApiClient.service.initiateCall(request)
                var ok = false
                if (response.isSuccessful)
{
                    val newId = response.body()?.data?.callId
                    if (newId != null)
{
                        callId = newId
                        // With no active call the id is kept locally but not published, and
                        // polling still proceeds.
                        viewModel._uiState.value.activeCall?.let {
                            viewModel._uiState.value = viewModel._uiState.value.copy(activeCall = it.copy(callId = callId!!, remoteStatus = "RINGING"))
                        }
                        ok = true
                    }
                }
                if (!ok)
{
                    // The server message wins; otherwise the first 80 characters of the error body
                    // are used, and a failed read gives empty text, which is shown as
                    // RETRYING_CONNECTION.
                    val body = response.body()?.message ?: (try { (response.errorBody()?.string() ?: "").take(80) } catch (e: Throwable) { "" })
                    viewModel.updateCallRemoteStatus(if (body.isNotBlank()) "ERRO: $body" else "RETRYING_CONNECTION")
                }
            } catch (e: Exception) {
                viewModel.updateCallRemoteStatus("ERRO: ${e.message ?: "falha no servidor"}")
            }
            if (callId.isNullOrBlank()) delay(2000)
        }

        while (viewModel._uiState.value.callStatus == CallStatus.OUTGOING && !callId.isNullOrBlank())
{
            // The delay comes before each check, so the first status poll happens 1.5 seconds
            // after the id arrives.
            delay(1500)
            try {
                val statusRes = PhpApiClient.service.checkCallStatus(callId!!)
                val data = if (statusRes.isSuccessful) statusRes.body()?.data else null
                if (data != null)
{
                    val status = data.status ?: ""
                    if (status.isNotBlank()) { viewModel._uiState.value.activeCall?.let { viewModel._uiState.value = viewModel._uiState.value.copy(activeCall = it.copy(remoteStatus = status)) } }
                    when (status)
{
                        "ACCEPTED" -> { 
                            viewModel.acceptCall(true)
                            return
                        }
                        "ENDED", "REJECTED" -> { 
                            viewModel.rejectCall(true)
                            return
                        }
                        else ->
{ /* CONTINUA */ }
                    }
                } else
{
                    viewModel.updateCallRemoteStatus("RETRYING_CONNECTION")
                }
            } catch (e: Exception)
{
                viewModel.updateCallRemoteStatus("RETRYING_CONNECTION")
            }
        }
    }
}

internal suspend fun runOutgoingCall(callerUserId: String, targetUser: UserEntity, callType: String, viewModel: CallViewModel) =
    OutgoingCallRunner(callerUserId, targetUser, callType, viewModel).run()
