/*
 * Holds one page of a conversation's messages and whether more exist before it. Absent keys give
 * an empty list and false.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpMessagesPageDto(
    @Json(name = "conversation_id")
    val conversationId: Long,
    @Json(name = "messages")
    val messages: List<PhpMessageDto> = emptyList(),
    @Json(name = "has_more_before")
    val hasMoreBefore: Boolean = false
)
