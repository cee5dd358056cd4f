/*
 * Wraps the audio draft file and duration states into a no-argument callback that hands both to
 * discardAudioDraft each time it is invoked.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File

internal class DiscardAudioDraftAction(
    private val audioDraftFile: MutableState<File?>,
    private val audioDraftSeconds: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        discardAudioDraft(
            audioDraftFile = audioDraftFile,
            audioDraftSeconds = audioDraftSeconds,
        )
    }
}
