package com.example.ui.home

/**
 * Returns null for every input, so no item gets its own key.
 */
object PublicProfileDialogDefaultKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
