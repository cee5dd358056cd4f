/*
 * Callback that, when invoked, stores its captured publication as the selected one in the shared
 * state holder.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState

import com.example.data.remote.PhpPublicationDto

internal class SelectCommentsAction(val publication: PhpPublicationDto, val selectedComments: MutableState<PhpPublicationDto?>): () -> Unit {
    override fun invoke() {
        selectedComments.value = publication
    }
}
