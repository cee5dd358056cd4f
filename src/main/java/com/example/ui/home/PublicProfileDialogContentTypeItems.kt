/*
 * Maps a list index to contentType of the user at that index, and an out-of-range index throws.
 */
package com.example.ui.home

import com.example.data.local.UserEntity

internal class PublicProfileDialogContentTypeItems(
    private val items: List<UserEntity>,
    private val contentType: (UserEntity) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
