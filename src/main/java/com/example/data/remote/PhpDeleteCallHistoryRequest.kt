/*
 * Request body holding a string user id and a string call id, sent as the JSON keys user_id and
 * call_id.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpDeleteCallHistoryRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "call_id") val callId: String
)
