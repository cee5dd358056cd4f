/*
 * Draws a call over the whole screen and picks a layout from the call status. An incoming call
 * gets a swipe track and buttons. Any other unconnected state shows as calling with a cancel
 * button. A connected call shows media, a timer, controls and a message composer. Every action
 * goes back through the callbacks; the only local state is the swipe position and the composer's
 * draft, sending flag, error and visibility. When minimised, the back handler, the permission
 * request, the minimise button and every layout except the connected media view are left out.
 */
package com.example.ui.call

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.example.data.local.UserEntity
import com.example.ui.theme.CallScreenBgEnd
import com.example.ui.theme.CallScreenBgStart
import com.example.ui.theme.bentoCardBg
import com.example.ui.theme.greenAccent
import com.example.ui.theme.redCallReject
import com.example.ui.theme.textPrimaryDark
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The call over the whole screen: ringing with accept/reject, calling with cancel, and the
 * connected call with its media, timer, controls and the in-call message composer. Back and the
 * minimise button ask to hide it; while [minimised] only the connected call's media stays, out of
 * sight, so the call goes on until the screen is shown again.
 */
@Composable
fun CallScreen(
    currentUser: UserEntity?,
    activeCall: ActiveCallInfo,
    callStatus: CallStatus,
    onAcceptCall: () -> Unit,
    onRejectCall: () -> Unit,
    onEndCall: () -> Unit,
    onCloseActiveCall: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    onToggleSpeaker: () -> Unit,
    minimised: Boolean = false,
) {
    // Only the exact type VIDEO counts as video. Any other value gives the voice layout and asks
    // for the microphone alone.
    val isVideo = activeCall.callType == "VIDEO"
    // Back is handled only while the screen is shown, and then it calls onCloseActiveCall, just
    // like the minimise button.
    BackHandler(enabled = !minimised, onBack = onCloseActiveCall)
    // The request leaves composition while the call rings or the screen is minimised, so its
    // effect runs again once the screen is shown again.
    if (callStatus != CallStatus.INCOMING && !minimised) CallPermissionsRequest(isVideo)
    // Shown, the screen takes every touch (as a Surface does) so nothing under it reacts.
    val shown = Modifier.fillMaxSize().pointerInput(Unit) {}.background(Brush.verticalGradient(listOf(CallScreenBgStart, CallScreenBgEnd)))
    // White becomes the default content colour, so texts and icons without their own colour are
    // drawn white on the gradient.
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        // When minimised, the Box gets no size, touch blocking or background, so the UI underneath
        // stays usable.
        Box(if (minimised) Modifier else shown) {
            // Order matters here. CONNECTED is tested before minimised so that the connected media
            // stay composed while hidden, whereas the ringing and calling layouts disappear when
            // minimised.
            when {
                callStatus == CallStatus.CONNECTED -> ConnectedCall(
                    currentUser, activeCall, isVideo, minimised, onEndCall, onToggleMute, onToggleCamera, onSwitchCamera, onToggleSpeaker,
                )
                minimised -> Unit
                callStatus == CallStatus.INCOMING -> IncomingCall(activeCall, isVideo, onAcceptCall, onRejectCall)
                else -> OutgoingCall(activeCall, isVideo, onRejectCall)
            }
            // The minimise button sits at the top start of every shown layout, below the status
            // bar.
            if (!minimised) {
                IconButton(
                    onClick = onCloseActiveCall,
                    modifier = Modifier.statusBarsPadding().padding(8.dp).clip(CircleShape).background(bentoCardBg),
                    content = CallScreenPieces.minimizeIcon,
                )
            }
        }
    }
}

@Composable
private fun IncomingCall(call: ActiveCallInfo, isVideo: Boolean, onAccept: () -> Unit, onReject: () -> Unit) {
    Column(
        Modifier.fillMaxSize().navigationBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        CallPeer(call, if (isVideo) "Chamada de vídeo recebida" else "Chamada de voz recebida")
        Spacer(Modifier.weight(1f))
        IncomingSwipeTrack(onAccept, onReject)
        Spacer(Modifier.height(24.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            RoundButton(redCallReject, onReject) { Icon(Icons.Default.CallEnd, "Recusar", Modifier.size(32.dp)) }
            RoundButton(greenAccent, onAccept) { Icon(Icons.Default.Call, "Atender", Modifier.size(32.dp)) }
        }
    }
}

/** A handle dragged right past most of the track accepts, left rejects; short of that it returns. */
@Composable
private fun IncomingSwipeTrack(onAccept: () -> Unit, onReject: () -> Unit) {
    // Both values survive recomposition and are handed to detectIncomingSwipe, which updates them
    // as the handle moves.
    val hasTriggered = remember { mutableStateOf(false) }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(72.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // The reach is half the width left beside the 64dp handle, in pixels, so the centred
        // handle can reach either edge. Example: a 328dp track gives (328 − 64) / 2 = 132dp each
        // way.
        val maxDrag = with(LocalDensity.current) { ((maxWidth - 64.dp) / 2).toPx() }
        Text("‹ Recusar     Deslize     Atender ›", color = secondaryText, fontSize = 13.sp)
        Box(
            Modifier
                .offset { IntOffset(dragOffset.floatValue.roundToInt(), 0) }
                .size(64.dp)
                .clip(CircleShape)
                .background(greenAccent)
                .pointerInput(maxDrag) {
                    // The trigger distance is 70% of the reach, so 132dp gives 92.4dp. The key on
                    // maxDrag restarts the gesture with the new bounds when the width changes.
                    detectIncomingSwipe(maxDrag * 0.7f, onAccept, onReject, hasTriggered, dragOffset, maxDrag)
                },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Default.Call, "Deslize para atender ou recusar", tint = Color.White) }
    }
}

