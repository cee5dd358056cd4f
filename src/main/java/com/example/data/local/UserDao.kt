package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    @Query("SELECT * FROM users ORDER BY name")
    fun getAllUsers(): Flow<List<UserEntity>>

    @Query("SELECT * FROM users WHERE isFollowing = 1 ORDER BY name")
    fun getFollowingUsers(): Flow<List<UserEntity>>

    @Query("SELECT * FROM users WHERE isBlocked = 1 ORDER BY name")
    fun getBlockedUsers(): Flow<List<UserEntity>>

    /** Everyone cached but the blocked. */
    @Query("SELECT * FROM users WHERE isBlocked = 0 ORDER BY name")
    fun getSuggestedUsers(): Flow<List<UserEntity>>

    @Query("SELECT * FROM users WHERE name LIKE '%' || :query || '%' OR username LIKE '%' || :query || '%' ORDER BY name")
    fun searchUsers(query: String): Flow<List<UserEntity>>

    /** The locally seeded sample users have ids like usr_1. */
    @Query("DELETE FROM users WHERE id LIKE 'usr\\_%' ESCAPE '\\'")
    suspend fun deleteFakeUsers()

    @Query("SELECT * FROM users WHERE id = :id")
    suspend fun getUserById(id: String): UserEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateUser(user: UserEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateUsers(users: List<UserEntity>)

    @Query("UPDATE users SET isFollowing = :isFollowing WHERE id = :userId")
    suspend fun updateFollowStatus(userId: String, isFollowing: Boolean)

    @Query("UPDATE users SET isBlocked = :isBlocked WHERE id = :userId")
    suspend fun updateBlockStatus(userId: String, isBlocked: Boolean)

    /** delta is +1 or -1; a count never goes below 0. */
    @Query("UPDATE users SET followersCount = MAX(0, followersCount + :delta) WHERE id = :userId")
    suspend fun updateFollowersCount(userId: String, delta: Int)

    @Query("UPDATE users SET followingCount = MAX(0, followingCount + :delta) WHERE id = :userId")
    suspend fun updateFollowingCount(userId: String, delta: Int)
}
