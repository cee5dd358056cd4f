/*
 * Gives every item a null content type, whatever the item.
 */
package com.example.ui.home

internal object StoryItemsNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
