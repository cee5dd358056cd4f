/*
 * Request body for a presence update that Moshi writes under snake_case keys; only userId must be
 * given, and the other four properties fall back to their defaults.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpPresenceUpdateRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "peer_id") val peerId: String? = null,
    @Json(name = "activity") val activity: String = "IDLE",
    @Json(name = "online_enabled") val onlineEnabled: Boolean = true,
    @Json(name = "last_seen_enabled") val lastSeenEnabled: Boolean = true,
)
