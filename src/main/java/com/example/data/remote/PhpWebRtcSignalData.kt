/*
 * A signalling record for one call: call_id is required, status falls back to RINGING, and the SDP
 * and ICE strings fall back to null when absent from JSON.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpWebRtcSignalData(
    @Json(name = "call_id") val callId: String,
    @Json(name = "status") val status: String = "RINGING",
    @Json(name = "sdp_offer") val sdpOffer: String? = null,
    @Json(name = "sdp_answer") val sdpAnswer: String? = null,
    @Json(name = "caller_ice") val callerIce: String? = null,
    @Json(name = "receiver_ice") val receiverIce: String? = null
)
