package com.example.data.repository

import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpBlockRequest
import com.google.firebase.auth.FirebaseAuth

suspend fun UserRepository.toggleBlockBody(
    currentBlockState: Boolean,
    userId: String,
    currentUserId: String?
): Any {
    // The local state flips before the remote call and stays flipped even if that call fails.
    val newState = !currentBlockState
    userDao.updateBlockStatus(userId, newState)
    // Blocking also clears the follow flag, and unblocking does not restore it.
    if (newState) {
        userDao.updateFollowStatus(userId, false)
    }

    return try {
        val resolvedCurrentUserId = currentUserId
            ?: FirebaseAuth.getInstance().currentUser?.uid
            ?: "current_user"
        val request = PhpBlockRequest(
            resolvedCurrentUserId,
            userId
        )
        if (newState) {
            PhpApiClient.service.blockUser(request)
        } else {
            PhpApiClient.service.unblockUser(request)
        }
    } catch (e: Exception) {
        // ignore remote failure
        Unit
    }
}
