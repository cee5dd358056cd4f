/*
 * Robolectric tests that launch MainActivity against a MockWebServer. The server serves the update
 * offer at AppUpdateManager.UPDATE_PATH, the APK bytes at the apk path and a generic success JSON
 * for any other path. The dispatcher reads update and apkResponse when each request arrives, so a
 * test must set them through offer() and by assignment before launch(). Every requested path is
 * recorded, so a test can check which requests were made, and UI checks poll by text.
 */
package com.example

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PrimeRealtimeClient
import com.example.service.AppUpdateManager
import com.google.firebase.FirebaseApp
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The update overlay over the app's start, against an update server on MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Written on the server's threads while the test thread reads it.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /**
     * Twenty thousand bytes that cycle through every byte value, so a truncated or reordered
     * download fails the array comparison.
     */
    private val apk = ByteArray(20_000) { it.toByte() }
    private var update = JSONObject()
    /**
     * A lambda so that tests can swap in a delayed or failing response.
     */
    private var apkResponse = { MockResponse().setBody(Buffer().write(apk)) }

    @Before
    fun start() {
        resetAppDatabase()
        FirebaseApp.clearInstancesForTest()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The leading slash is removed so the path matches UPDATE_PATH and the relative
                // apk_url.
                val path = request.requestUrl!!.encodedPath.removePrefix("/")
                paths += path
                return when (path) {
                    AppUpdateManager.UPDATE_PATH -> MockResponse().setBody(update.toString())
                    "files/primegran.apk" -> apkResponse()
                    else -> MockResponse().setBody(JSONObject().put("success", true).put("message", "").put("data", JSONObject.NULL).toString())
                }
            }
        }
        server.start()
        // The client points at the mock server before any activity is launched.
        PhpApiClient.baseUrl = server.url("/").toString()
    }

    @After
    fun stop() {
        PrimeRealtimeClient.close()
        server.shutdown()
    }

    private fun offer(versionCode: Int, force: Boolean = false) {
        update = JSONObject().put("version", "$versionCode.0").put("version_code", versionCode).put("title", "Nova versão")
            .put("apk_url", "files/primegran.apk").put("force", force)
    }

    private fun launch() = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))

    private fun waitFor(condition: () -> Boolean) = compose.waitTurning(20_000, condition)

    /**
     * Substring matching lets a check find "Baixando 0%" inside longer text.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aNewerVersionShowsTheOverlayDownloadsWithProgressAndAsksToInstall() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        offer(4)
        val apkSent = CountDownLatch(1)
        // Holding back the APK response keeps the progress at 0% until the test has seen it.
        apkResponse = { apkSent.await(20, TimeUnit.SECONDS); MockResponse().setBody(Buffer().write(apk)) }
        launch()
        waitFor { shows("Nova versão") }
        waitFor { shows("Baixando 0%") }
        apkSent.countDown()
        waitFor { shows("Instalar") }
        var install: Intent? = null
        // Polls until the install intent has been started.
        waitFor { install = shadowOf(app).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install!!.action to install!!.type)
        assertEquals("${BuildConfig.APPLICATION_ID}.fileprovider", install!!.data!!.authority)
        val saved = app.cacheDir.resolve("updates").listFiles()!!.single()
        assertArrayEquals(apk, saved.readBytes())
        compose.onNodeWithText("Depois").performClick()
        compose.waitForIdle()
        assertFalse(shows("Nova versão"))
    }

    @Test
    fun theSameVersionShowsNothing() {
        offer(BuildConfig.VERSION_CODE)
        launch()
        // Waiting for both the update request and the login screen means the offer was fetched
        // before the checks run.
        waitFor { AppUpdateManager.UPDATE_PATH in paths && shows("Entrar") }
        assertFalse(shows("Nova versão") || shows("Atualizar"))
        assertFalse("files/primegran.apk" in paths)
    }

    @Test
    fun aForcedUpdateCannotBeDismissedAndAFailedDownloadShowsItsError() {
        offer(5, force = true)
        // A 404 for the APK makes the download fail, and its error text is expected on screen.
        apkResponse = { MockResponse().setResponseCode(404) }
        launch()
        waitFor { shows("HTTP 404") }
        assertFalse(shows("Depois"))
        // Back must not close a forced update: the download button is still there and no install
        // intent has started.
        pressBack()
        compose.waitForIdle()
        compose.onNodeWithText("Baixar").assertExists()
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
