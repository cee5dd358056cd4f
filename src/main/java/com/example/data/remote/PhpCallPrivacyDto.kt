/*
 * Holds a user's call privacy setting read from JSON. The mode defaults to EVERYONE and the
 * allowed ID list defaults to empty.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpCallPrivacyDto(
    @Json(name = "user_id") val userId: String,
    @Json(name = "mode") val mode: String = "EVERYONE",
    @Json(name = "allowed_user_ids") val allowedUserIds: List<String> = emptyList()
)
