package com.example.ui.home

/**
 * Gives every tab a null content type, so all tabs share one.
 */
internal object TabNullContentType : (HomeTab) -> Nothing? {
    override fun invoke(tab: HomeTab): Nothing? = null
}
