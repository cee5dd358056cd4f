/*
 * Mediates between the local user table, a PHP HTTP API and a private SharedPreferences session
 * store for the app's user profiles. Reads are exposed as DAO flows, while remote operations run
 * on Dispatchers.IO, require both an HTTP success and a true success flag with data in the body,
 * and then write the results into the DAO so those flows pick them up. The active user is tracked
 * only as an id in the session preferences, written by setActiveUser, updateProfile, uploadAvatar
 * and the remote fallback of getActiveUser, and removed by clearActiveUser. Several operations
 * delegate to package-level functions imported under aliases, and FcmTokenRepository is built on
 * the same DAO.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.data.local.AppDatabase
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpUpdateProfileRequest
import com.example.data.remote.PhpUserDto
import com.example.data.remote.toUserEntity
import com.google.firebase.auth.FirebaseAuth
import com.example.data.repository.checkEmailAllowed as checkAuthEmailAllowed
import com.example.data.repository.createSupportCase as createSupportCaseOnServer
import com.example.data.repository.fetchFollowers as fetchFollowersCaching
import com.example.data.repository.fetchFollowing as fetchFollowingCaching
import com.example.data.repository.requestAccountDeletion as requestAccountDeletionOnServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Any Context may be passed in, but the application context is kept for the content resolver and
 * the preferences, so the repository holds no reference to the caller's context.
 */
class UserRepository(context: Context) {
    private val appContext = context.applicationContext
    private val db = AppDatabase.getInstance(context)
    /**
     * Internal visibility lets other code in the module use the same DAO and session preferences
     * as this class.
     */
    internal val userDao = db.userDao()
    internal val sessionPrefs = appContext.getSharedPreferences("primegran_session", Context.MODE_PRIVATE)

    /**
     * These flows come straight from the DAO with no mapping, so remote data reaches them only
     * through the DAO writes made below.
     */
    val allUsers: Flow<List<UserEntity>> = userDao.getAllUsers()
    val followingUsers: Flow<List<UserEntity>> = userDao.getFollowingUsers()
    val blockedUsers: Flow<List<UserEntity>> = userDao.getBlockedUsers()
    val suggestedUsers: Flow<List<UserEntity>> = userDao.getSuggestedUsers()

    /**
     * Shares this repository's DAO, so token changes and profile changes go to the same table.
     */
    val fcmTokenRepository = FcmTokenRepository(userDao)

    fun searchUsers(query: String): Flow<List<UserEntity>> = userDao.searchUsers(query)

    suspend fun clearFakeUsers() {
        withContext(Dispatchers.IO) {
            userDao.deleteFakeUsers()
        }
    }

    /**
     * Runs the DAO's deleteFakeUsers and nothing else, the same as clearFakeUsers.
     */
    suspend fun seedSampleUsersIfEmpty() {
        withContext(Dispatchers.IO) {
            userDao.deleteFakeUsers()
        }
    }

    suspend fun fetchRemoteSuggestions(currentUserId: String? = null) {
        withContext(Dispatchers.IO) {
            try {
                // The delete runs before the network call, so it takes effect even when the
                // request below fails.
                userDao.deleteFakeUsers()
                // The id comes from the argument, then the signed-in Firebase user, then an empty
                // string, so the request is always sent.
                val firebaseUid = currentUserId ?: FirebaseAuth.getInstance().currentUser?.uid ?: ""

                val response = PhpApiClient.service.getSuggestions(firebaseUid)
                // When either check fails, nothing is saved and no error is reported; exceptions
                // are logged and swallowed by the catch below.
                if (response.isSuccessful && response.body()?.success == true) {
                    val remoteEntities = (response.body()?.data ?: emptyList())
                        .filter { it.id != firebaseUid } // Exclude current user
                        .map { dto -> dtoToEntity(dto) }

                    saveRemoteUsersMergingLocalState(remoteEntities)
                }
            } catch (e: Exception) {
                Log.e("UserRepository", "Erro ao buscar sugestões do PHP: ${e.message}")
            }
        }
    }

    suspend fun searchRemoteUsers(query: String, currentUserId: String? = null) {
        // Only switches to the IO dispatcher; all the work is in searchRemoteUsersBody.
        withContext(Dispatchers.IO) { searchRemoteUsersBody(currentUserId, query) }
    }

    /**
     * The result is returned and merged into the cache. Any failure yields an empty list, the same
     * as having no followers.
     */
    suspend fun fetchFollowers(userId: String): List<UserEntity> = fetchFollowersCaching(userId)

    /**
     * The aliased import lets this member call the package-level fetchFollowing instead of calling
     * itself.
     */
    suspend fun fetchFollowing(userId: String): List<UserEntity> = fetchFollowingCaching(userId)

