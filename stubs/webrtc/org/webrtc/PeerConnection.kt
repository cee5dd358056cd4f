// Stand-in for org.webrtc's PeerConnection (no native engine here): it writes and checks offers and
// answers from its tracks and constraints, gathers one host candidate per media section once the
// local description is set, and reports the ICE connection CONNECTED, with the remote tracks, once
// both descriptions are set and a remote candidate has arrived. No media flows.
package org.webrtc

class PeerConnection internal constructor(private val observer: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer
    class RTCConfiguration(@JvmField val iceServers: List<IceServer>)

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {}
    }

    private val tracks = mutableListOf<MediaStreamTrack>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var state = IceConnectionState.NEW

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        tracks += track
        observer.onRenegotiationNeeded()
        return RtpSender(track)
    }

    /**
     * Calls the observer back before returning, unlike org.webrtc, which reports created
     * descriptions asynchronously.
     */
    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        val kinds = tracks.map { it.kind() }.toMutableSet()
        constraints.mandatory.filter { it.value == "true" }.forEach {
            if (it.key == "OfferToReceiveAudio") kinds += "audio"
            if (it.key == "OfferToReceiveVideo") kinds += "video"
        }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(listOf("audio", "video").filter { it in kinds })))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        val offer = remote?.takeIf { it.type == SessionDescription.Type.OFFER }
            ?: return sdpObserver.onCreateFailure("CreateAnswer called without a remote offer")
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(sections(offer))))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        if (description.type == SessionDescription.Type.ANSWER && remote?.type != SessionDescription.Type.OFFER) {
            return sdpObserver.onSetFailure("Called in wrong state: stable")
        }
        local = description
        sdpObserver.onSetSuccess()
        observer.onSignalingChange(if (description.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE)
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        // All candidates arrive synchronously inside this call, one loopback host candidate per m=
        // line, whereas org.webrtc gathers real candidates over time after the call returns.
        sections(description).forEachIndexed { index, kind ->
            observer.onIceCandidate(IceCandidate("$index", index, "candidate:${index + 1} 1 udp 2122260223 127.0.0.1 ${50000 + index} typ host"))
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        connectIfReady()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        if (description.type == SessionDescription.Type.ANSWER && local?.type != SessionDescription.Type.OFFER) {
            return sdpObserver.onSetFailure("Called in wrong state: stable")
        }
        // Only the leading v=0 is checked; org.webrtc parses the whole SDP and rejects malformed
        // sections.
        if (!description.description.startsWith("v=0")) return sdpObserver.onSetFailure("Failed to parse SessionDescription")
        remote = description
        sdpObserver.onSetSuccess()
        observer.onSignalingChange(if (description.type == SessionDescription.Type.OFFER) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE)
        connectIfReady()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remote == null || !candidate.sdp.startsWith("candidate:")) return false
        remoteCandidates += candidate
        connectIfReady()
        return true
    }

    fun dispose() {
        if (state == IceConnectionState.CLOSED) return
        state = IceConnectionState.CLOSED
        observer.onIceConnectionChange(state)
    }

    /**
     * Jumps from NEW to CONNECTED as soon as both descriptions and one remote candidate exist,
     * with no connectivity checks, and hands back new remote tracks rather than the peer's real
     * media.
     */
    private fun connectIfReady() {
        val remote = remote ?: return
        if (local == null || remoteCandidates.isEmpty() || state != IceConnectionState.NEW) return
        state = IceConnectionState.CHECKING
        observer.onIceConnectionChange(state)
        state = IceConnectionState.CONNECTED
        observer.onIceConnectionChange(state)
        sections(remote).forEach { kind ->
            observer.onAddTrack(RtpReceiver(if (kind == "video") VideoTrack("remote-video") else AudioTrack("remote-audio")), emptyArray())
        }
    }

    private fun sections(description: SessionDescription) =
        description.description.lines().filter { it.startsWith("m=") }.map { it.removePrefix("m=").substringBefore(' ') }

    private fun sdp(kinds: List<String>) = buildString {
        append("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        kinds.forEachIndexed { index, kind -> append("m=$kind 9 UDP/TLS/RTP/SAVPF ${if (kind == "audio") 111 else 96}\r\na=mid:$index\r\n") }
    }
}
