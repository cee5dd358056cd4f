/*
 * Asks the server for the support account and opens a chat with it, or shows the support dialog
 * when it can't be fetched.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient

internal suspend fun openSupportChat(
    onOpenSupportChat: (UserEntity) -> Unit,
    showSupportDialog: MutableState<Boolean>
) {
    // A thrown request error becomes null here, so it also leads to the dialog instead of
    // propagating.
    val response = runCatching { PhpApiClient.service.getSupportAccount() }.getOrNull()
    val support = response?.body()?.data
    if (response?.isSuccessful == true && response.body()?.success == true && support != null) {
        // Missing optional fields become empty text, a default bio or a public account.
        onOpenSupportChat(
            UserEntity(
                id = support.id,
                username = support.username,
                name = support.name,
                email = support.email,
                avatarUrl = support.avatarUrl ?: "",
                birthDate = support.birthDate ?: "",
                bio = support.bio ?: "Suporte Primegran",
                isPrivate = support.isPrivate ?: false
            )
        )
    } else {
        showSupportDialog.value = true
    }
}
