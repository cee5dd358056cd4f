/*
 * Carries the profile fields for an update; avatarUrl is the only optional field and defaults to
 * null when omitted.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class PhpUpdateProfileRequest(
  @Json(name = "user_id") public val userId: String,
  @Json(name = "username") public val username: String,
  @Json(name = "name") public val name: String,
  @Json(name = "bio") public val bio: String,
  @Json(name = "avatar_url") public val avatarUrl: String? = null,
)
