/*
 * Room row for one call in call_history, holding caller details, type and status; Room assigns the
 * id, and timestamp defaults to creation time in milliseconds.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "call_history")
data class CallHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val remoteCallId: String? = null,
    val callerId: String,
    val callerName: String,
    val callerUsername: String,
    val callerAvatar: String,
    val callType: String,
    val timestamp: Long = System.currentTimeMillis(),
    val durationSeconds: Int = 0,
    val status: String
)
