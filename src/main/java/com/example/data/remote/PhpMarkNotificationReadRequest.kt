/*
 * Request body carrying a user id and notification id under snake_case JSON keys.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpMarkNotificationReadRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "notification_id") val notificationId: Long
)
