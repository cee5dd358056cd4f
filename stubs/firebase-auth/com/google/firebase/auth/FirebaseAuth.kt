// Stand-in for Firebase Auth, a sign-in service that isn't served here: only the members the app
// calls. Accounts (e-mail, a salted password hash, uid) are kept in the app's files when FirebaseApp
// is set up, else in memory; errors carry the codes of the real service.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class FirebaseAuth private constructor(private val app: FirebaseApp?) {
    private val store: File? = app?.let { File(it.applicationContext.filesDir, "stand_in_auth.json") }
    private val accounts: JSONObject = store?.takeIf { it.exists() }?.let { JSONObject(it.readText()) } ?: JSONObject()

    /**
     * Starts null for each new instance, so unlike Firebase Auth a sign-in is not kept across app
     * restarts.
     */
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        val account = accounts.optJSONObject(key(email)) ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record for this e-mail.")
        if (account.getString("hash") != hash(account.getString("uid"), password)) {
            throw FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid.")
        }
        signIn(account.getString("uid"), email)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        checkEmail(email)
        if (accounts.has(key(email))) throw FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The e-mail address is already in use.")
        if (password.length < 6) throw FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.")
        val uid = UUID.randomUUID().toString().replace("-", "").take(28)
        accounts.put(key(email), JSONObject().put("uid", uid).put("email", email).put("hash", hash(uid, password)))
        save()
        signIn(uid, email)
    }

    /**
     * Only checks the e-mail and that the account exists; unlike Firebase Auth, no reset e-mail is
     * sent.
     */
    fun sendPasswordResetEmail(email: String): Task<Void> = attempt {
        checkEmail(email)
        if (!accounts.has(key(email))) throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record for this e-mail.")
        null
    }

    fun signOut() {
        currentUser = null
    }

    internal fun delete(user: FirebaseUser) {
        accounts.remove(key(user.email.orEmpty()))
        save()
        if (currentUser?.uid == user.uid) currentUser = null
    }

    private fun signIn(uid: String, email: String): AuthResult =
        AuthResult(FirebaseUser(uid, email.trim(), this).also { currentUser = it })

    private fun checkEmail(email: String) {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email.trim())) {
            throw FirebaseAuthException("ERROR_INVALID_EMAIL", "The e-mail address is badly formatted.")
        }
    }

    private fun key(email: String) = email.trim().lowercase()

    private fun hash(uid: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$uid:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun save() {
        store?.writeText(accounts.toString())
    }

    private fun <T> attempt(block: () -> T?): Task<T> =
        try {
            Tasks.forResult(block())
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }

    companion object {
        private var instance: FirebaseAuth? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth {
            val app = runCatching { FirebaseApp.getInstance() }.getOrNull()
            return instance?.takeIf { it.app === app } ?: FirebaseAuth(app).also { instance = it }
        }
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, private val auth: FirebaseAuth) {
    /**
     * Completes at once without sending anything, whereas Firebase Auth sends a verification
     * e-mail.
     */
    fun sendEmailVerification(): Task<Void> = Tasks.forResult(null)

    fun delete(): Task<Void> {
        auth.delete(this)
        return Tasks.forResult(null)
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
