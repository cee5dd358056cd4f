package com.example.data.repository

import android.util.Log
import com.example.data.local.UserDao
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpTokenUpdateRequest
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FcmTokenRepository(private val userDao: UserDao) {

    companion object {
        private const val TAG = "FcmTokenRepository"
    }

    /**
     * Gera/Recupera o token FCM no Firebase usando chamada direta garantida e envia para o servidor PHP.
     * Força o backend a sempre receber um token to Firebase valido.
     */
    suspend fun syncTokenOnAuth(userId: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            if (userId.isBlank()) {
                return@withContext Result.failure(IllegalArgumentException("User ID must not be blank"))
            }

            // 1. Obter o token direto do Firebase com await de seguranca (até 4 segundos)
            var firebaseToken: String? = null
            try {
                val tokenTask = FirebaseMessaging.getInstance().token
                // This blocks the thread for up to 4 seconds, which is acceptable because the
                // whole method runs on Dispatchers.IO. A timeout or task failure is only logged,
                // and the cached token is tried next.
                firebaseToken = Tasks.await(tokenTask, 4, TimeUnit.SECONDS)
            } catch (e: Exception) {
                Log.w(TAG, "FirebaseMessaging await token timed out or failed: ${e.message}")
            }

            // 2. Fallback inteligente: caso o Firebase SDK demore a retornar o await, 
            // reutilizamos o token real salvo no banco local de dados SQLite
            if (firebaseToken.isNullOrBlank()) {
                val cachedToken = userDao.getUserById(userId)?.fcmToken
                if (!cachedToken.isNullOrBlank()) {
                    firebaseToken = cachedToken
                }
            }

            // 3. Restrição estrita para noticações reais: bloqueia token simulado
            val isFakeToken = firebaseToken.isNullOrBlank() || firebaseToken.startsWith("fcm_token_")
            if (isFakeToken) {
                return@withContext Result.failure(IllegalStateException("Firebase nao retornou token FCM real"))
            }
            val realToken = firebaseToken!!

            // 4. Salvar / Atualizar localmente no banco Room local
            val userEntity = userDao.getUserById(userId)
            // With no local user row, the local save is skipped but the server is still updated.
            if (userEntity != null) {
                userDao.insertOrUpdateUser(userEntity.copy(fcmToken = realToken))
            }

            // 5. Registrar o Token real no Servidor MySQL
            Log.d(TAG, "Saving FCM token to server for user ($userId): $realToken")
            val request = PhpTokenUpdateRequest(userId = userId, fcmToken = realToken)
            val response = PhpApiClient.service.updateFcmToken(request)

            // Success needs both an HTTP 2xx status and a body whose success flag is true. A 2xx
            // with success false or no body counts as failure.
            if (response.isSuccessful && response.body()?.success == true) {
                Log.d(TAG, "FCM Token saved successfully to server: ${response.body()?.message}")
                Result.success("Token FCM ($realToken) registrado com sucesso no servidor MySQL!")
            } else {
                // The server's own message is preferred. The HTTP status code is the fallback.
                val errorMsg = response.body()?.message ?: "HTTP ${response.code()}"
                Log.w(TAG, "Server responded with error when saving token: $errorMsg")
                Result.failure(Exception("Erro no servidor MySQL: $errorMsg"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save FCM token on auth: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Executa quando o FCM regenera/atualiza o token automaticamente.
     */
    suspend fun onTokenRefreshed(newToken: String, userId: String? = null): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // An explicit userId takes precedence over the signed-in Firebase user.
            val effectiveUserId = userId ?: FirebaseAuth.getInstance().currentUser?.uid
            // With no user from either source, nothing is saved locally or remotely, and the
            // result is success.
            if (effectiveUserId.isNullOrBlank()) {
                Log.w(TAG, "Token refreshed but no active user logged in yet. Token cached in memory/log.")
                return@withContext Result.success(Unit)
            }

            // Atualiza o banco local
            val userEntity = userDao.getUserById(effectiveUserId)
            if (userEntity != null) {
                userDao.insertOrUpdateUser(userEntity.copy(fcmToken = newToken))
            }

            // Salva o novo token remotamente no Servidor PHP
            Log.d(TAG, "Sending refreshed FCM token to server for user $effectiveUserId: $newToken")
            val request = PhpTokenUpdateRequest(userId = effectiveUserId, fcmToken = newToken)
            val response = PhpApiClient.service.updateFcmToken(request)

            // A rejected server response is only logged. The result is still success.
            if (response.isSuccessful) {
                Log.d(TAG, "Refreshed token successfully saved to server")
            } else {
                Log.w(TAG, "Failed to save refreshed token to server: ${response.code()}")
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating refreshed token: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Recupera o token FCM atual armazenado no cache local Room para o usuário.
     */
    suspend fun getStoredToken(userId: String): String? = withContext(Dispatchers.IO) {
        userDao.getUserById(userId)?.fcmToken
    }

    /**
     * Limpa o token FCM do usuário no banco local e no servidor ao desconectar.
     */
    suspend fun clearTokenOnLogout(userId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // A blank id is treated as nothing to clear.
            if (userId.isBlank()) return@withContext Result.success(Unit)
            
            // Limpar do banco de dados local Room
            val userEntity = userDao.getUserById(userId)
            if (userEntity != null) {
                // Cleared to an empty string, not null, so getStoredToken then returns "".
                userDao.insertOrUpdateUser(userEntity.copy(fcmToken = ""))
            }
            
            // Limpar remoto no servidor PHP
            val request = PhpTokenUpdateRequest(userId = userId, fcmToken = "")
            // The response is not checked. Only a thrown exception yields failure.
            PhpApiClient.service.updateFcmToken(request)
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing FCM token on logout: ${e.message}", e)
            Result.failure(e)
        }
    }
}