    /**
     * Merges each fetched user with its cached row. A true follow or block flag on either side
     * wins, so a server `false` never clears a local `true`. A blank remote email or token keeps
     * the cached one (lists of other users carry neither). Example: remote isFollowing=false,
     * local isFollowing=true gives true. Users not yet cached are stored exactly as received.
     */
    internal suspend fun saveRemoteUsersMergingLocalState(remoteEntities: List<UserEntity>) {
        // Each remote user costs one DAO lookup, made one after another, before anything is
        // written.
        val merged = remoteEntities.map { remote ->
            val local = userDao.getUserById(remote.id)
            if (local == null) {
                remote
            } else {
                remote.copy(
                    isFollowing = remote.isFollowing || local.isFollowing,
                    isBlocked = remote.isBlocked || local.isBlocked,
                    email = remote.email.ifBlank { local.email },
                    fcmToken = remote.fcmToken.ifBlank { local.fcmToken }
                )
            }
        }
        // All merged rows are written in a single call after every lookup is done.
        userDao.insertOrUpdateUsers(merged)
    }

    /**
     * Sincroniza o token FCM do usuário logado.
     */
    suspend fun syncFcmToken(userId: String? = null): Result<String> {
        // Obter o UID correto do usuário logado
        val actualUserId = userId ?: FirebaseAuth.getInstance().currentUser?.uid

        // isNullOrBlank rejects both a missing Firebase user and a blank id passed in, returning a
        // failure without calling the token repository.
        return if (!actualUserId.isNullOrBlank()) {
            fcmTokenRepository.syncTokenOnAuth(actualUserId)
        } else {
            Result.failure(Exception("Nenhum usuário logado"))
        }
    }

    private fun String?.isNullOrBlankTrimmed(): Boolean = this == null || this.trim().isEmpty()

    internal fun dtoToEntity(dto: PhpUserDto): UserEntity = dto.toUserEntity()

    suspend fun toggleFollow(userId: String, currentFollowState: Boolean, currentUserId: String? = null): Result<Unit> =
        withContext(Dispatchers.IO) { ToggleFollowBody(currentUserId, userId, currentFollowState, this@UserRepository)() }

    suspend fun toggleBlock(userId: String, currentBlockState: Boolean, currentUserId: String? = null): Result<Unit> =
        withContext(Dispatchers.IO) { toggleBlockBody(currentBlockState, userId, currentUserId) }

    suspend fun getUserById(userId: String): UserEntity? = withContext(Dispatchers.IO) {
        userDao.getUserById(userId)
    }

    suspend fun getActiveUser(): UserEntity? = withContext(Dispatchers.IO) {
        val activeUserId = sessionPrefs.getString(KEY_ACTIVE_USER_ID, null).orEmpty()
        // A missing preference and a blank stored id both mean there is no active user.
        if (activeUserId.isBlank()) return@withContext null

        // A cached row is returned without any network call.
        userDao.getUserById(activeUserId)?.let { return@withContext it }

        // runCatching turns any exception from the request or the DAO write into a null result.
        // For example, stored id u1 with no cached row: a successful profile reply is cached and
        // returned, and any failure returns null.
        runCatching {
            val response = PhpApiClient.service.getProfile(activeUserId)
            val remoteUser = response.body()?.data
            if (!response.isSuccessful || response.body()?.success != true || remoteUser == null) {
                null
            } else {
                val entity = dtoToEntity(remoteUser)
                userDao.insertOrUpdateUser(entity)
                // Stores the id from the server's reply as the active id.
                sessionPrefs.edit().putString(KEY_ACTIVE_USER_ID, entity.id).apply()
                entity
            }
        }.getOrNull()
    }

    suspend fun setActiveUser(userId: String) {
        withContext(Dispatchers.IO) {
            sessionPrefs.edit().putString(KEY_ACTIVE_USER_ID, userId).apply()
        }
    }

    suspend fun clearActiveUser() {
        withContext(Dispatchers.IO) {
            sessionPrefs.edit().remove(KEY_ACTIVE_USER_ID).apply()
        }
    }

    /**
     * Limpa o token FCM do usuário no logout.
     */
    suspend fun clearFcmTokenOnLogout(userId: String): Result<Unit> {
        // Does no dispatcher switch of its own; the token repository does all the work.
        return fcmTokenRepository.clearTokenOnLogout(userId)
    }

    /**
     * Like the calls below, this delegates to an aliased package-level function so the member name
     * does not resolve to itself.
     */
    suspend fun requestAccountDeletion(userId: String): Result<Unit> = requestAccountDeletionOnServer(userId)

    suspend fun checkEmailAllowed(email: String): Result<Unit> = checkAuthEmailAllowed(email)

    suspend fun createSupportCase(userId: String, contact: String, caseType: String, details: String): Result<Unit> =
        createSupportCaseOnServer(userId, contact, caseType, details)

