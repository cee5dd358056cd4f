/*
 * Shows a button that tries to open the chat with the support account, plus a dialog that lets the
 * user write a support case instead. The button launches openSupportChat with the chat callback
 * and the dialog flag. The dialog's contact and details fields and its error text are plain
 * MutableState objects handed to sendSupportCase together with that flag. The dialog is composed
 * only while showSupportDialog is true. Dismissing or cancelling just clears the flag, so the
 * typed text stays for the next time the dialog opens.
 */
package com.example.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import com.example.data.local.UserEntity
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.redCallReject

import kotlinx.coroutines.launch

/**
 * The signed-in user's support entry in the settings: opens the chat with the support account
 * (handed to [onOpenSupportChat]); when that account can't be had, a support case is filed instead.
 */
@Composable
fun SupportEntry(currentUser: UserEntity, onOpenSupportChat: (UserEntity) -> Unit) {
    val scope = rememberCoroutineScope()
    val showSupportDialog = remember { mutableStateOf(false) }
    val contact = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    val supportError = remember { mutableStateOf<String?>(null) }
    // Both helpers are suspend calls launched in this composition's scope, so they are cancelled
    // if the entry leaves the composition.
    TextButton(onClick = { scope.launch { openSupportChat(onOpenSupportChat, showSupportDialog) } }) { Text("Falar com o suporte") }
    if (showSupportDialog.value) {
        AlertDialog(
            onDismissRequest = { showSupportDialog.value = false },
            title = { Text("Enviar caso ao suporte") },
            text = {
                Column {
                    Text("O chat com o suporte não está disponível agora. Conte o que houve e entraremos em contato.", color = bentoTextSecondary)
                    OutlinedTextField(contact.value, { contact.value = it }, Modifier.fillMaxWidth(), label = { Text("Contato") }, singleLine = true)
                    OutlinedTextField(details.value, { details.value = it }, Modifier.fillMaxWidth(), label = { Text("Detalhes") }, minLines = 3)
                    // Appears whenever supportError holds text. Nothing in this composable clears
                    // it; it is passed to sendSupportCase along with the fields.
                    supportError.value?.let { Text(it, color = redCallReject) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { sendSupportCase(currentUser.id, contact, details, showSupportDialog, supportError) }
                }) { Text("Enviar") }
            },
            dismissButton = { TextButton(onClick = { showSupportDialog.value = false }) { Text("Cancelar") } },
        )
    }
}
