package com.example.data.repository

import android.util.Log

import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpFollowRequest
import com.example.ui.home.checkedData
import com.google.firebase.auth.FirebaseAuth

/**
 * Bloco de Follow / Unfollow do [UserRepository.toggleFollow]:
 * 1. No-op se o usuário tentar seguir a si mesmo
 * 2. Optimistic local DB update (isFollowing + counters)
 * 3. PHP API call (followUser / unfollowUser) para sincronizar com o servidor
 */
internal class ToggleFollowBody(
    private val currentUserId: String?,
    private val userId: String,
    private val currentFollowState: Boolean,
    private val repository: UserRepository
) {
    suspend operator fun invoke(): Result<Unit> {
        // A blank currentUserId is kept as is; with no id and nobody signed in nothing changes.
        val resolvedCurrentUserId = currentUserId ?: FirebaseAuth.getInstance().currentUser?.uid
            ?: return Result.failure(Exception("Nenhum usuário logado"))
        
        // Prevent self-follow
        if (userId == resolvedCurrentUserId) {
            Log.w("UserRepository", "Usuário tentou seguir a si mesmo: $resolvedCurrentUserId")
            return Result.success(Unit)
        }

        // The new state inverts the caller's one, so following adds 1 to the counters and
        // unfollowing subtracts 1.
        val newState = !currentFollowState

        // 1. Optimistic local DB update
        repository.userDao.updateFollowStatus(userId, newState)
        repository.userDao.updateFollowersCount(userId, if (newState) 1 else -1)
        // A blank id gets through the fallback chain, so its following counter is not touched.
        if (resolvedCurrentUserId.isNotBlank()) {
            repository.userDao.updateFollowingCount(resolvedCurrentUserId, if (newState) 1 else -1)
        }

        // 2. PHP API sync
        return try {
            val req = PhpFollowRequest(
                resolvedCurrentUserId,
                userId,
                resolvedCurrentUserId,
                userId
            )
            val response = if (newState) {
                PhpApiClient.service.followUser(req)
            } else {
                PhpApiClient.service.unfollowUser(req)
            }
            response.checkedData("Erro HTTP ${response.code()}")
            Result.success(Unit)
        } catch (e: Exception) {
            // The local update made above is reverted, and the caller gets the failure.
            Log.e("UserRepository", "Erro no toggleFollow PHP: ${e.message}")
            repository.userDao.updateFollowStatus(userId, currentFollowState)
            repository.userDao.updateFollowersCount(userId, if (newState) -1 else 1)
            if (resolvedCurrentUserId.isNotBlank()) {
                repository.userDao.updateFollowingCount(resolvedCurrentUserId, if (newState) -1 else 1)
            }
            Result.failure(e)
        }
    }
}
