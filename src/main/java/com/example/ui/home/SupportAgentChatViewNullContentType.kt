package com.example.ui.home

/**
 * Returns null for every item, so all messages share one content type.
 */
internal object SupportAgentChatViewNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
