/*
 * Binds one publication to onDelete as a no-argument function that forwards that publication when
 * called.
 */
package com.example.ui.home

import com.example.data.remote.PhpPublicationDto

internal class PublicationDeleteAction(
    private val publication: PhpPublicationDto,
    private val onDelete: (PhpPublicationDto) -> Unit
) : () -> Unit {
    override fun invoke() {
        onDelete(publication)
    }
}
