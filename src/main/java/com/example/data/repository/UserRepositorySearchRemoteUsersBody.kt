/*
 * Searches users on the remote service, drops the current user from the results and merges the
 * rest into local storage. Exceptions are only logged.
 */
package com.example.data.repository

import android.util.Log
import com.example.data.remote.PhpApiClient
import com.google.firebase.auth.FirebaseAuth

suspend fun UserRepository.searchRemoteUsersBody(currentUserId: String?, query: String): Any = try {
    // With no id given and no one signed in, an empty id is sent, so only entries with an empty id
    // are filtered out.
    val resolvedCurrentUserId = currentUserId
        ?: FirebaseAuth.getInstance().currentUser?.uid
        ?: ""

    val response = PhpApiClient.service.searchUsers(resolvedCurrentUserId, query)
    // Failed or unsuccessful responses end quietly and leave local data unchanged.
    if (!response.isSuccessful) return Unit

    val body = response.body()
    if (body == null || !body.success) return Unit

    val remoteUsers = (body.data ?: emptyList())
        .filter { it.id != resolvedCurrentUserId }
        .map { dtoToEntity(it) }

    saveRemoteUsersMergingLocalState(remoteUsers)
    Unit
} catch (e: Exception) {
    Log.e("UserRepository", "Erro ao pesquisar usuários no PHP: ${e.message}")
}
