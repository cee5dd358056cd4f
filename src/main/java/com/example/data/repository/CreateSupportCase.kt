/*
 * Sends a support case to the remote API on the IO dispatcher and reports the outcome as a Result,
 * with thrown exceptions returned as failures instead of propagating.
 */
package com.example.data.repository

import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpSupportCaseRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.createSupportCase(
    userId: String?,
    contact: String,
    caseType: String,
    details: String
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        // A null or blank user id is sent as null, so an empty id never reaches the request.
        val normalizedUserId = userId?.takeIf { it.isNotBlank() }
        val response = PhpApiClient.service.createSupportCase(
            PhpSupportCaseRequest(normalizedUserId, contact.trim(), caseType, details.trim())
        )
        val body = response.body()
        if (response.isSuccessful && body?.success == true) {
            Result.success(Unit)
        } else {
            Result.failure(Exception(body?.message ?: "Não foi possível enviar ao suporte"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
