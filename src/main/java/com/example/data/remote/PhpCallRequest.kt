/*
 * Defines a call request of three required string fields, each mapped to a snake_case JSON key by
 * @Json.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpCallRequest(
    @Json(name = "caller_id") val callerId: String,
    @Json(name = "receiver_id") val receiverId: String,
    @Json(name = "call_type") val callType: String
)
