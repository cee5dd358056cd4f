/*
 * When invoked, writes its fixed publication into the shared selectedComments state, replacing any
 * earlier selection.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.remote.PhpPublicationDto

internal class VideoFlowTabSelectCommentsAction(
    private val publication: PhpPublicationDto,
    private val selectedComments: MutableState<PhpPublicationDto?>
) : () -> Unit {
    override fun invoke() {
        selectedComments.value = publication
    }
}
