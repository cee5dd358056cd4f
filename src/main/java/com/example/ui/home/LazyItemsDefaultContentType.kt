/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.example.ui.home

private object LazyItemsDefaultContentType : (Any?) -> Unit?{
	override fun invoke(it: Any?) : Unit? = null
}
