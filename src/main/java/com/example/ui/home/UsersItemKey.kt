/*
 * Maps an index to the key of items[index] for untyped lists.
 */
package com.example.ui.home

internal class UsersItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