    suspend fun getSupportAccount(): Result<UserEntity> = withContext(Dispatchers.IO) {
        try {
            val response = PhpApiClient.service.getSupportAccount()
            val remoteUser = response.body()?.data
            if (!response.isSuccessful || response.body()?.success != true || remoteUser == null) {
                // The server's message becomes the failure text when present, with a fixed
                // fallback otherwise.
                Result.failure(Exception(response.body()?.message ?: "Nenhuma conta de suporte disponível"))
            } else {
                val entity = dtoToEntity(remoteUser)
                userDao.insertOrUpdateUser(entity)
                Result.success(entity)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun saveUser(user: UserEntity): Result<UserEntity> = withContext(Dispatchers.IO) { saveUserBody(user) }

    suspend fun updateProfile(
        userId: String,
        name: String,
        username: String,
        bio: String
    ): Result<UserEntity> = withContext(Dispatchers.IO) {
        try {
            // A profile can only be updated when the user is already cached, since the local row
            // supplies the avatar URL and the follow and block flags.
            val current = userDao.getUserById(userId) ?: return@withContext Result.failure(Exception("Usuario nao encontrado"))
            // Inputs are normalised before sending; for example a username of " Ana_B " is sent as
            // "ana_b".
            val updatedLocal = current.copy(
                name = name.trim(),
                username = username.trim().lowercase(),
                bio = bio.trim()
            )

            val response = PhpApiClient.service.updateProfile(
                PhpUpdateProfileRequest(
                    userId = userId,
                    username = updatedLocal.username,
                    name = updatedLocal.name,
                    bio = updatedLocal.bio,
                    avatarUrl = updatedLocal.avatarUrl
                )
            )

            val remote = response.body()
            val remoteUser = remote?.data
            // Nothing has been written locally yet, so a failure here leaves the cache and the
            // active id unchanged.
            if (!response.isSuccessful || remote?.success != true || remoteUser == null) {
                return@withContext Result.failure(Exception(remote?.message ?: "Nao foi possivel atualizar perfil"))
            }

            // The server's version replaces the cached row, but the follow and block flags are
            // kept from the local row.
            val saved = dtoToEntity(remoteUser).copy(
                isFollowing = updatedLocal.isFollowing,
                isBlocked = updatedLocal.isBlocked
            )
            userDao.insertOrUpdateUser(saved)
            sessionPrefs.edit().putString(KEY_ACTIVE_USER_ID, saved.id).apply()
            Result.success(saved)
        } catch (e: Exception) {
            Log.e("UserRepository", "Erro ao atualizar perfil: ${e.message}", e)
            Result.failure(e)
        }
    }

    suspend fun uploadAvatar(userId: String, uri: Uri): Result<UserEntity> = withContext(Dispatchers.IO) {
        try {
            // The whole image is read into memory; a null stream from the resolver becomes a
            // failure rather than an exception.
            val bytes = appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@withContext Result.failure(Exception("Nao foi possivel ler a imagem"))
            val mimeType = appContext.contentResolver.getType(uri) ?: "image/jpeg"
            // The extension comes from a substring check on the MIME type, for example "image/png"
            // gives png, "image/webp" gives webp, and any other type, or the image/jpeg default,
            // gives jpg.
            val extension = when {
                mimeType.contains("png") -> "png"
                mimeType.contains("webp") -> "webp"
                else -> "jpg"
            }
            val body = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
            // The file goes in the "avatar" form field, named avatar_ followed by the user id and
            // the extension, with the id also sent as a separate text part.
            val part = MultipartBody.Part.createFormData("avatar", "avatar_$userId.$extension", body)
            val userIdPart = userId.toRequestBody("text/plain".toMediaTypeOrNull())

            val response = PhpApiClient.service.uploadAvatar(userIdPart, part)
            val remoteUser = response.body()?.data
            if (!response.isSuccessful || response.body()?.success != true || remoteUser == null) {
                return@withContext Result.failure(Exception(response.body()?.message ?: "Falha ao enviar foto"))
            }

            // Looked up after the upload, so it reflects the cache at that moment.
            val existing = userDao.getUserById(userId)
            // Cached counts win over the server's, and the server's are used only when there is no
            // cached row; for example, a cached followersCount of 12 and a server value of 15 save
            // 12. Flags default to false for an uncached user.
            val saved = dtoToEntity(remoteUser).copy(
                isFollowing = existing?.isFollowing ?: false,
                isBlocked = existing?.isBlocked ?: false,
                followersCount = existing?.followersCount ?: remoteUser.followersCount ?: 0,
                followingCount = existing?.followingCount ?: remoteUser.followingCount ?: 0
            )
            userDao.insertOrUpdateUser(saved)
            sessionPrefs.edit().putString(KEY_ACTIVE_USER_ID, saved.id).apply()
            Result.success(saved)
        } catch (e: Exception) {
            Log.e("UserRepository", "Erro no upload de avatar: ${e.message}", e)
            Result.failure(e)
        }
    }

    companion object {
        /**
         * Key of the active user id in the primegran_session preferences file.
         */
        private const val KEY_ACTIVE_USER_ID = "active_user_id"
    }
}
