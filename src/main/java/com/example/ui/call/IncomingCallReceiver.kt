/*
 * Bridges the incoming-call broadcast into CallViewModel while a composable is on screen.
 * IncomingCallBroadcastEffect creates one receiver per view model and registers it on the
 * composition's context. onReceive reads the extras under CallNotificationManager's keys and hands
 * them to triggerIncomingCall. Disposal unregisters that receiver.
 */
package com.example.ui.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.example.service.CallNotificationManager

/**
 * Rings through triggerIncomingCall for the incoming-call broadcast that the push service sends
 * while the app is open.
 */
class IncomingCallReceiver(private val callViewModel: CallViewModel) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing call id drops the broadcast without ringing. Missing caller fields become
        // empty strings, and a missing type defaults to VIDEO.
        callViewModel.triggerIncomingCall(
            callId = intent.getStringExtra(CallNotificationManager.EXTRA_CALL_ID) ?: return,
            callerId = intent.getStringExtra(CallNotificationManager.EXTRA_CALLER_ID).orEmpty(),
            callerName = intent.getStringExtra(CallNotificationManager.EXTRA_CALLER_NAME).orEmpty(),
            callerAvatar = intent.getStringExtra(CallNotificationManager.EXTRA_CALLER_AVATAR).orEmpty(),
            callType = intent.getStringExtra(CallNotificationManager.EXTRA_CALL_TYPE) ?: "VIDEO"
        )
    }
}

/** Keeps an [IncomingCallReceiver] registered, for the app's own broadcast only, while composed. */
@Composable
fun IncomingCallBroadcastEffect(callViewModel: CallViewModel) {
    val context = LocalContext.current
    // Keyed on callViewModel, so a new view model disposes the old receiver before a fresh one is
    // registered.
    DisposableEffect(callViewModel) {
        val receiver = IncomingCallReceiver(callViewModel)
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(CallNotificationManager.ACTION_INCOMING_CALL),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Unregisters from the same context it registered on, so the receiver stops holding the
        // view model once the composable leaves.
        onDispose { context.unregisterReceiver(receiver) }
    }
}
