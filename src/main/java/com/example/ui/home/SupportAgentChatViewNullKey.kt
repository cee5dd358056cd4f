package com.example.ui.home

/**
 * Returns null for every item, so no item gets a key.
 */
internal object SupportAgentChatViewNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
