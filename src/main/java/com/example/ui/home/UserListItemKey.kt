/*
 * Turns a per-user key lambda into an index-based key lookup over items.
 */
package com.example.ui.home

import com.example.data.local.UserEntity

class UserListItemKey(private val key: (UserEntity) -> Any, private val items: List<UserEntity>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
