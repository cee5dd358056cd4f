package com.example.ui.home

private class IndexedItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Maps an index to its item's content type. The index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
