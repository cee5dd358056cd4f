/*
 * Adapts a key function of index and item into an index-only key lookup.
 */
package com.example.ui.home

internal class VideoFlowTabItemKeys<T>(
    private val key: (Int, T) -> Any, private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
