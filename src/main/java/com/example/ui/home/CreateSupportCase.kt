package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpSupportCaseRequest
import kotlinx.coroutines.CancellationException

internal suspend fun sendSupportCase(
    uid: String,
    contact: MutableState<String>,
    details: MutableState<String>,
    showSupportDialog: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // Only a case the server accepted closes the dialog; a failure stays in it as errorMessage,
    // and a cancellation goes on to the caller.
    errorMessage.value = null
    runCatching {
        // The type is always "OUTRO", contact and details are sent untrimmed, and neither field is
        // cleared here.
        PhpApiClient.service.createSupportCase(
            PhpSupportCaseRequest(
                userId = uid,
                contact = contact.value,
                caseType = "OUTRO",
                details = details.value
            )
        ).checkedData("Não foi possível enviar ao suporte")
    }.onSuccess {
        showSupportDialog.value = false
    }.onFailure {
        if (it is CancellationException) throw it
        errorMessage.value = it.message ?: "Não foi possível enviar ao suporte"
    }
}
