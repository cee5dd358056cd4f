package com.example

import com.example.data.local.AppDatabase

/** Drops the app's database singleton, so that each Robolectric test starts on an empty database. */
fun resetAppDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
