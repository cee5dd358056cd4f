package com.example.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The cached copy of a chat message (the table of MIGRATION_2_3): the API's message fields plus the
 * conversation it belongs to and where its media was saved on this device.
 */
@Entity(
    tableName = "messages",
    indices = [Index(value = ["conversationKey", "id"]), Index(value = ["senderId", "receiverId"])]
)
data class MessageEntity(
    @PrimaryKey val id: Long,
    val conversationId: Long,
    val conversationKey: String,
    val clientMessageId: String?,
    val senderId: String,
    val receiverId: String,
    val messageType: String,
    val encryptedPayload: String?,
    val mediaUrl: String?,
    val mediaMime: String?,
    val mediaSize: Long?,
    val encryptionVersion: String?,
    val nonce: String?,
    val status: String?,
    val replyToMessageId: Long?,
    val createdAt: String?,
    val deliveredAt: String?,
    val readAt: String?,
    val mediaDownloadedAt: String?,
    val localMediaPath: String?
)
