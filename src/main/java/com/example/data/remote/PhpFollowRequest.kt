/*
 * Follow request body in which follower_id and following_id default to the user_id and
 * target_user_id values.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpFollowRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "target_user_id") val targetUserId: String,
    @Json(name = "follower_id") val followerId: String = userId,
    @Json(name = "following_id") val followingId: String = targetUserId
)
