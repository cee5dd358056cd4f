/*
 * Describes the user JSON the API returns and converts it into the local UserEntity row, replacing
 * every nullable field with a concrete value.
 */
package com.example.data.remote

import com.example.data.local.UserEntity
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * These defaults apply only when a key is absent. An explicit JSON null still yields null, which
 * toUserEntity then replaces.
 */
@JsonClass(generateAdapter = true)
data class PhpUserDto(
    @Json(name = "id") val id: String,
    @Json(name = "username") val username: String,
    @Json(name = "name") val name: String,
    @Json(name = "email") val email: String,
    @Json(name = "avatar_url") val avatarUrl: String? = "",
    @Json(name = "bio") val bio: String? = "",
    @Json(name = "birth_date") val birthDate: String? = "",
    @Json(name = "fcm_token") val fcmToken: String? = null,
    @Json(name = "is_following") val isFollowing: Boolean? = false,
    @Json(name = "is_blocked") val isBlocked: Boolean? = false,
    @Json(name = "is_private") val isPrivate: Boolean? = false,
    @Json(name = "followers_count") val followersCount: Int? = 0,
    @Json(name = "following_count") val followingCount: Int? = 0
)

/**
 * The cached row for a user the API sent; a missing avatar gets the default picture.
 */
fun PhpUserDto.toUserEntity(): UserEntity {
    /**
     * Only a null avatar_url gets the fixed image URL. An absent key takes the empty default and
     * stays empty. fcmToken, which is null by default, becomes an empty string.
     */
    return UserEntity(
        id = id,
        username = username,
        name = name,
        email = email,
        avatarUrl = avatarUrl ?: "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=400",
        birthDate = birthDate ?: "",
        bio = bio ?: "",
        isFollowing = isFollowing ?: false,
        isBlocked = isBlocked ?: false,
        isPrivate = isPrivate ?: false,
        followersCount = followersCount ?: 0,
        followingCount = followingCount ?: 0,
        fcmToken = fcmToken ?: ""
    )
}
