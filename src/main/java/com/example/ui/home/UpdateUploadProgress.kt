/*
 * Maps raw upload progress onto the bar and publishes it with a label for the message type.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState

internal suspend fun updateUploadProgress(
    messageType: String,
    fraction: Float,
    uploadState: MutableState<MessageUploadState?>,
) {
    // Upload progress fills the 10%..85% span of the bar
    val normalized = 0.10f + (fraction.coerceIn(0f, 1f) * 0.75f)
    val label = "Enviando ${previewForType(messageType).lowercase()}..."
    // Example: a fraction of 0.5 publishes 0.475, while 1.5 is clamped to 1 and publishes 0.85.
    uploadState.value = MessageUploadState(type = messageType, fraction = normalized, label = label)
}
