package com.example.ui.home

/**
 * Gives every item a null key, because Void? admits only null.
 */
private object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
