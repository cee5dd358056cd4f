/*
 * Adapts a per-user contentType lambda into an index-based one that reads items[index].
 */
package com.example.ui.home

import com.example.data.local.UserEntity

class UserListItemContentType(private val contentType: (UserEntity) -> Any?, private val items: List<UserEntity>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
