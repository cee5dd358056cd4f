/*
 * Keeps the user's call history in the local database and mirrors deletions to a PHP web service.
 * The callLogs Flow streams local rows, and every write runs on the IO dispatcher. Deletes change
 * the local table first; the server request follows only when the needed ids are present, and its
 * failures are discarded. fetchRemoteCallHistory returns server records as entities seen from the
 * current user's side, with stable negative ids and parsed timestamps, but does not save them.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.local.AppDatabase
import com.example.data.local.CallHistoryEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpCallHistoryDto
import com.example.data.remote.PhpDeleteCallHistoryRequest
import com.example.data.remote.PhpUserIdRequest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class CallRepository(context: Context) {
    private val db = AppDatabase.getInstance(context)
    private val callHistoryDao = db.callHistoryDao()

    /**
     * Stream of all local rows, so the UI refreshes after each insert or delete below with no
     * manual reload.
     */
    val callLogs: Flow<List<CallHistoryEntity>> = callHistoryDao.getAllCallHistory()

    suspend fun logCall(call: CallHistoryEntity) {
        withContext(Dispatchers.IO) {
            callHistoryDao.insertCallLog(call)
        }
    }

    /**
     * Local rows are wiped first, so a blank userId or a failed server request still leaves the
     * device empty.
     */
    suspend fun clearHistory(userId: String = "") {
        withContext(Dispatchers.IO) {
            callHistoryDao.clearCallHistory()
            if (userId.isBlank()) return@withContext
            runCatching {
                PhpApiClient.service.clearCallHistory(PhpUserIdRequest(userId))
            }
        }
    }

    suspend fun deleteHistoryItem(call: CallHistoryEntity, userId: String = "") {
        withContext(Dispatchers.IO) {
            val remoteCallId = call.remoteCallId.orEmpty()
            // Passes null for a blank remote id, so only rows matching the local id or a real
            // remote id are deleted.
            callHistoryDao.deleteCallLogByLocalOrRemoteId(call.id, remoteCallId.takeIf { it.isNotBlank() })
            if (userId.isBlank() || remoteCallId.isBlank()) return@withContext
            runCatching {
                PhpApiClient.service.deleteCallHistory(PhpDeleteCallHistoryRequest(userId, remoteCallId))
            }
        }
    }

    suspend fun seedSampleCallsIfEmpty() {
        // Intentionally empty; server records are loaded by fetchRemoteCallHistory().
    }

    suspend fun fetchRemoteCallHistory(currentUserId: String): List<CallHistoryEntity> {
        if (currentUserId.isBlank()) return emptyList()
        return withContext(Dispatchers.IO) {
            val response = PhpApiClient.service.getCallHistory(currentUserId)
            // Any HTTP failure or success flag that is not true gives an empty list; an exception
            // thrown by the call itself reaches the caller.
            if (!response.isSuccessful || response.body()?.success != true) return@withContext emptyList()
            response.body()?.data.orEmpty().map { dto -> dto.toCallHistoryEntity(currentUserId) }
        }
    }

    private fun PhpCallHistoryDto.toCallHistoryEntity(currentUserId: String): CallHistoryEntity {
        // Roles are swapped so the stored caller fields always hold the other party. If the
        // current user placed a call that ended, status becomes OUTGOING; for the receiver it
        // becomes ACCEPTED. Ringing states become MISSED.
        val isOutgoingForCurrentUser = callerId == currentUserId
        val otherUserId = if (isOutgoingForCurrentUser) receiverId else callerId
        val otherName = if (isOutgoingForCurrentUser) receiverName else callerName
        val otherUsername = if (isOutgoingForCurrentUser) receiverUsername else callerUsername
        val otherAvatar = if (isOutgoingForCurrentUser) receiverAvatar else callerAvatar
        val normalizedStatus = when (status) {
            "ACCEPTED", "ENDED" -> if (isOutgoingForCurrentUser) "OUTGOING" else "ACCEPTED"
            "RINGING_DEVICE", "RINGING" -> "MISSED"
            else -> status
        }

        return CallHistoryEntity(
            id = remoteHistoryId(callId),
            remoteCallId = callId,
            callerId = otherUserId,
            callerName = otherName?.takeIf { it.isNotBlank() } ?: "Usuario",
            callerUsername = otherUsername.orEmpty(),
            callerAvatar = otherAvatar.orEmpty(),
            callType = callType,
            timestamp = parseServerDate(createdAt),
            durationSeconds = durationSeconds ?: 0,
            status = normalizedStatus
        )
    }

    private fun remoteHistoryId(callId: String): Long {
        // The hash is masked to 31 bits and shifted below zero. A hash of -5 becomes 2147483643,
        // giving an id of -2147483644; results always fall between -2147483648 and -1.
        val stable = callId.hashCode().toLong() and 0x7FFFFFFFL
        return -(stable + 1L)
    }

    private fun parseServerDate(value: String?): Long {
        // Missing, blank or unparseable dates fall back to the current time instead of failing the
        // whole mapping.
        if (value.isNullOrBlank()) return System.currentTimeMillis()
        val formats = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss")
        // Patterns are tried in order and the first that parses wins, so the 'Z' pattern comes before
        // the shorter one that would read its prefix. Only the 'Z' pattern is read as UTC; the rest
        // use America/Sao_Paulo.
        for (pattern in formats) {
            try {
                val formatter = SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = if (pattern.contains("'Z'")) TimeZone.getTimeZone("UTC") else primegranTimeZone()
                }
                // A null result from parse also falls back to now.
                return formatter.parse(value)?.time ?: System.currentTimeMillis()
            } catch (_: Throwable) {
            }
        }
        return System.currentTimeMillis()
    }

    private fun primegranTimeZone(): TimeZone = TimeZone.getTimeZone("America/Sao_Paulo")
}
