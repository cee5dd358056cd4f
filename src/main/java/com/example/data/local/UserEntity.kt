/*
 * Room entity for the users table, with one row per user keyed by the string id, holding profile
 * fields, follow and block flags, counts and a token.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey val id: String,
    val username: String,
    val name: String,
    val email: String,
    val avatarUrl: String = "",
    val birthDate: String = "",
    val bio: String = "Usuário Exemplo",
    val isFollowing: Boolean = false,
    val isBlocked: Boolean = false,
    val isPrivate: Boolean = false,
    val followersCount: Int = 0,
    val followingCount: Int = 0,
    val isOnline: Boolean = true,
    val fcmToken: String = ""
)