@Composable
private fun OutgoingCall(call: ActiveCallInfo, isVideo: Boolean, onCancel: () -> Unit) {
    // A video call with the camera on shows the local camera under a darkening layer while it
    // rings on the other side.
    if (isVideo && call.isCameraOn) {
        LocalCameraPreview(call.isFrontCamera, Modifier.fillMaxSize())
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
    }
    Column(
        Modifier.fillMaxSize().navigationBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        // outgoingStatusText turns the remote status into a line such as Conectando... or
        // Chamando....
        CallPeer(call, outgoingStatusText(call.remoteStatus))
        Spacer(Modifier.weight(1f))
        RoundButton(redCallReject, onCancel, content = CallScreenPieces.cancelCallIcon)
    }
}

@Composable
private fun ConnectedCall(
    currentUser: UserEntity?,
    call: ActiveCallInfo,
    isVideo: Boolean,
    minimised: Boolean,
    onEnd: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    onToggleSpeaker: () -> Unit,
) {
    // The composer's state exists only while the connected layout is composed. These holders are
    // passed together to sendCallMessageAction.
    val scope = rememberCoroutineScope()
    val callMessageInput = remember { mutableStateOf("") }
    val isSendingCallMessage = remember { mutableStateOf(false) }
    val callMessageError = remember { mutableStateOf("") }
    val showMessageComposer = remember { mutableStateOf(false) }

    // Composed in both modes, with only its size changing. The other parameters follow the call's
    // flags, so mute and camera changes reach it through a new ActiveCallInfo.
    NativeWebRtcCallView(
        callId = call.callId,
        isOutgoing = call.isOutgoing,
        isVideoCall = isVideo,
        isFrontCamera = call.isFrontCamera,
        isMuted = call.isMuted,
        isCameraOn = call.isCameraOn,
        modifier = if (minimised) Modifier.size(0.dp) else Modifier.fillMaxSize(),
    )
    // Nothing else is drawn while minimised, but the remembered composer state above is kept,
    // because this composable stays in composition.
    if (minimised) return
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(call.callerName, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // formatCallDuration shows durationSeconds as minutes and seconds.
        Text(formatCallDuration(call.durationSeconds), color = secondaryText, fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        // Voice calls show the peer's avatar in the middle. Video calls leave that space to the
        // video view.
        if (!isVideo) CallPeer(call, "Chamada de voz")
        Spacer(Modifier.weight(1f))
        if (showMessageComposer.value) {
            Surface(shape = RoundedCornerShape(20.dp), color = Color.Black.copy(alpha = 0.6f), contentColor = Color.White) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = callMessageInput.value,
                            onValueChange = { callMessageInput.value = it },
                            modifier = Modifier.weight(1f),
                            placeholder = CallScreenPieces.messagePlaceholder,
                            enabled = !isSendingCallMessage.value,
                        )
                        // The send runs in this composable's scope, so it is cancelled if the
                        // connected layout leaves composition. An empty user id is passed when
                        // there is no current user. The button is enabled only with non-blank text
                        // and no send in progress.
                        IconButton(
                            onClick = {
                                scope.launch {
                                    sendCallMessageAction(
                                        currentUser?.id.orEmpty(), call, callMessageInput, isSendingCallMessage, callMessageError, showMessageComposer,
                                    )
                                }
                            },
                            enabled = callMessageInput.value.isNotBlank() && !isSendingCallMessage.value,
                            content = CallScreenPieces.sendIcon,
                        )
                        IconButton(onClick = { showMessageComposer.value = false }, content = CallScreenPieces.closeComposerIcon)
                    }
                    // An empty string means there is no error to show.
                    if (callMessageError.value.isNotBlank()) Text(callMessageError.value, color = redCallReject, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // Each toggle's icon shows the current state, and its content description names the
            // action a tap performs.
            ToggleButton(if (call.isMuted) Icons.Default.MicOff else Icons.Default.Mic, if (call.isMuted) "Ativar microfone" else "Silenciar", onToggleMute)
            ToggleButton(
                if (call.isSpeakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                if (call.isSpeakerOn) "Desligar alto-falante" else "Ligar alto-falante",
                onToggleSpeaker,
            )
            // Camera on/off and camera switching are offered only on video calls.
            if (isVideo) {
                ToggleButton(if (call.isCameraOn) Icons.Default.Videocam else Icons.Default.VideocamOff, if (call.isCameraOn) "Desligar câmera" else "Ligar câmera", onToggleCamera)
                IconButton(onClick = onSwitchCamera, modifier = toggleModifier, content = CallScreenPieces.switchCameraIcon)
            }
            IconButton(onClick = { showMessageComposer.value = !showMessageComposer.value }, modifier = toggleModifier, content = CallScreenPieces.chatIcon)
            // The end button is 60dp, overriding RoundButton's 72dp default.
            RoundButton(redCallReject, onEnd, 60.dp, CallScreenPieces.endCallIcon)
        }
    }
}

@Composable
private fun CallPeer(call: ActiveCallInfo, subtitle: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(120.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
            // A blank avatar falls back to the upper-cased first letter of the name. An empty name
            // gives an empty initial.
            if (call.callerAvatar.isNotBlank()) {
                AsyncImage(call.callerAvatar, call.callerName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text(call.callerName.take(1).uppercase(), fontSize = 44.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(call.callerName, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // The username line appears only when a username is known, prefixed with @.
        if (call.callerUsername.isNotBlank()) Text("@${call.callerUsername}", color = secondaryText, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = secondaryText, fontSize = 16.sp)
    }
}

@Composable
private fun RoundButton(color: Color, onClick: () -> Unit, size: Dp = 72.dp, content: @Composable () -> Unit) {
    // The caller chooses the container colour, and the content inside is white.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(size),
        colors = IconButtonDefaults.iconButtonColors(containerColor = color, contentColor = Color.White),
        content = content,
    )
}

@Composable
private fun ToggleButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = toggleModifier) {
        Icon(icon, description, Modifier.size(26.dp), tint = textPrimaryDark)
    }
}

/** The local camera through CameraX; the camera is let go when the preview leaves. */
@Composable
private fun LocalCameraPreview(isFrontCamera: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The PreviewView is created once and remembered, so each run of the effect binds a camera to
    // the same view.
    val previewView = remember { PreviewView(context) }
    AndroidView(factory = { previewView }, modifier = modifier)
    // Keyed on the lifecycle owner and the camera side. Flipping isFrontCamera disposes the old
    // effect and binds the other camera.
    DisposableEffect(lifecycleOwner, isFrontCamera) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The provider arrives asynchronously. The listener runs on the main executor, where
        // CameraX binding takes place.
        cameraProviderFuture.addListener({
            try {
                val provider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                // Any use cases bound earlier through the provider are released before the new
                // preview is bound.
                provider.unbindAll()
                provider.bindToLifecycle(
                    lifecycleOwner,
                    if (isFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                )
            } catch (e: Exception) {
                // A failed bind is only logged, which leaves the preview empty.
                Log.e("CameraXPreview", "Error binding camera: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(context))
        CameraXDisposable(cameraProviderFuture)
    }
}

@Composable
private fun CallPermissionsRequest(isVideo: Boolean) {
    val context = LocalContext.current
    // The result callback is empty, so the screen does not react to a denial.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // Runs when the request enters composition and again whenever the call type changes.
    LaunchedEffect(isVideo) {
        val wanted = if (isVideo) listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else listOf(Manifest.permission.RECORD_AUDIO)
        // Only permissions not yet granted are requested. When all are granted, no dialog appears.
        val missing = wanted.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) launcher.launch(missing.toTypedArray())
    }
}

private val secondaryText = Color.White.copy(alpha = 0.75f)
// The round controls take the theme's card colour, against which the call icons' tints are drawn.
private val toggleModifier get() = Modifier.size(48.dp).clip(CircleShape).background(bentoCardBg)

/**
 * Empty, CONNECTING and ACCEPTED all read as connecting. Any status not listed is shown exactly as
 * received.
 */
internal fun outgoingStatusText(remoteStatus: String): String = when (remoteStatus) {
    "CONNECTING", "ACCEPTED", "" -> "Conectando..."
    "RINGING" -> "Chamando..."
    "RINGING_DEVICE" -> "Tocando..."
    "RETRYING_CONNECTION" -> "Tentando conectar de novo..."
    else -> remoteStatus
}

/**
 * Minutes are not capped at 59. Example: 3725 seconds gives 62:05.
 */
internal fun formatCallDuration(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)
