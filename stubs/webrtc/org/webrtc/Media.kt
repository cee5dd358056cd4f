// Stand-in for org.webrtc's media side (no native engine here): the factory, tracks, camera
// capturer and video views the app calls. Tracks keep their enabled flag and sinks; the camera list
// comes from the system's CameraManager; no frame is captured, sent or drawn.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.SurfaceView

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    private var enabled = true

    fun kind(): String = kind
    /**
     * Always returns true, only recording the flag; org.webrtc returns the native track's result.
     */
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = mutableSetOf<VideoSink>()

    /**
     * The sink is only kept and never receives a frame, unlike org.webrtc.
     */
    fun addSink(sink: VideoSink) {
        sinks += sink
    }
}

interface VideoSink
interface CapturerObserver
class MediaStream
class DataChannel
class RtpSender internal constructor(private val track: MediaStreamTrack)
class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}
class AudioSource internal constructor()
class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    fun release() = Unit

    companion object {
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}

class DefaultVideoEncoderFactory(sharedContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)
class DefaultVideoDecoderFactory(sharedContext: EglBase.Context?)

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    private var trackCount = 0

    /**
     * Never null here; org.webrtc can return null when creation fails.
     */
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)
    fun dispose() = Unit

    companion object {
        /**
         * A no-op here; org.webrtc loads its native library in this call.
         */
        @JvmStatic
        fun initialize(options: InitializationOptions) = Unit

        @JvmStatic
        fun builder() = Builder()
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() = Unit

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}

class Camera2Enumerator(context: Context) {
    private val manager = context.getSystemService(CameraManager::class.java)

    val deviceNames: Array<String> get() = manager?.cameraIdList ?: emptyArray()

    fun isFrontFacing(deviceName: String): Boolean =
        manager?.getCameraCharacteristics(deviceName)?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?) = CameraVideoCapturer(deviceName)
}

class CameraVideoCapturer internal constructor(private var deviceName: String) {
    interface CameraEventsHandler
    interface CameraSwitchHandler

    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) = Unit
    fun startCapture(width: Int, height: Int, framerate: Int) = Unit
    fun stopCapture() = Unit
    /**
     * Only records the name and never calls the handler, whereas org.webrtc reports the switch's
     * outcome through it.
     */
    fun switchCamera(handler: CameraSwitchHandler?, cameraName: String) {
        deviceName = cameraName
    }
    fun dispose() = Unit
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var mirror = false

    fun init(sharedContext: EglBase.Context?, rendererEvents: Any?) = Unit
    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }
    fun setEnableHardwareScaler(enabled: Boolean) = Unit
    fun release() = Unit
}
