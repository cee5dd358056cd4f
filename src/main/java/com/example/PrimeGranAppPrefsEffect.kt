/*
 * Unregisters a preference change listener from the given preferences when its Compose effect is
 * disposed, which stops further change callbacks.
 */
package com.example

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

private class PrimeGranAppPrefsEffect(
    private val privacyPrefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {

    override fun dispose() {
        privacyPrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
