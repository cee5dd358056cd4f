package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpSupportCaseRequest

internal suspend fun sendSupportCase(
    uid: String,
    contact: MutableState<String>,
    details: MutableState<String>
) {
    // The result is ignored; failures are swallowed.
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
        )
    }
}
