/*
 * Room access to messages grouped by conversationKey; reads come newest-first by id, with
 * getLatest giving the first page and getBefore each older one.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages WHERE conversationKey = :conversationKey ORDER BY id DESC LIMIT :limit")
    suspend fun getLatest(conversationKey: String, limit: Int): List<MessageEntity>

    /**
     * The bound is strict: after a page ending at id 51, passing 51 returns ids 50 and below.
     */
    @Query("SELECT * FROM messages WHERE conversationKey = :conversationKey AND id < :beforeId ORDER BY id DESC LIMIT :limit")
    suspend fun getBefore(conversationKey: String, beforeId: Long, limit: Int): List<MessageEntity>

    /**
     * A key clash replaces the whole stored row, so localMediaPath takes the incoming entity's
     * value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(messages: List<MessageEntity>)

    @Query("UPDATE messages SET localMediaPath = :path WHERE id = :messageId")
    suspend fun updateLocalMediaPath(messageId: Long, path: String?)

    /**
     * Yields null both for a null path and for an unknown id.
     */
    @Query("SELECT localMediaPath FROM messages WHERE id = :messageId")
    suspend fun getLocalMediaPath(messageId: Long): String?

    @Query("DELETE FROM messages WHERE id = :messageId")
    suspend fun delete(messageId: Long)

    /**
     * Only 'TEXT' rows are removed. Other types stay.
     */
    @Query("DELETE FROM messages WHERE conversationKey = :conversationKey AND messageType = 'TEXT'")
    suspend fun deleteTextMessages(conversationKey: String)

    @Query("DELETE FROM messages WHERE conversationKey = :conversationKey")
    suspend fun deleteConversation(conversationKey: String)
}
