package com.example.service

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM (128-bit tag) for chat messages, under the key both peers derive from their ids. Payload
 * and nonce travel as Base64 without line breaks; encryption version "v1".
 */
object MessageCrypto {
    // Both peers derive the same key: SHA-256 over the sorted pair of user ids
    fun sharedMessageKey(myId: String, peerId: String): ByteArray {
        val ids = listOf(myId, peerId).sorted().joinToString(":")
        return MessageDigest
            .getInstance("SHA-256")
            .digest("PrimeGranMessageV1:$ids".toByteArray(Charsets.UTF_8))
    }

    /** Returns the encrypted payload and its nonce. */
    fun encrypt(text: String, myId: String, peerId: String): Pair<String, String> {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(sharedMessageKey(myId, peerId), "AES"), GCMParameterSpec(128, nonce))
        val sealed = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(sealed, Base64.NO_WRAP) to Base64.encodeToString(nonce, Base64.NO_WRAP)
    }

    /** Null when either part is missing or the message doesn't open under this pair's key. */
    fun decrypt(encrypted: String?, nonce: String?, myId: String, peerId: String): String? {
        if (encrypted.isNullOrBlank() || nonce.isNullOrBlank()) return null
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(sharedMessageKey(myId, peerId), "AES"),
                GCMParameterSpec(128, Base64.decode(nonce, Base64.NO_WRAP))
            )
            String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), Charsets.UTF_8)
        }.getOrNull()
    }
}
