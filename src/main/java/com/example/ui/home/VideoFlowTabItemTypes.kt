package com.example.ui.home

// Items have no content type.
internal class VideoFlowTabItemTypes<T>(private val items: List<T>) : (Int) -> Any? {
    /**
     * Yields null for every in-range index, including null items.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
