/*
 * Releases the MediaPlayer held in the state, if there is one, when the Compose effect that
 * returned this result is disposed.
 */
package com.example.ui.home

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class AudioMessageContentDisposable(
    private val currentPlayer: State<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        currentPlayer.value?.release()
    }
}
