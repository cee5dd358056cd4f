/*
 * Binds one publication to onEdit as a no-argument function that forwards it when called.
 */
package com.example.ui.home

import com.example.data.remote.PhpPublicationDto

internal class PublicationEditAction(
    private val publication: PhpPublicationDto,
    private val onEdit: (PhpPublicationDto) -> Unit
) : () -> Unit {
    override fun invoke() {
        onEdit(publication)
    }
}
