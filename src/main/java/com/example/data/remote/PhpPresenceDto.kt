/*
 * Describes one user's presence and visibility flags as carried in JSON; only user_id is required,
 * and any absent key takes its default.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpPresenceDto(
    @Json(name = "user_id") val userId: String,
    @Json(name = "activity") val activity: String = "IDLE",
    @Json(name = "is_online") val isOnline: Boolean = false,
    @Json(name = "last_seen") val lastSeen: String? = null,
    @Json(name = "show_online") val showOnline: Boolean = true,
    @Json(name = "show_last_seen") val showLastSeen: Boolean = true
)
