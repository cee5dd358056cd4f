/*
 * Run on demand, this test writes the server URL from a system property into the settings
 * preferences and then starts MainActivity. It waits until either the sign-in screen or the main
 * screen is showing, then prints the whole semantics tree and writes a PNG screenshot. Native
 * graphics mode lets captureToImage render real pixels.
 */
package com.example

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (scripts/start), left out of the default test run by its name: starts
 * MainActivity with the PHP server URL setting at -Dprimegran.server, prints what the screen shows
 * and saves it to target/primegran-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The URL is written with commit(), so it is on disk before the activity reads it. A
        // missing property stops the run with an error.
        context.getSharedPreferences(MainActivity.SETTINGS_PREFS, Context.MODE_PRIVATE).edit()
            .putString(MainActivity.KEY_PHP_SERVER_URL, System.getProperty("primegran.server") ?: error("-Dprimegran.server is not set"))
            .commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Idles the main looper on each poll, for up to 20 seconds, until "Entrar" or
            // "Mensagens" is shown.
            compose.waitUntil(20_000) {
                shadowOf(Looper.getMainLooper()).idle()
                listOf("Entrar", "Mensagens").any { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
            }
            val screen = compose.onAllNodes(isRoot())[0]
            // Int.MAX_VALUE as the depth prints every level of the tree.
            println(screen.printToString(Int.MAX_VALUE))
            val shot = File("target/primegran-start.png").absoluteFile
            // The PNG format is lossless, so the quality value of 100 has no effect on the output.
            shot.outputStream().use { screen.captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $shot")
        }
    }
}
