/*
 * Turns an index into the key of the user at that position, and a bad index throws.
 */
package com.example.ui.home

import com.example.data.local.UserEntity

internal class PublicProfileDialogKeyItems(
    private val items: List<UserEntity>,
    private val key: (UserEntity) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
