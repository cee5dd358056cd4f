/*
 * Stores the given progress value in shared Compose state, so composables reading it update.
 */
package com.example

import androidx.compose.runtime.MutableState

internal fun downloadProgressUpdate(value: Int, downloadProgress: MutableState<Int>) {
    downloadProgress.value = value
}
