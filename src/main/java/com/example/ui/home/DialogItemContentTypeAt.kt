/*
 * Adapts a per-user content-type function to one looked up by list index; out-of-range indexes
 * throw.
 */
package com.example.ui.home

import com.example.data.local.UserEntity

internal class DialogItemContentTypeAt(
    val contentType: (UserEntity) -> Any?,
    val items: List<UserEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
