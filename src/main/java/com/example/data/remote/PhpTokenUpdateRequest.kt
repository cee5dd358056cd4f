/*
 * Holds a user id and an FCM token, serialised under the keys user_id and fcm_token.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class PhpTokenUpdateRequest(
  @Json(name = "user_id") public val userId: String,
  @Json(name = "fcm_token") public val fcmToken: String,
)
