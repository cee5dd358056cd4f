/*
 * Runs the sign-in, sign-up, password reset, sign-out, account deletion and profile edit actions
 * for a screen, and publishes their results through one AuthUiState flow. Each public action
 * checks its input synchronously. It then starts a Firebase Auth task or a viewModelScope
 * coroutine that calls UserRepository, and writes the outcome back into the same MutableStateFlow.
 * Listeners and coroutines all write that one flow: copy keeps the fields it does not name, while
 * a fresh AuthUiState resets them to its defaults. The session check starts on construction, and
 * actions that need a signed-in user return silently while currentUser is null.
 */
package com.example.ui.auth

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.local.UserEntity
import com.example.data.remote.PhpAccountPrivacyRequest
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PrimeRealtimeClient
import com.example.data.remote.toUserEntity
import com.example.data.repository.UserRepository
import com.example.data.repository.createSupportCase
import com.example.ui.home.checkedData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The signed-in user is kept in uiState.currentUser. The repository's active-user calls decide
 * which user checkCurrentAuth restores on the next construction.
 */
class AuthViewModel(private val userRepository: UserRepository) : ViewModel() {

    // Null when Firebase is not available on this device/build.
    private val firebaseAuth: FirebaseAuth? by lazy { runCatching { FirebaseAuth.getInstance() }.getOrNull() }

    /**
     * isCheckingSession starts true, but checkCurrentAuth replaces it with false on both of its
     * paths once the active-user lookup returns.
     */
    private val _uiState = MutableStateFlow(AuthUiState(isCheckingSession = true))
    /**
     * Read-only view for observers; only this class writes _uiState.
     */
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    init {
        // Runs on every construction, so each new instance restores the stored session before any
        // action is taken.
        checkCurrentAuth()
    }

    private fun checkCurrentAuth() {
        viewModelScope.launch {
            // Only the locally stored active user is read; no Firebase call takes part in deciding
            // isLoggedIn here.
            val user = userRepository.getActiveUser()

            if (user == null) {
                _uiState.value = AuthUiState(
                    currentUser = null,
                    isLoading = false,
                    isCheckingSession = false,
                    isLoggedIn = false
                )
                return@launch
            }

            _uiState.value = AuthUiState(
                currentUser = user,
                isLoading = false,
                isCheckingSession = false,
                isLoggedIn = true
            )

            // The state already says signed in before these calls. runCatching drops any
            // exception, so a failed token sync or suggestion fetch never reaches the UI, and a
            // throw from syncFcmToken also skips fetchRemoteSuggestions.
            runCatching {
                userRepository.syncFcmToken(user.id)
                userRepository.fetchRemoteSuggestions(user.id)
            }
        }
    }

    fun loginWithEmail(email: String, pass: String) {
        // The password is trimmed too, so leading or trailing spaces are removed before Firebase
        // sees it.
        val cleanEmail = email.trim()
        val cleanPass = pass.trim()
        // A blank field only sets the error; isLoading is left as it was and no request is made.
        if (cleanEmail.isBlank() || cleanPass.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Preencha e-mail e senha")
            return
        }

        _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
        val auth = firebaseAuth
        if (auth == null) {
            _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "O login não está disponível neste momento.")
            return
        }

