/*
 * Clears the keep-screen-on window flag when a Compose effect is disposed, unless a call was
 * already active when this object was created.
 */
package com.example

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class PrimeGranAppWindowFlagEffect(
    private val hasActiveCall: Boolean,
    private val activity: Activity?
) : DisposableEffectResult {

    override fun dispose() {
        if (!hasActiveCall) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
