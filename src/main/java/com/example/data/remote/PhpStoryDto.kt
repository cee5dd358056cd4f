/*
 * Describes one story record as it is decoded from JSON by Moshi, pairing each snake_case key with
 * a Kotlin property. A key missing from the JSON takes the constructor default, while an explicit
 * JSON null on a nullable property gives null, not that default. Only id and author_id have no
 * default, so decoding fails when either is missing.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi's code generation builds an adapter for this class at compile time, so no reflection is
 * needed. A JSON null for a non-null property such as story_type, a count or viewed_by_me makes
 * decoding fail. Each mentions element is read with the adapter for PhpStoryMentionDto.
 */
@JsonClass(generateAdapter = true)
data class PhpStoryDto(
    @Json(name = "id") val id: Long,
    @Json(name = "author_id") val authorId: String,
    @Json(name = "author_name") val authorName: String? = "",
    @Json(name = "author_username") val authorUsername: String? = "",
    @Json(name = "author_avatar") val authorAvatar: String? = "",
    @Json(name = "original_author_id") val originalAuthorId: String? = null,
    @Json(name = "original_author_name") val originalAuthorName: String? = "",
    @Json(name = "original_author_username") val originalAuthorUsername: String? = "",
    @Json(name = "original_author_avatar") val originalAuthorAvatar: String? = "",
    @Json(name = "story_type") val storyType: String = "TEXT",
    @Json(name = "text_content") val textContent: String? = "",
    @Json(name = "media_url") val mediaUrl: String? = "",
    @Json(name = "media_mime") val mediaMime: String? = "",
    @Json(name = "cover_url") val coverUrl: String? = "",
    @Json(name = "cover_mime") val coverMime: String? = "",
    @Json(name = "overlay_text") val overlayText: String? = "",
    @Json(name = "overlay_x") val overlayX: Float? = 0.5f,
    @Json(name = "overlay_y") val overlayY: Float? = 0.5f,
    @Json(name = "overlay_color") val overlayColor: String? = "#FFFFFF",
    @Json(name = "editor_crop_mode") val editorCropMode: String? = "",
    @Json(name = "link_url") val linkUrl: String? = "",
    @Json(name = "repost_of_story_id") val repostOfStoryId: Long? = null,
    @Json(name = "expires_at") val expiresAt: String? = "",
    @Json(name = "created_at") val createdAt: String? = "",
    @Json(name = "likes_count") val likesCount: Int = 0,
    @Json(name = "reactions_count") val reactionsCount: Int = 0,
    @Json(name = "replies_count") val repliesCount: Int = 0,
    @Json(name = "reposts_count") val repostsCount: Int = 0,
    @Json(name = "views_count") val viewsCount: Int = 0,
    @Json(name = "viewed_by_me") val viewedByMe: Boolean = false,
    @Json(name = "viewer_reaction") val viewerReaction: String? = null,
    @Json(name = "mentions") val mentions: List<PhpStoryMentionDto> = emptyList()
)
