package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CallHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCallLog(call: CallHistoryEntity)

    @Query("SELECT * FROM call_history ORDER BY timestamp DESC")
    fun getAllCallHistory(): Flow<List<CallHistoryEntity>>

    @Query("DELETE FROM call_history WHERE id = :callId")
    suspend fun deleteCallLog(callId: Long)

    @Query("DELETE FROM call_history WHERE id = :callId OR remoteCallId = :remoteCallId")
    suspend fun deleteCallLogByLocalOrRemoteId(callId: Long, remoteCallId: String?)

    @Query("DELETE FROM call_history")
    suspend fun clearCallHistory()
}
