/*
 * Holds one pending call as carried in JSON; call_id, caller_id and caller_name are required, and
 * any absent key takes the default value written beside it.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpPendingCallDto(
    @Json(name = "call_id") val callId: String,
    @Json(name = "caller_id") val callerId: String,
    @Json(name = "caller_name") val callerName: String,
    @Json(name = "caller_avatar") val callerAvatar: String? = "",
    @Json(name = "caller_username") val callerUsername: String? = "",
    @Json(name = "call_type") val callType: String = "VIDEO",
    @Json(name = "status") val status: String = "RINGING"
)
