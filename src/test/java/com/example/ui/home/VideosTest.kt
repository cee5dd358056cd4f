/*
 * Checks the video feed VideoFlowTab under Robolectric against a MockWebServer. Requests to
 * /realtime are upgraded to a WebSocket whose server end is kept in socket; every other request
 * goes to FakeApi. The tests seed FakeApi with publications and afterwards query it for the calls
 * and bodies it received. Each test renders the tab for Ana, with Bob, the author of every seeded
 * video, in its user list. It then waits with waitTurning for the expected text or recorded call.
 */
package com.example.ui.home

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PrimeRealtimeClient
import com.example.waitTurning
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideosTest {
    // v2 rule: effects run on the test thread (the main thread, as in the app), so state is written where the UI reads it.
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                // Registers ComponentActivity with Robolectric's package manager so the compose
                // rule can launch it as host.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    private val server = MockWebServer()
    private val api = FakeApi()
    @Volatile private var socket: WebSocket? = null
    private val ana = UserEntity("u1", "ana", "Ana", "ana@example.com")
    private val bob = UserEntity("u2", "bob", "Bob", "bob@example.com")
    /**
     * Author ids passed to VideoFlowTab's open callback.
     */
    private val opened = mutableListOf<String>()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl!!.encodedPath == "/realtime") MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    // Only the latest connection is kept.
                    override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                }) else api.dispatch(request)
        }
        server.start()
        PhpApiClient.baseUrl = server.url("/").toString()
    }

    @After
    fun stopServer() {
        // The realtime client is closed through its static object before the server stops, so no
        // connection outlives the test.
        PrimeRealtimeClient.close()
        server.shutdown()
    }

    /**
     * Seeds a VIDEO publication by Bob, which the tests look for as the text "Video <id>", with a
     * media URL ending in v<id>.mp4.
     */
    private fun video(id: Long) = api.add(id, bob, "Video $id").put("publication_type", "VIDEO").put("media_url", "https://cdn.example/v$id.mp4")

    /**
     * Waits up to 60 seconds for a matching node, using the shared waitTurning helper.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitTurning(60_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The second part of each recorded video-feed call, which the tests read as its query string.
     */
    private fun videoCalls() = api.calls.filter { it.first == "get_publication_videos.php" }.map { it.second }

    /**
     * Renders the tab for Ana with Bob in its user list; opening an author records that author's
     * id.
     */
    private fun open() = compose.setContent { VideoFlowTab(ana, listOf(bob), { opened += it }) }

    @Test
    fun listsTheServersVideosMarksTheFocusedOneViewedAndOpensItsAuthor() {
        video(1)
        video(2)
        open()
        waitFor(hasText("Video 1"))
        // Showing the first video marks it viewed without any scroll.
        compose.waitTurning(60_000) { api.bodies("mark_publication_view.php").isNotEmpty() }
        // So far only the focused video, id 1, is marked.
        assertEquals(1L, api.bodies("mark_publication_view.php").single().getLong("publication_id"))
        compose.onNodeWithText("Bob").performClick()
        // Tapping the author name opens Bob's id, u2.
        assertEquals(listOf("u2"), opened)
        // Scrolling to index 1 focuses the second video, which must be marked next, after the
        // first.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        waitFor(hasText("Video 2"))
        compose.waitTurning(60_000) { api.bodies("mark_publication_view.php").size >= 2 }
        assertEquals(listOf(1L, 2L), api.bodies("mark_publication_view.php").map { it.getLong("publication_id") })
    }

    @Test
    fun aLikeOnAVideoUpdatesItsCount() {
        video(1)
        open()
        waitFor(hasText("Video 1"))
        compose.onAllNodes(hasContentDescription("Curtir")).onFirst().performClick()
        waitFor(hasContentDescription("Curtir") and hasText("1"))
        assertEquals("LIKE", api.bodies("publication_interaction.php").single().getString("reaction"))
    }

    @Test
    fun nearTheEndTheNextPageIsAskedAndAppended() {
        (1L..12L).forEach(::video)
        open()
        waitFor(hasText("Video 1"))
        // The first page asks for 10 videos from offset 0; substringAfter drops whatever precedes
        // the first &.
        assertEquals(listOf("limit=10&offset=0"), videoCalls().map { it.substringAfter("&") })
        // Index 9 is the last of the first page of 10, which must trigger the request at offset
        // 10.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(9)
        compose.waitTurning(60_000) { videoCalls().any { it.endsWith("offset=10") } }
        // The next page is appended once its answer is in; until then index 11 is out of the list.
        compose.waitTurning(60_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(11) }.isSuccess }
        waitFor(hasText("Video 12"))
    }

    @Test
    fun aRealtimePublicationChangeReloadsFromTheStart() {
        video(1)
        PrimeRealtimeClient.connect("u1", server.url("/realtime").toString())
        open()
        waitFor(hasText("Video 1"))
        // The realtime socket must be open before the server can push to it.
        compose.waitTurning(60_000) { socket != null }
        // Edits the seeded publication on the server, then announces the change; the reload must
        // show the new text.
        api.pubs.single().put("text_content", "Editado")
        socket!!.send(JSONObject().put("type", "publication_changed").toString())
        waitFor(hasText("Editado"))
    }
}
