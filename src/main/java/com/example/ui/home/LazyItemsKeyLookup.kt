/*
 * Maps an index to the key computed for the item there.
 */
package com.example.ui.home

private class LazyItemsKeyLookup(
	private val key: (Any?) -> Any?,
	private val items: List<Any?>
) : (Int) -> Any?{
	override fun invoke(index: Int) : Any? = key(items[index])
}
