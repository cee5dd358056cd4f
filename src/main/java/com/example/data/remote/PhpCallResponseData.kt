/*
 * Holds one call record in its JSON form. Every property except callId has a default, which
 * applies only when its key is absent, so an explicit JSON null stays null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi pairs this class with PhpCallResponseDataJsonAdapter.
 */
@JsonClass(generateAdapter = true)
data class PhpCallResponseData(
    @Json(name = "call_id") val callId: String,
    @Json(name = "caller_name") val callerName: String? = "",
    @Json(name = "caller_avatar") val callerAvatar: String? = "",
    @Json(name = "receiver_fcm_token") val receiverFcmToken: String? = null,
    @Json(name = "status") val status: String = "RINGING",
    @Json(name = "sdp_offer") val sdpOffer: String? = null,
    @Json(name = "sdp_answer") val sdpAnswer: String? = null,
    @Json(name = "caller_ice") val callerIce: String? = null,
    @Json(name = "receiver_ice") val receiverIce: String? = null
)
