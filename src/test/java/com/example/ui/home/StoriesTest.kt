/*
 * Drives StoriesTab inside a launched ComponentActivity against a MockWebServer. Its dispatcher
 * answers from fixed JSON strings and from the mutable fields stories, repost and views. setUp
 * starts the server, points PhpApiClient at it, sets the content and waits until Bia shows, so
 * every test begins with the four stories loaded. Tests act through the UI and read what was sent
 * from calls through awaitCall. Changing repost or views before acting makes the server refuse, or
 * makes view answers block until the test releases them.
 */
package com.example.ui.home

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpStoryDto
import com.example.service.MessageCrypto
import com.example.waitTurning
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoriesTest {
    // v2 rule: effects run on the test thread (the main thread, as in the app), so state is written where the UI reads it.
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Registers ComponentActivity with the shadow package manager; the chain runs this before the
     * compose rule launches that activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val server = MockWebServer()
    /**
     * Each entry is the path paired with the query and body joined together. mark_story_view.php
     * parses this as JSON, so that request must carry no query string.
     */
    private val calls = CopyOnWriteArrayList<Pair<String, String>>()
    private val me = UserEntity(id = "me", username = "eu", name = "Eu", email = "eu@example.com")
    private var opened: UserEntity? = null
    /**
     * The reply to every story_interaction.php call, used by replies and reposts alike; tests
     * replace it to make the server refuse.
     */
    private var repost = """{"success":true}"""
    private var views: Semaphore? = null // when set, each view answer waits for a permit
    /**
     * Two stories by ana come first, so the row must group them. The user's own story is last,
     * which delete_story.php relies on when it drops the last entry.
     */
    private var stories = listOf(
        story(1, "ana", "Ana", "Bom dia"),
        story(2, "ana", "Ana", "Boa tarde"),
        story(3, "bia", "Bia", "Oi"),
        story(4, "me", "Eu", "Meu story")
    )

    /**
     * Builds raw JSON by interpolation without escaping, so the texts used must hold no quotes or
     * backslashes.
     */
    private fun story(id: Long, author: String, name: String, text: String) =
        """{"id":$id,"author_id":"$author","author_name":"$name","story_type":"TEXT","text_content":"$text","views_count":1}"""

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath.trimStart('/')
                val sent = request.requestUrl!!.query.orEmpty() + request.body.readUtf8()
                calls += path to sent
                // mark_story_view.php finds the story whose JSON starts with its id and a comma,
                // so id 1 cannot match 10. dropLast(1) then removes the closing brace so
                // viewed_by_me true can be appended. delete_story.php shortens stories, so the
                // next get_stories.php answer leaves out the user's own story.
                val body = when (path) {
                    "get_stories.php" -> """{"success":true,"data":[${stories.joinToString(",")}]}"""
                    "story_interaction.php" -> repost
                    "mark_story_view.php" -> JSONObject(sent).getLong("story_id").let { id ->
                        views?.acquire()
                        """{"success":true,"data":${stories.first { it.startsWith("{\"id\":$id,") }.dropLast(1)},"viewed_by_me":true}}"""
                    }
                    "send_message.php" -> """{"success":true,"data":{"id":9,"conversation_id":3,"sender_id":"me","receiver_id":"bia","message_type":"TEXT"}}"""
                    "get_story_viewers.php" -> """{"success":true,"data":[{"id":"carla","username":"carla","name":"Carla","viewed_at":"2024-05-01 10:15:00"}]}"""
                    "delete_story.php" -> """{"success":true,"data":{"status":"DELETED"}}""".also { stories = stories.dropLast(1) }
                    "upload_story_media.php" -> """{"success":true,"data":{"media_url":"http://media.test/s.jpg","media_mime":"image/jpeg"}}"""
                    "create_story.php" -> """{"success":true,"data":${story(7, "me", "Eu", "novo")}}"""
                    else -> """{"success":true}"""
                }
                return MockResponse().setBody(body)
            }
        }
        server.start()
        PhpApiClient.baseUrl = server.url("/").toString()
        compose.setContent {
            StoriesTab(me, emptyList(), null, {}, { opened = it }, {}, {}, {}, {})
        }
        // Bia showing means get_stories.php has answered and the row is drawn.
        compose.waitTurning(5_000) { compose.onAllNodesWithText("Bia").fetchSemanticsNodes().isNotEmpty() }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Returns the payload of the index-th call to path, counting from 0, once more than index such
     * calls have arrived.
     */
    private fun awaitCall(path: String, index: Int = 0): String {
        compose.waitTurning(5_000) { calls.count { it.first == path } > index }
        return calls.filter { it.first == path }[index].second
    }

    private fun awaitText(text: String) =
        compose.waitTurning(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Ana's two stories collapse into one row entry, and tapping a story advances while marking
     * each shown story viewed in turn. After the last story, Boa tarde is gone, so the viewer has
     * closed.
     */
    @Test
    fun rowGroupsByAuthorAndViewerShowsTheGroupInTurnMarkingEachViewed() {
        compose.onAllNodesWithText("Ana").assertCountEquals(1)
        compose.onAllNodesWithText("Eu").assertCountEquals(1)
        compose.onNodeWithText("Ana").performClick()
        compose.onNodeWithText("Bom dia").performClick()
        assertEquals("""{"story_id":1,"user_id":"me"}""", awaitCall("mark_story_view.php"))
        compose.onNodeWithText("Boa tarde").performClick()
        assertEquals("""{"story_id":2,"user_id":"me"}""", awaitCall("mark_story_view.php", 1))
        compose.onAllNodesWithText("Boa tarde").assertCountEquals(0)
    }

    @Test
    fun replyGoesToTheAuthorsChatAndAnEmptyOneIsNotSent() {
        compose.onNodeWithText("Bia").performClick()
        compose.onNodeWithContentDescription("Responder").performClick()
        // Enviar is disabled while the draft is empty. The click must not send, which the single
        // send_message.php call checked at the end confirms.
        compose.onNodeWithText("Enviar").assertIsNotEnabled().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Que legal")
        compose.onNodeWithText("Enviar").performClick()
        val sent = JSONObject(awaitCall("send_message.php"))
        assertEquals("bia", sent.getString("receiver_id"))
        // decrypt is given the two user ids of the conversation.
        assertEquals("Que legal", MessageCrypto.decrypt(sent.getString("encrypted_payload"), sent.getString("nonce"), "bia", "me"))
        assertEquals("REPLY", JSONObject(awaitCall("story_interaction.php")).getString("action"))
        compose.waitTurning(5_000) { opened?.id == "bia" }
        assertEquals(1, calls.count { it.first == "send_message.php" })
    }

    @Test
    fun aRefusedReplyKeepsTheDraftAndOpensNoChat() {
        // repost also answers the REPLY interaction, so this refusal hits the reply. Its message
        // shows, the draft stays and opened remains null.
        repost = """{"success":false,"message":"Sem conexão"}"""
        compose.onNodeWithText("Bia").performClick()
        compose.onNodeWithContentDescription("Responder").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Que legal")
        compose.onNodeWithText("Enviar").performClick()
        awaitText("Sem conexão")
        compose.onNode(hasSetTextAction()).assertTextContains("Que legal")
        assertEquals(null, opened)
    }

    @Test
    fun repostAsksTheServerForADayAndSaysSo() {
        compose.onNodeWithText("Bia").performClick()
        compose.onNodeWithContentDescription("Repostar").performClick()
        val sent = JSONObject(awaitCall("story_interaction.php"))
        assertEquals("REPOST", sent.getString("action"))
        // The repost asks the server for a lifetime of 24 hours.
        assertEquals(24, sent.getInt("expires_in_hours"))
        awaitText("Story repostado")
    }

    @Test
    fun refusedRepostShowsTheServersRefusal() {
        repost = """{"success":false,"message":"Você já republicou isto"}"""
        compose.onNodeWithText("Bia").performClick()
        compose.onNodeWithContentDescription("Repostar").performClick()
        awaitText("Você já republicou isto")
        compose.onAllNodesWithText("Story repostado").assertCountEquals(0)
    }

    @Test
    fun authorSeesWhoViewedAndDeletesTheStory() {
        compose.onNodeWithText("Eu").performClick()
        compose.onNodeWithContentDescription("Visualizações").performClick()
        // The viewer row shows viewed_at reformatted as day/month and hour:minute.
        awaitText("@carla • 01/05 10:15")
        // Viewers are fetched with query parameters, so the logged payload holds story_id and
        // user_id in query form.
        assertTrue(awaitCall("get_story_viewers.php").contains("story_id=4&user_id=me"))
        compose.onNodeWithText("Fechar").performClick()
        compose.onNodeWithContentDescription("Apagar story").performClick()
        assertEquals("""{"story_id":4,"user_id":"me"}""", awaitCall("delete_story.php"))
        awaitText("Story apagado")
        // After the deletion the reload no longer holds the user's story, so the Eu entry leaves
        // the row.
        compose.waitTurning(5_000) { compose.onAllNodesWithText("Eu").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun createsATextStoryThenAPhotoStory() {
        compose.onNodeWithText("Seu story").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Olá a todos")
        compose.onNodeWithText("Publicar").performClick()
        val text = JSONObject(awaitCall("create_story.php"))
        assertEquals("TEXT", text.getString("story_type"))
        assertEquals("Olá a todos", text.getString("text_content"))
        awaitText("Story publicado")

        compose.onNodeWithText("Seu story").performClick()
        compose.onNodeWithText("Foto").performClick()
        // The picked file lives in the activity cache so its Uri can be read back.
        val photo = File(compose.activity.cacheDir, "pick.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val shadow = shadowOf(compose.activity)
        // Answers the picker the composer started, through the Robolectric shadow, with RESULT_OK
        // and the file Uri.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        compose.onNodeWithText("Publicar").performClick()
        val upload = awaitCall("upload_story_media.php")
        // The upload payload is not parsed as JSON; it only has to name the user and IMAGE.
        assertTrue(upload.contains("me") && upload.contains("IMAGE"))
        // Index 1 is the second create, the one after the text story.
        val created = JSONObject(awaitCall("create_story.php", 1))
        assertEquals("IMAGE", created.getString("story_type"))
        assertEquals("http://media.test/s.jpg", created.getString("media_url"))
    }

    @Test
    fun aViewAnswerDuringATapStillGoesToTheNextStoryAndTheLastTapCloses() {
        // No permits, so each mark_story_view.php answer waits until the test releases one.
        views = Semaphore(0)
        var seen = 0 // the most stories seen in a list the app wrote
        // Records the largest count of viewedByMe stories in any applied List state, which shows
        // when a view answer has been written into app state.
        val watch = Snapshot.registerApplyObserver { changed, _ ->
            changed.forEach { state -> ((state as? State<*>)?.value as? List<*>)?.let { list -> seen = maxOf(seen, list.count { (it as? PhpStoryDto)?.viewedByMe == true }) } }
        }
        compose.onNodeWithText("Ana").performClick()
        // For each story the test presses, lets one view answer through, waits until i + 1 stories
        // show as viewed, then lifts. The answer therefore lands while the finger is down, and the
        // lift must still advance, with the last lift closing the viewer.
        listOf("Bom dia", "Boa tarde").forEachIndexed { i, text ->
            compose.onNodeWithText(text).performTouchInput { down(center) }
            views!!.release()
            compose.waitTurning(5_000) { seen > i }
            compose.onNodeWithText(text).performTouchInput { up() }
        }
        // The observer stays registered until disposed, so it is removed before the final check.
        watch.dispose()
        compose.onAllNodesWithText("Boa tarde").assertCountEquals(0)
    }
}
