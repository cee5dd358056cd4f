package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.example.data.local.AppDatabase
import org.robolectric.Shadows.shadowOf

/** Drops the app's database singleton, so that each Robolectric test starts on an empty database. */
fun resetAppDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/**
 * waitUntil that turns the main looper before each check: work that the app posts to the main thread
 * (Firebase task listeners, viewModelScope) runs there.
 */
fun ComposeTestRule.waitTurning(timeoutMillis: Long, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }
