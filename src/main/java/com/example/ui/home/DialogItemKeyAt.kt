/*
 * Turns a per-user key function into one looked up by list index.
 */
package com.example.ui.home

import com.example.data.local.UserEntity

internal class DialogItemKeyAt(
    val key: (UserEntity) -> Any?,
    val items: List<UserEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
