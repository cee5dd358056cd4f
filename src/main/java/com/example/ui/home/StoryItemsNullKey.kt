package com.example.ui.home

/**
 * Always returns null for any item, whatever it is given.
 */
internal object StoryItemsNullKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? {
        return null
    }
}
