/*
 * Looks up a tab by index and returns its non-null key.
 */
package com.example.ui.home

internal class TabItemKeyAt(val key: (HomeTab) -> Any, val items: List<HomeTab>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index]) }
