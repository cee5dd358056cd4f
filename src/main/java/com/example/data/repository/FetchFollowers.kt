/*
 * Loads a user's followers from the remote API, saves them through
 * saveRemoteUsersMergingLocalState and returns them; a failed reply or exception returns an empty
 * list.
 */
package com.example.data.repository

import android.util.Log
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.fetchFollowers(userId: String): List<UserEntity> = withContext(Dispatchers.IO) {
    // A blank id returns empty without making any request.
    if (userId.isBlank()) return@withContext emptyList()

    try {
        val response = PhpApiClient.service.getFollowers(userId)
        val body = response.body()
        if (!response.isSuccessful || body?.success != true) return@withContext emptyList()
        val remoteUsers = body.data.orEmpty()
            .filter { it.id != userId }
            .map { dtoToEntity(it) }
        saveRemoteUsersMergingLocalState(remoteUsers)
        remoteUsers
    } catch (e: Exception) {
        Log.e("UserRepository", "Erro ao buscar seguidores: ${e.message}", e)
        emptyList()
    }
}
