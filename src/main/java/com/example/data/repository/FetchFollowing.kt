/*
 * Loads the accounts a user follows from the remote API, marks each as followed, saves them
 * through saveRemoteUsersMergingLocalState and returns them; errors are logged and return an empty
 * list.
 */
package com.example.data.repository

import android.util.Log
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.fetchFollowing(userId: String): List<UserEntity> = withContext(Dispatchers.IO) {
    if (userId.isBlank()) return@withContext emptyList()

    try {
        val response = PhpApiClient.service.getFollowing(userId)
        val body = response.body()
        if (!response.isSuccessful || body?.success != true) return@withContext emptyList()
        val remoteUsers = body.data.orEmpty()
            .filter { it.id != userId }
            .map { dtoToEntity(it).copy(isFollowing = true) }
        saveRemoteUsersMergingLocalState(remoteUsers)
        remoteUsers
    } catch (e: Exception) {
        Log.e("UserRepository", "Erro ao buscar seguindo: ${e.message}", e)
        emptyList()
    }
}
