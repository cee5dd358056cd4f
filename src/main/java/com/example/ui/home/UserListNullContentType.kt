package com.example.ui.home

/**
 * Content-type function that ignores its item and always returns null.
 */
object UserListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
