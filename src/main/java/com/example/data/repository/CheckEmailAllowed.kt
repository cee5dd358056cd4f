/*
 * Asks the remote API whether an e-mail is allowed, on the IO dispatcher, and maps the reply or
 * any thrown exception to a Result.
 */
package com.example.data.repository

import com.example.data.remote.PhpApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.checkEmailAllowed(email: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val response = PhpApiClient.service.checkAuthEmail(email.trim())
        val body = response.body()
        // A missing data or blocked value counts as allowed, so only an explicit blocked true
        // makes the check fail.
        if (response.isSuccessful && body?.success == true && body.data?.blocked != true) {
            Result.success(Unit)
        } else {
            Result.failure(Exception(body?.message ?: "E-mail bloqueado. Fale com o suporte."))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
