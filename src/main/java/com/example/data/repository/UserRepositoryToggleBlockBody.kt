/*
 * Blocks or unblocks another user. The local block flag is updated, and following is cleared when
 * blocking, before the matching remote call; any exception restores the earlier local state.
 */
package com.example.data.repository

import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpBlockRequest
import com.example.ui.home.checkedData
import com.google.firebase.auth.FirebaseAuth

suspend fun UserRepository.toggleBlockBody(
    currentBlockState: Boolean,
    userId: String,
    currentUserId: String?
): Result<Unit> {
    // The local state flips before the remote call and flips back if that call fails.
    val newState = !currentBlockState
    // This is read before any update so following can be restored later; it is null when the user
    // is not stored locally.
    val wasFollowing = userDao.getUserById(userId)?.isFollowing
    userDao.updateBlockStatus(userId, newState)
    if (newState) {
        userDao.updateFollowStatus(userId, false)
    }

    return try {
        // Throwing here lands in the catch, so the local changes are undone when nobody is signed
        // in.
        val resolvedCurrentUserId = currentUserId
            ?: FirebaseAuth.getInstance().currentUser?.uid
            ?: throw Exception("Nenhum usuário logado")
        val request = PhpBlockRequest(
            resolvedCurrentUserId,
            userId
        )
        val response = if (newState) {
            PhpApiClient.service.blockUser(request)
        } else {
            PhpApiClient.service.unblockUser(request)
        }
        // Any exception raised here also triggers the rollback below.
        response.checkedData("Erro HTTP ${response.code()}")
        Result.success(Unit)
    } catch (e: Exception) {
        userDao.updateBlockStatus(userId, currentBlockState)
        // Following was cleared only when blocking, so it is restored only then. For example, a
        // failed block of a followed user ends with blocked=false and following=true.
        if (newState && wasFollowing != null) userDao.updateFollowStatus(userId, wasFollowing)
        Result.failure(e)
    }
}
