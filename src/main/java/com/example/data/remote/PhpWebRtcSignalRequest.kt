/*
 * Holds one signaling message: an action and a call id, plus optional SDP and candidate text,
 * under snake_case JSON keys.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpWebRtcSignalRequest(
    @Json(name = "action") val action: String,
    @Json(name = "call_id") val callId: String,
    @Json(name = "sdp") val sdp: String? = null,
    @Json(name = "candidate") val candidate: String? = null
)
