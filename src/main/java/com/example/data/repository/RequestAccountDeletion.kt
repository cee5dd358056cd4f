/*
 * Requests deletion of a user's account from the remote API on the IO dispatcher, mapping the
 * reply and any exception to a Result.
 */
package com.example.data.repository

import com.example.data.remote.PhpAccountDeletionRequest
import com.example.data.remote.PhpApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.requestAccountDeletion(userId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = PhpApiClient.service.requestAccountDeletion(PhpAccountDeletionRequest(userId))
        val body = response.body()
        if (response.isSuccessful && body?.success == true) {
            Result.success(Unit)
        } else {
            // The server's message is used when present; the fixed text applies only when the body
            // or its message is null.
            Result.failure(Exception(body?.message ?: "Nao foi possivel solicitar exclusao"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
