package com.example.ui.call

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer

@Composable
fun NativeWebRtcCallView(
    callId: String,
    isOutgoing: Boolean,
    isVideoCall: Boolean,
    isFrontCamera: Boolean,
    isMuted: Boolean,
    isCameraOn: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The session is rebuilt only when callId changes, so isOutgoing and isVideoCall are read once
    // per call; later changes to them have no effect on the running session.
    val session = remember(callId) {
        NativeWebRtcSession(
            context = context.applicationContext,
            callId = callId,
            isOutgoing = isOutgoing,
            isVideoCall = isVideoCall,
            initialFrontCamera = isFrontCamera
        )
    }
    var debugStatus by remember(callId) { mutableStateOf("Preparando midia") }

    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            factory = { ctx ->
                SurfaceViewRenderer(ctx).apply {
                    // Both renderers share the session's EGL context, so the session can draw its
                    // frames into either view.
                    init(session.eglBase.eglBaseContext, null)
                    setMirror(false)
                    setEnableHardwareScaler(true)
                    session.setRemoteRenderer(this)
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        AndroidView(
            factory = { ctx ->
                SurfaceViewRenderer(ctx).apply {
                    init(session.eglBase.eglBaseContext, null)
                    // The factory runs only once, so the update block below re-applies the mirror
                    // setting when isFrontCamera changes.
                    setMirror(isFrontCamera)
                    setEnableHardwareScaler(true)
                    session.setLocalRenderer(this)
                }
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 78.dp, end = 18.dp)
                .width(118.dp)
                .height(168.dp),
            update = { renderer ->
                renderer.setMirror(isFrontCamera)
            }
        )
        // A blank status hides the badge entirely.
        if (debugStatus.isNotBlank()) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = 78.dp),
                shape = RoundedCornerShape(999.dp),
                color = Color.Black.copy(alpha = 0.5f)
            ) {
                Text(
                    text = debugStatus,
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)
                )
            }
        }
    }

    // Keyed on callId, so signalling starts once per call, and each status text the session
    // reports replaces the badge text.
    LaunchedEffect(callId) {
        session.start { statusText ->
            debugStatus = statusText
        }
    }

    // Each of these effects also runs on the first composition, so the initial mute, camera and
    // facing values reach the session too.
    LaunchedEffect(isMuted) {
        session.setMuted(isMuted)
    }

    LaunchedEffect(isCameraOn) {
        session.setCameraEnabled(isCameraOn)
    }

    LaunchedEffect(isFrontCamera) {
        session.switchCamera(isFrontCamera)
    }

    // Keyed like the remember above, so when callId changes the old session is released as the new
    // one takes its place.
    DisposableEffect(callId) {
        onDispose {
            session.release()
        }
    }
}

/**
 * Asks to receive both audio and video even when isVideoCall is false.
 */
private fun offerAnswerConstraints(): MediaConstraints {
    return MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
    }
}

/**
 * Produces {"type", "sdp"}, with the type in canonical form such as "offer" or "answer";
 * sessionDescriptionFromJson reads the same shape back.
 */
private fun sessionDescriptionJson(description: SessionDescription): String {
    return JSONObject()
        .put("type", description.type.canonicalForm())
        .put("sdp", description.description)
        .toString()
}

private fun sessionDescriptionFromJson(raw: String): SessionDescription {
    // getString throws JSONException if either key is absent.
    val json = JSONObject(raw)
    return SessionDescription(
        SessionDescription.Type.fromCanonicalForm(json.getString("type")),
        json.getString("sdp")
    )
}

private fun iceCandidateJson(candidate: IceCandidate): String {
    return JSONObject()
        .put("sdpMid", candidate.sdpMid)
        .put("sdpMLineIndex", candidate.sdpMLineIndex)
        .put("candidate", candidate.sdp)
        .toString()
}

private fun iceCandidateFromJson(raw: String): IceCandidate {
    // Missing sdpMid or sdpMLineIndex fall back to org.json defaults instead of throwing; only a
    // missing candidate throws.
    val json = JSONObject(raw)
    return IceCandidate(
        json.optString("sdpMid"),
        json.optInt("sdpMLineIndex"),
        json.getString("candidate")
    )
}

/**
 * Bridges the callback API: success resumes with the description, and failure throws
 * IllegalStateException carrying the native error text. A callback that arrives after cancellation
 * is ignored.
 */
private suspend fun PeerConnection.createOfferSuspend(constraints: MediaConstraints): SessionDescription {
    return suspendCancellableCoroutine { cont ->
        createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                cont.resume(description)
            }

            override fun onCreateFailure(error: String) {
                cont.resumeWithException(IllegalStateException(error))
            }
        }, constraints)
    }
}

private suspend fun PeerConnection.createAnswerSuspend(constraints: MediaConstraints): SessionDescription {
    return suspendCancellableCoroutine { cont ->
        createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                cont.resume(description)
            }

            override fun onCreateFailure(error: String) {
                cont.resumeWithException(IllegalStateException(error))
            }
        }, constraints)
    }
}

private suspend fun PeerConnection.setLocalDescriptionSuspend(description: SessionDescription) {
    setDescriptionSuspend(description) { peer, observer, desc ->
        peer.setLocalDescription(observer, desc)
    }
}

private suspend fun PeerConnection.setRemoteDescriptionSuspend(description: SessionDescription) {
    setDescriptionSuspend(description) { peer, observer, desc ->
        peer.setRemoteDescription(observer, desc)
    }
}

/**
 * Shared body for setting the local and remote descriptions; the setter chooses which one is
 * applied.
 */
private suspend fun PeerConnection.setDescriptionSuspend(
    description: SessionDescription,
    setter: (PeerConnection, SdpObserver, SessionDescription) -> Unit
) {
    suspendCancellableCoroutine<Unit> { cont ->
        setter(this, object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                cont.resume(Unit)
            }

            override fun onSetFailure(error: String) {
                cont.resumeWithException(IllegalStateException(error))
            }
        }, description)
    }
}
