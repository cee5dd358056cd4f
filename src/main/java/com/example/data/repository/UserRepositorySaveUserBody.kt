/*
 * Registers a user profile with the remote PHP service. On success, it stores the returned user
 * locally, records it as the active session user and syncs its FCM token.
 */
package com.example.data.repository

import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpUserDto

suspend fun UserRepository.saveUserBody(user: UserEntity): Result<UserEntity> = try {
    val response = PhpApiClient.service.registerProfile(
        PhpUserDto(
            user.id,
            user.username,
            user.name,
            user.email,
            user.avatarUrl,
            user.bio,
            user.birthDate,
            user.fcmToken.ifBlank { null }
        )
    )
    val body = response.body()
    // A failed HTTP status, a missing body or success=false all fail. The server's message is used
    // whenever a body exists.
    if (!response.isSuccessful || body == null || !body.success) {
        return Result.failure(Exception(body?.message ?: "Nao foi possivel cadastrar usuario"))
    }
    // If the server returns no data, the input user is the one saved.
    val savedUser = body.data?.let { dtoToEntity(it) } ?: user
    userDao.insertOrUpdateUser(savedUser)
    sessionPrefs.edit().putString("active_user_id", savedUser.id).apply()
    syncFcmToken(savedUser.id)
    Result.success(savedUser)
} catch (e: Exception) {
    Result.failure(e)
}
