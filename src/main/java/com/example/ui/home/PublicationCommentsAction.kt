/*
 * Binds one publication to onComments as a no-argument function that forwards that publication
 * when called.
 */
package com.example.ui.home

import com.example.data.remote.PhpPublicationDto

internal class PublicationCommentsAction(
    private val publication: PhpPublicationDto,
    private val onComments: (PhpPublicationDto) -> Unit
) : () -> Unit {
    override fun invoke() {
        onComments(publication)
    }
}