        // runCatching covers only the synchronous start of the task; failures reported later
        // arrive through addOnFailureListener.
        runCatching {
            auth.signInWithEmailAndPassword(cleanEmail, cleanPass)
                .addOnSuccessListener { result ->
                    val firebaseUser = result.user
                    // A successful task with no user stops here: no profile is read or saved and
                    // the state stays signed out.
                    if (firebaseUser == null) {
                        _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "Não foi possível encontrar sua conta.")
                        return@addOnSuccessListener
                    }

                    // The repository calls are suspending, so the work after sign-in moves into
                    // viewModelScope and is cancelled if the view model is cleared first.
                    viewModelScope.launch {
                        val uid = firebaseUser.uid
                        val existing = userRepository.getUserById(uid)
                        val syncedUser = if (existing != null) {
                            userRepository.setActiveUser(uid)
                            userRepository.syncFcmToken(uid)
                            existing
                        } else {
                            // No local profile yet: build one from the e-mail address.
                            val newUser = UserEntity(
                                id = uid,
                                username = cleanEmail.substringBefore("@"),
                                name = cleanEmail.substringBefore("@").replaceFirstChar { ch -> ch.uppercase() },
                                email = cleanEmail,
                                avatarUrl = "https://assets.example/uploads/avatars/avatar.png",
                                bio = "Perfil Lumora"
                            )
                            // If the profile cannot be saved, the coroutine ends here. The
                            // Firebase sign-in is kept, suggestions are not fetched and isLoggedIn
                            // stays unchanged.
                            userRepository.saveUser(newUser).fold(
                                onSuccess = { it },
                                onFailure = {
                                    _uiState.value = _uiState.value.copy(
                                        isLoading = false,
                                        errorMessage = it.localizedMessage ?: "Erro ao sincronizar perfil"
                                    )
                                    return@launch
                                }
                            )
                        }

                        // Reached with either profile. The fresh AuthUiState drops any leftover
                        // error and returns the fields not set here to their defaults.
                        userRepository.fetchRemoteSuggestions(uid)
                        _uiState.value = AuthUiState(currentUser = syncedUser, isLoading = false, isLoggedIn = true, successMessage = "Login realizado com sucesso!")
                    }
                }
                .addOnFailureListener { error ->
                    _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = firebaseMessage(error))
                }
        }.onFailure { error ->
            _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = error.localizedMessage ?: "Erro ao acessar sua conta")
        }
    }

    fun registerWithEmail(
        name: String,
        username: String,
        email: String,
        pass: String,
        birthDate: String,
        avatarUri: Uri?
    ) {
        val cleanName = name.trim()
        val cleanUsername = username.trim()
        val cleanEmail = email.trim()
        val cleanPass = pass.trim()
        val cleanBirthDate = birthDate.trim()
        // All five trimmed fields must be non-blank; birthDate is only checked for content and is
        // not parsed.
        if (cleanName.isBlank() || cleanUsername.isBlank() || cleanEmail.isBlank() || cleanPass.isBlank() || cleanBirthDate.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Preencha todos os campos")
            return
        }

        _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
        val auth = firebaseAuth
        if (auth == null) {
            _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "O cadastro não está disponível neste momento.")
            return
        }

        runCatching {
            auth.createUserWithEmailAndPassword(cleanEmail, cleanPass)
                .addOnSuccessListener { result ->
                    val firebaseUser = result.user
                    // A successful task with no user ends sign-up here, before any profile is
                    // built or saved.
                    if (firebaseUser == null) {
                        _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "Não foi possível preparar os dados da nova conta.")
                        return@addOnSuccessListener
                    }

                    viewModelScope.launch {
                        val uid = firebaseUser.uid
                        // username is lowercased, so Ana_Silva is stored as ana_silva, while name
                        // keeps its case.
                        val newUser = UserEntity(
                            id = uid,
                            username = cleanUsername.lowercase(),
                            name = cleanName,
                            email = cleanEmail,
                            avatarUrl = "https://assets.example/uploads/avatars/avatar.png",
                            birthDate = cleanBirthDate,
                            bio = "Novo usuário Lumora"
                        )

                        // The avatar upload, token sync and verification mail run only after the
                        // profile is saved, so each can rely on the stored row for uid.
                        userRepository.saveUser(newUser).fold(
                            onSuccess = { savedUser ->
                                val finalUser = if (avatarUri != null) {
                                    // A failed avatar upload is not reported: the saved profile
                                    // without the picked image becomes currentUser.
                                    userRepository.uploadAvatar(uid, avatarUri).getOrElse { savedUser }
                                } else {
                                    savedUser
                                }
                                userRepository.syncFcmToken(uid)
                                runCatching { firebaseUser.sendEmailVerification() }
                                _uiState.value = AuthUiState(currentUser = finalUser, isLoading = false, isLoggedIn = true, successMessage = "Conta criada. Enviamos um e-mail de verificação para $cleanEmail")
                            },
                            onFailure = { error ->
                                // Roll back the Firebase account when the profile could not be stored.
                                runCatching { firebaseUser.delete() }
                                _uiState.value = _uiState.value.copy(
                                    isLoading = false,
                                    errorMessage = error.localizedMessage ?: "Erro ao cadastrar usuário"
                                )
                            }
                        )
                    }
                }
                .addOnFailureListener { error ->
                    _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = firebaseMessage(error))
                }
        }.onFailure { error ->
            _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = error.localizedMessage ?: "Erro ao iniciar cadastro")
        }
    }

    fun resetPassword(email: String) {
        val cleanEmail = email.trim()
        if (cleanEmail.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Informe seu e-mail cadastrado")
            return
        }
        val auth = firebaseAuth
        if (auth == null) {
            _uiState.value = _uiState.value.copy(errorMessage = "A redefinição de senha não está disponível neste momento.")
            return
        }

        viewModelScope.launch {
            // The repository precheck runs before Firebase is asked. A failure result blocks the
            // reset and shows its exception message, or a fixed text when that message is null.
            val precheck = userRepository.checkEmailAllowed(cleanEmail)
            if (precheck.isFailure) {
                _uiState.value = _uiState.value.copy(errorMessage = precheck.exceptionOrNull()?.localizedMessage ?: "E-mail bloqueado. Fale com o suporte.")
                return@launch
            }

            // Unlike login and sign-up, no isLoading flag is set, so the UI only ever gets a
            // success or an error message.
            runCatching {
                auth.sendPasswordResetEmail(cleanEmail)
                    .addOnSuccessListener {
                        _uiState.value = _uiState.value.copy(successMessage = "Link de redefinição de senha enviado para $cleanEmail")
                    }
                    .addOnFailureListener { error ->
                        _uiState.value = _uiState.value.copy(errorMessage = firebaseMessage(error))
                    }
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(errorMessage = error.localizedMessage ?: "Erro ao enviar redefinição de senha")
            }
        }
    }

    fun logout() {
        val current = _uiState.value.currentUser
        viewModelScope.launch {
            // current was captured before launch, so a signed-out caller passes an empty id. The
            // token is cleared first, then Firebase signs out, then the local active user is
            // removed, and only then is the UI reset.
            userRepository.clearFcmTokenOnLogout(current?.id.orEmpty())
            runCatching { firebaseAuth?.signOut() }
            userRepository.clearActiveUser()
            // Every field except isLoggedIn returns to AuthUiState's defaults.
            _uiState.value = AuthUiState(isLoggedIn = false)
        }
    }

    fun requestAccountDeletion() {
        // Does nothing when no user is signed in.
        val current = _uiState.value.currentUser ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, successMessage = null)
            val result = userRepository.requestAccountDeletion(current.id)
            // A failed request keeps the session and currentUser, and only shows the error.
            if (result.isFailure) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = result.exceptionOrNull()?.localizedMessage ?: "Não foi possível solicitar exclusão"
                )
                return@launch
            }
            // Same teardown as logout, and it runs only after the repository reports success.
            userRepository.clearFcmTokenOnLogout(current.id)
            runCatching { firebaseAuth?.signOut() }
            userRepository.clearActiveUser()
            _uiState.value = AuthUiState(isLoggedIn = false)
        }
    }

    fun updateProfile(name: String, username: String, bio: String) {
        val current = _uiState.value.currentUser ?: return
        // Trimming is used only for this check; name, username and bio reach the repository as
        // typed.
        if (name.trim().isBlank() || username.trim().isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Nome e usuário são obrigatórios")
            return
        }
        _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, successMessage = null)
        viewModelScope.launch {
            userRepository.updateProfile(current.id, name, username, bio).fold(
                onSuccess = { updatedUser ->
                    PrimeRealtimeClient.sendAppChanged(updatedUser.id, entity = "profile", action = "updated")
                    _uiState.value = _uiState.value.copy(currentUser = updatedUser, isLoading = false, successMessage = "Perfil atualizado", isLoggedIn = true)
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = error.localizedMessage ?: "Erro ao atualizar perfil")
                }
            )
        }
    }

    fun uploadAvatar(uri: Uri) {
        val current = _uiState.value.currentUser ?: return
        _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, successMessage = null)
        viewModelScope.launch {
            // currentUser is replaced only by the user the repository returns; on failure the old
            // one stays.
            userRepository.uploadAvatar(current.id, uri).fold(
                onSuccess = { updatedUser ->
                    PrimeRealtimeClient.sendAppChanged(updatedUser.id, entity = "profile", action = "avatar")
                    _uiState.value = _uiState.value.copy(currentUser = updatedUser, isLoading = false, successMessage = "Foto atualizada", isLoggedIn = true)
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = error.localizedMessage ?: "Erro ao enviar foto")
                }
            )
        }
    }

    /** Makes the account private or public; the user the server answers becomes the current user (and its cached row). */
    fun updateAccountPrivacy(isPrivate: Boolean) {
        val current = _uiState.value.currentUser ?: return
        viewModelScope.launch {
            // Any exception in this block, including a null that reaches !!, lands in onFailure.
            // No isLoading change is made on either path.
            runCatching {
                PhpApiClient.service.updateAccountPrivacy(PhpAccountPrivacyRequest(current.id, isPrivate))
                    .checkedData("Erro ao atualizar privacidade")!!.toUserEntity()
                    .also { userRepository.saveRemoteUsersMergingLocalState(listOf(it)) }
            }.fold(
                onSuccess = { _uiState.value = _uiState.value.copy(currentUser = it) },
                onFailure = { _uiState.value = _uiState.value.copy(errorMessage = it.localizedMessage ?: "Erro ao atualizar privacidade") },
            )
        }
    }

    fun createSupportCase(contact: String, details: String, caseType: String = "RECUPERACAO_CONTA") {
        if (contact.trim().isBlank() || details.trim().isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Informe contato e detalhes para o suporte")
            return
        }
        viewModelScope.launch {
            // Unlike updateProfile, isLoading is set inside the coroutine, after validation has
            // passed.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, successMessage = null)
            // Null when signed out; the case is still sent, with no user id.
            val currentId = _uiState.value.currentUser?.id
            userRepository.createSupportCase(currentId, contact, caseType, details).fold(
                onSuccess = {
                    _uiState.value = _uiState.value.copy(isLoading = false, successMessage = "Pedido enviado ao suporte")
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = error.localizedMessage ?: "Não foi possível enviar ao suporte")
                }
            )
        }
    }

    fun clearMessages() {
        // Loading and user fields are left untouched, so a screen can dismiss a shown message
        // without changing anything else.
        _uiState.value = _uiState.value.copy(errorMessage = null, successMessage = null)
    }

    private fun firebaseMessage(error: Throwable): String {
        // Any exception that is not a FirebaseAuthException yields an empty code, which matches no
        // branch and falls through to the else message.
        val code = (error as? FirebaseAuthException)?.errorCode.orEmpty()
        // The three credential codes share one message, so the text is the same whether the e-mail
        // is unknown or the password is wrong.
        return when (code) {
            "ERROR_INVALID_CREDENTIAL", "ERROR_USER_NOT_FOUND", "ERROR_WRONG_PASSWORD" -> "E-mail ou senha incorretos"
            "ERROR_EMAIL_ALREADY_IN_USE" -> "Este e-mail já está cadastrado"
            "ERROR_USER_DISABLED" -> "Esta conta foi desativada"
            "ERROR_TOO_MANY_REQUESTS" -> "Muitas tentativas. Aguarde um pouco e tente novamente"
            "ERROR_INVALID_EMAIL" -> "Digite um e-mail válido"
            "ERROR_WEAK_PASSWORD" -> "Senha fraca. Use pelo menos 8 caracteres com letras e números"
            "ERROR_NETWORK_REQUEST_FAILED" -> "Sem conexão com a internet"
            else -> error.localizedMessage ?: "Não foi possível concluir. Tente novamente"
        }
    }

    /**
     * Builds the view model with a shared repository. create ignores modelClass and always returns
     * an AuthViewModel, so the unchecked cast holds only when that is the class requested.
     */
    class Factory(private val userRepository: UserRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AuthViewModel(userRepository) as T
        }
    }
}
