/*
 * Runs a native WebRTC audio or video call inside Compose: a full-screen remote renderer, a small
 * local preview and a status pill are drawn over one NativeWebRtcSession per callId. The
 * composable's effects drive the session: one starts its signalling loop, which sends status texts
 * back into state; others forward mute, camera and front-camera changes; disposal releases it. The
 * session builds the peer and tracks, then polls the signalling endpoint once a second, trading
 * SDP and ICE as JSON strings until ICE reports a connection. Renderers and tracks may appear in
 * either order, so each side attaches the other if it already exists. The file ends with JSON
 * converters and suspend wrappers around the callback-based SDP calls.
 */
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
import androidx.compose.runtime.key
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
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpWebRtcSignalData
import com.example.data.remote.PhpWebRtcSignalRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Only callId rebuilds the session; isOutgoing and isVideoCall are read once at creation, while
 * the other flags are applied through effects on every change.
 */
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
    // The application context keeps the session, which outlives no composition but holds native
    // resources, free of any Activity reference.
    val session = remember(callId) {
        NativeWebRtcSession(
            context = context.applicationContext,
            callId = callId,
            isOutgoing = isOutgoing,
            isVideoCall = isVideoCall,
            initialFrontCamera = isFrontCamera
        )
    }
    // Reset per call, so a new callId shows the preparing text until its own start reports.
    var debugStatus by remember(callId) { mutableStateOf("Preparando midia") }

    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Keyed on callId, so a new call gets new renderer views bound to its own session and EGL
        // context; the old views go with the session that released them.
        key(callId) {
            AndroidView(
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                        // Renderers must be initialised with the session's EGL context, the same
                        // one given to the codec factories and the capture helper, before any
                        // frame reaches them.
                        init(session.eglBase.eglBaseContext, null)
                        setMirror(false)
                        setEnableHardwareScaler(true)
                        // This can run before the peer exists; onAddTrack attaches the remote
                        // track to whatever renderer is stored by then.
                        session.setRemoteRenderer(this)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            AndroidView(
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                        init(session.eglBase.eglBaseContext, null)
                        // The factory runs only once per call, so the update block below re-applies the
                        // mirror setting when isFrontCamera changes.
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
        }
        // Every text that start and the observer report is non-blank, including the error text, so
        // once shown the pill stays visible.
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

    // Runs start in the composition's coroutine; a new callId or leaving composition cancels it,
    // and the cancellation reaches the polling loop through delay or signal.
    LaunchedEffect(callId) {
        session.start { statusText ->
            debugStatus = statusText
        }
    }

    // Works whether it runs before or after createPeer: setMuted stores the flag that createPeer
    // reads and also applies it to a track that already exists.
    LaunchedEffect(isMuted) {
        session.setMuted(isMuted)
    }

    LaunchedEffect(isCameraOn) {
        session.setCameraEnabled(isCameraOn)
    }

    // On first composition the value equals the session's initial camera, so switchCamera returns
    // at once.
    LaunchedEffect(isFrontCamera) {
        session.switchCamera(isFrontCamera)
    }

    // Releases the session when callId changes or the view leaves, which also frees the renderers
    // and the EGL context they use.
    DisposableEffect(callId) {
        onDispose {
            session.release()
        }
    }
}

/**
 * One call's peer: the microphone, and the camera on video calls, go to the other party and the
 * remote video to the remote renderer. Signalling goes through webrtc_signal.php: the caller posts
 * its offer and its ICE candidates, the callee answers the offer it polls and posts its own; each
 * side polls get_signals for what the other posted until the connection is up.
 */
class NativeWebRtcSession(
    private val context: Context,
    private val callId: String,
    private val isOutgoing: Boolean,
    private val isVideoCall: Boolean,
    initialFrontCamera: Boolean
) {
    /**
     * One EGL context per session, shared by both renderers, the encoder and decoder factories and
     * the capture helper; release frees it last.
     */
    val eglBase: EglBase = EglBase.create()
    /**
     * SupervisorJob keeps one failed ICE post from cancelling the others; this scope carries only
     * those posts and is cancelled first in release.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var factory: PeerConnectionFactory? = null
    private var peer: PeerConnection? = null
    private var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var remoteRenderer: SurfaceViewRenderer? = null
    private var localRenderer: SurfaceViewRenderer? = null
    /**
     * These three hold the wanted state, so values set before createPeer builds the tracks are
     * applied when it does.
     */
    private var frontCamera = initialFrontCamera
    private var muted = false
    private var cameraOn = true
    @Volatile private var connected = false
    /**
     * A no-op until start stores the caller's callback; the observer also reports through it.
     */
    @Volatile private var onStatus: (String) -> Unit = {}

    private val observer = object : PeerConnection.Observer {
        // Each gathered candidate is posted as its own request under the role's action; signal
        // turns a failed post into null, which is dropped here.
        override fun onIceCandidate(candidate: IceCandidate) {
            scope.launch {
                signal(if (isOutgoing) "add_caller_ice" else "add_receiver_ice", candidate = iceCandidateJson(candidate))
            }
        }

        // CONNECTED or COMPLETED sets the flag that ends start's loop; the other two states only
        // change the status text.
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            when (newState) {
                PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                    connected = true
                    onStatus("Conectado")
                }
                PeerConnection.IceConnectionState.DISCONNECTED -> onStatus("Reconectando")
                PeerConnection.IceConnectionState.FAILED -> onStatus("Falha na conexao")
                else -> Unit
            }
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            // Tracks other than video are not stored or routed to a renderer here.
            val track = receiver.track() as? VideoTrack ?: return
            remoteVideoTrack = track
            // The renderer may still be null; setRemoteRenderer then attaches this stored track.
            remoteRenderer?.let(track::addSink)
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(dataChannel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    fun setRemoteRenderer(renderer: SurfaceViewRenderer) {
        remoteRenderer = renderer
        remoteVideoTrack?.addSink(renderer)
    }

    fun setLocalRenderer(renderer: SurfaceViewRenderer) {
        localRenderer = renderer
        videoTrack?.addSink(renderer)
    }

    /**
     * The caller creates, applies and posts its offer; the callee waits. Each poll, until the
     * remote description is set, looks for the answer (caller) or offer (callee); the callee then
     * answers. After that, the other side's ICE arrives as newline-separated JSON, and appliedIce
     * counts the lines already added: a poll with 2 lines adds both, a later one with 5 drops 2
     * and adds 3.
     */
    suspend fun start(onStatus: (String) -> Unit) {
        this.onStatus = onStatus
        try {
            // Without a peer nothing can be signalled, so the status is reported and no polling
            // starts.
            val peer = createPeer() ?: return onStatus("Falha ao preparar midia")
            if (isOutgoing) {
                val offer = peer.createOfferSuspend(offerAnswerConstraints())
                peer.setLocalDescriptionSuspend(offer)
                signal("send_offer", sdp = sessionDescriptionJson(offer))
                onStatus("Aguardando resposta")
            } else {
                onStatus("Aguardando oferta")
            }
            var remoteSet = false
            var appliedIce = 0
            // No timeout: the loop ends on connection, on an exception, or when the effect's
            // coroutine is cancelled.
            while (!connected) {
                val signals = signal("get_signals")
                // A failed request yields null, so this round is skipped and retried after the
                // delay.
                if (signals != null && !remoteSet) {
                    val remote = if (isOutgoing) signals.sdpAnswer else signals.sdpOffer
                    if (!remote.isNullOrBlank()) {
                        peer.setRemoteDescriptionSuspend(sessionDescriptionFromJson(remote))
                        remoteSet = true
                        if (!isOutgoing) {
                            val answer = peer.createAnswerSuspend(offerAnswerConstraints())
                            peer.setLocalDescriptionSuspend(answer)
                            signal("send_answer", sdp = sessionDescriptionJson(answer))
                        }
                        onStatus("Conectando")
                    }
                }
                // Candidates are added only after the remote description is set; in the round that
                // sets it, ICE from the same response is added too.
                if (signals != null && remoteSet) {
                    val ice = (if (isOutgoing) signals.receiverIce else signals.callerIce).orEmpty().lines().filter { it.isNotBlank() }
                    ice.drop(appliedIce).forEach { peer.addIceCandidate(iceCandidateFromJson(it)) }
                    appliedIce = ice.size
                }
                // Skipping the delay once connected lets start return without another second's
                // wait.
                if (!connected) delay(1000)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation by the effect ends the coroutine instead of showing an
            // error.
            throw e
        } catch (e: Exception) {
            // Bad JSON or a failed SDP step lands here and ends the loop with the message shown.
            onStatus("Erro: ${e.message}")
        }
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        audioTrack?.setEnabled(!muted)
    }

    fun setCameraEnabled(enabled: Boolean) {
        cameraOn = enabled
        videoTrack?.setEnabled(enabled)
    }

    /**
     * The wanted side is stored even without a capturer, so createPeer uses it; cameraName's
     * fallback can pick the same device, making the switch a no-op.
     */
    fun switchCamera(front: Boolean) {
        if (front == frontCamera) return
        frontCamera = front
        val capturer = capturer ?: return
        cameraName(Camera2Enumerator(context), front)?.let { capturer.switchCamera(null, it) }
    }

    /**
     * Stops ICE posts first, halts capture before disposing the capturer (stopCapture may throw,
     * so it is wrapped), disposes the peer before its factory, and frees EGL last because
     * everything above draws or encodes with it.
     */
    fun release() {
        scope.cancel()
        runCatching { capturer?.stopCapture() }
        capturer?.dispose()
        textureHelper?.dispose()
        remoteRenderer?.release()
        localRenderer?.release()
        peer?.dispose()
        factory?.dispose()
        eglBase.release()
    }

    private fun createPeer(): PeerConnection? {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        // The two flags enable the Intel VP8 encoder and H.264 High Profile; both codec factories
        // use the shared EGL context for hardware buffers.
        val factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        this.factory = factory
        // No STUN/TURN server is known to the app, so only host candidates are gathered.
        val peer = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer) ?: return null
        this.peer = peer
        // Enabled from the stored muted flag; the shared stream id groups audio and video into one
        // remote stream.
        audioTrack = factory.createAudioTrack("audio0", factory.createAudioSource(MediaConstraints())).apply {
            setEnabled(!muted)
            peer.addTrack(this, listOf("stream0"))
        }
        // Audio-only calls stop here, and so does a video call on a device with no camera, leaving
        // only audio.
        if (!isVideoCall) return peer
        val enumerator = Camera2Enumerator(context)
        val name = cameraName(enumerator, frontCamera) ?: return peer
        // The false marks the source as a camera, not a screencast.
        val source = factory.createVideoSource(false)
        // Capture frames arrive on this helper's thread as textures in the shared EGL context.
        val helper = SurfaceTextureHelper.create("CallCapture", eglBase.eglBaseContext)
        textureHelper = helper
        capturer = enumerator.createCapturer(name, null).apply {
            initialize(helper, context, source.capturerObserver)
            // Asks for 1280x720 at 30 fps; the capturer uses the closest format the camera
            // supports.
            startCapture(1280, 720, 30)
        }
        videoTrack = factory.createVideoTrack("video0", source).apply {
            setEnabled(cameraOn)
            // Attaches the preview now if setLocalRenderer already ran.
            localRenderer?.let(::addSink)
            peer.addTrack(this, listOf("stream0"))
        }
        return peer
    }

    /**
     * Picks the first device facing the wanted way, else the first device; null only with no
     * cameras. With only a back camera, asking for front returns that back camera.
     */
    private fun cameraName(enumerator: Camera2Enumerator, front: Boolean): String? =
        enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) == front } ?: enumerator.deviceNames.firstOrNull()

    /**
     * One request per call, tagged with the action and callId; returns the response's data, or
     * null on any non-cancellation failure or an empty body.
     */
    private suspend fun signal(action: String, sdp: String? = null, candidate: String? = null): PhpWebRtcSignalData? =
        try {
            PhpApiClient.service.sendWebRtcSignal(PhpWebRtcSignalRequest(action, callId, sdp, candidate)).body()?.data
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
}

/**
 * Both flags are set on audio-only calls too, so the SDP still offers to receive video.
 */
private fun offerAnswerConstraints(): MediaConstraints {
    return MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
    }
}

/**
 * Stores the type in its canonical form, the form sessionDescriptionFromJson reads back.
 */
private fun sessionDescriptionJson(description: SessionDescription): String {
    return JSONObject()
        .put("type", description.type.canonicalForm())
        .put("sdp", description.description)
        .toString()
}

/**
 * getString throws on a missing key; start's handler turns that into the error status.
 */
private fun sessionDescriptionFromJson(raw: String): SessionDescription {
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

/**
 * A missing sdpMid or sdpMLineIndex falls back to the JSON library's defaults, while a missing
 * candidate throws.
 */
private fun iceCandidateFromJson(raw: String): IceCandidate {
    val json = JSONObject(raw)
    return IceCandidate(
        json.optString("sdpMid"),
        json.optInt("sdpMLineIndex"),
        json.getString("candidate")
    )
}

/**
 * Suspends until WebRTC calls back; a failure text becomes an IllegalStateException that start
 * reports.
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
 * Shared by both setters so local and remote descriptions resume and fail the same way, with
 * failures surfacing through start's handler.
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
