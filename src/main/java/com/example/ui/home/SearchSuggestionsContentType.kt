/*
 * Applies the given content-type function to the user at an index; an out-of-range index throws.
 */
package com.example.ui.home

import com.example.data.local.UserEntity

internal class SearchSuggestionsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<UserEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
