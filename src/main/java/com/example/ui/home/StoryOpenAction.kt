/*
 * Binds one story to an open callback as a no-argument action.
 */
package com.example.ui.home

import com.example.data.remote.PhpStoryDto

internal class StoryOpenAction(
    private val onOpen: (PhpStoryDto) -> Unit,
    private val item: PhpStoryDto
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
