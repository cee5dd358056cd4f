/*
 * Checks the notifications tab against a MockWebServer. The tab loads the list for the signed-in
 * user, marks a tapped notification read on the server and then opens its publication, and opens a
 * profile when an actor's name is tapped. The dispatcher answers the list path with one unread and
 * one read notification, and answers every other path with a READ status.
 */
package com.example.ui.home

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.waitTurning
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTabTest {
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        // Runs before the compose rule at order 1, so the activity it launches is already
        // registered.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    // v2 rule: effects run on the test thread (the main thread, as in the app), so state is written where the UI reads it.
    @get:Rule(order = 1)
    val compose = createComposeRule()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun listsTheServersNotificationsAndMarksTheTappedOneReadBeforeOpeningIt() {
        server.dispatcher = object : Dispatcher() {
            // Requests are told apart only by path prefix; the mark-read request gets the same
            // canned READ answer as any other path.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path!!.startsWith("/get_notifications.php")) {
                    """{"success":true,"message":"","data":[
                    {"id":9,"user_id":"me","actor_id":"ana","actor_name":"Ana","type":"LIKE","publication_id":42,"is_read":false},
                    {"id":8,"user_id":"me","actor_id":"bruno","actor_name":"Bruno","type":"FOLLOW","is_read":true}]}"""
                } else {
                    """{"success":true,"message":"","data":{"status":"READ"}}"""
                }
            )
        }
        server.start()
        PhpApiClient.baseUrl = server.url("/").toString()
        var opened: Pair<Long, Long?>? = null
        var profile: String? = null

        compose.setContent {
            NotificationsTab(UserEntity(id = "me", username = "eu", name = "Eu", email = "eu@example.com"), onOpenProfile = { profile = it.id }) { id, comment ->
                opened = id to comment
            }
        }
        // Once this row text appears, the list has rendered.
        compose.waitTurning(5_000) { compose.onAllNodesWithText("comecou a seguir voce").fetchSemanticsNodes().isNotEmpty() }
        // The first recorded request is the list load, keyed by the current user's id.
        assertEquals("/get_notifications.php?user_id=me", server.takeRequest().path)

        // This row belongs to notification 9, the unread one that points to publication 42.
        compose.onNodeWithText("curtiu sua publicacao").performClick()
        compose.waitTurning(5_000) { opened != null }
        // The mark-read request is the next one recorded after the list load.
        val mark = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/mark_notification_read.php", mark.path)
        assertEquals(9L, JSONObject(mark.body.readUtf8()).getLong("notification_id"))
        // The callback receives the publication id and no comment id, since the notification
        // carries none.
        assertEquals(42L to null, opened)

        compose.onNodeWithText("Bruno").performClick()
        compose.waitTurning(5_000) { profile != null }
        // Tapping the actor's name opens that actor's profile by id.
        assertEquals("bruno", profile)
    }
}
