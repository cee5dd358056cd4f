/*
 * Binds a Context so that a forwarded message payload can be shared through sharePayload.
 */
package com.example.ui.home

import android.content.Context

internal class ShareForwardPayload(
    private val context: Context,
) : (ForwardMessagePayload) -> Unit {
    override fun invoke(payload: ForwardMessagePayload) {
        sharePayload(context, payload)
    }
}
