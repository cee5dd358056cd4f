package com.example.ui.home

// Default content type for the suggestion list: every item maps to null.
internal object SearchSuggestionsNullContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every suggestion shares one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
