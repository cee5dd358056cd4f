/*
 * Content-type function that returns null for any item, whatever its value.
 */
package com.example.ui.home

internal object UsersNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
