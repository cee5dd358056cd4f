package com.example.ui.home

/**
 * Always returns null, so items get no explicit key.
 * Gives every item a null key, because Void? admits only null.
 */
private object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
