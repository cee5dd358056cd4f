/*
 * Drives the publication screens under Robolectric against a MockWebServer whose dispatcher is
 * FakeApi, an in-memory backend that keeps its state in JSON rows. Each test seeds api.pubs, sets
 * content that reaches the server through PhpApiClient, acts through Compose semantics, and then
 * waits on UI nodes or on the request log in api.calls. FakeApi changes its rows on every
 * interaction, so counts and lists fetched later reflect earlier requests. Setting api.refused
 * turns chosen paths into failure replies for the error-path checks. The test then resets it so
 * that a retry goes through.
 */
package com.example.ui.home

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.service.MessageCrypto
import com.example.util.publicationDeepLink
import com.example.waitTurning
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Upper bound in milliseconds handed to each waitTurning call in this class.
 */
private const val TIMEOUT = 60_000L

/** A small in-memory publications backend: one viewer, counts kept on the publication rows. */
internal class FakeApi : Dispatcher() {
    /**
     * Publication rows in list order. Paging endpoints slice this list, and interactions, edits
     * and deletes change the rows in place, so the next fetch sees the new state.
     */
    val pubs = CopyOnWriteArrayList<JSONObject>()
    /**
     * Comments for all publications together; get_publication_comments.php returns the whole list
     * without filtering by publication.
     */
    val comments = CopyOnWriteArrayList<JSONObject>()
    /**
     * Every request as path to payload, in arrival order. The payload is the body, or the query
     * string when the body is empty. Refused requests are logged too, because logging happens
     * before the refusal check.
     */
    val calls = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * Paths listed here get a success false reply with null data before any row is read or
     * changed.
     */
    var refused = emptySet<String>()
    /**
     * Id counter shared by created comments and publications. The first comment created in a test
     * gets 100, which the comment test uses as the expected parent id.
     */
    private var nextId = 100L

    /**
     * Seeds a row with the author's fields copied in. The returned object is the stored one, so
     * callers can put extra fields such as likes_count on it.
     */
    fun add(id: Long, author: UserEntity, text: String) = JSONObject().put("id", id).put("author_id", author.id)
        .put("author_name", author.name).put("author_username", author.username).put("text_content", text)
        .also { pubs += it }

    /**
     * Parses the JSON bodies sent to one path; entries whose payload does not start with a brace,
     * such as GET query strings or any non-JSON body, are skipped.
     */
    fun bodies(path: String) = calls.filter { it.first == path && it.second.startsWith("{") }.map { JSONObject(it.second) }

    /**
     * Logs the request, answers refused paths with failure, then builds data by path. Unknown
     * paths, mark_publication_view.php among them, fall to else and get success with null data.
     */
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.removePrefix("/")
        val body = request.body.readUtf8()
        calls += path to body.ifEmpty { url.query.orEmpty() }
        if (path in refused) return reply(false, null)
        // Empty or non-JSON bodies give an empty object; only the POST branches read from json.
        val json = if (body.startsWith("{")) JSONObject(body) else JSONObject()
        // Looks a row up by id; first throws when no row has that id, so the screen must send ids
        // that were seeded or created.
        val pub = { id: Long -> pubs.first { it.getLong("id") == id } }
        val data: Any? = when (path) {
            "get_publications.php", "get_publication_videos.php" -> {
                // Paging follows offset and limit exactly, and both query parameters are required.
                // With 22 rows and offset 20, drop(20) leaves Post 21 and Post 22.
                val offset = url.queryParameter("offset")!!.toInt()
                JSONArray(pubs.drop(offset).take(url.queryParameter("limit")!!.toInt()))
            }
            "get_user_publications.php" -> JSONArray(pubs.filter { it.getString("author_id") == url.queryParameter("author_id") })
            "get_publication.php" -> pub(url.queryParameter("publication_id")!!.toLong())
            "get_publication_comments.php" -> JSONArray(comments)
            "get_publication_likes.php" -> JSONArray().put(JSONObject().put("id", "u2").put("username", "bob").put("name", "Bob").put("email", ""))
            "publication_interaction.php" -> interact(json, pub(json.getLong("publication_id")))
            "update_publication.php" -> pub(json.getLong("publication_id")).put("text_content", json.getString("text_content"))
            "delete_publication.php" -> { pubs.removeIf { it.getLong("id") == json.getLong("publication_id") }; null }
            "upload_publication_media.php" -> JSONObject().put("media_url", "https://cdn.example/m1.jpg").put("media_mime", "image/jpeg")
            "create_publication.php" -> JSONObject(body).put("id", nextId++).put("author_id", json.getString("user_id")).also { pubs += it }
            "send_message.php" -> JSONObject(body).put("id", 9).put("conversation_id", 3)
            "create_story.php" -> JSONObject().put("id", 4).put("author_id", json.getString("user_id"))
            else -> null
        }
        return reply(true, data)
    }

    /**
     * Applies one interaction to the publication row or to the comments. It always answers with
     * the publication row, so the reply carries the current counts.
     */
    private fun interact(json: JSONObject, pub: JSONObject): JSONObject {
        val reaction = json.optString("reaction")
        when (json.getString("action")) {
            "REACTION" -> {
                // A repeated reaction is removed and a different one replaces the old. Example:
                // starting with no reaction, LIKE gives likes_count 1. A following DISLIKE takes
                // likes_count back to 0 and sets broken_hearts_count to 1, as the like test
                // expects.
                val old = pub.optString("viewer_reaction")
                if (old.isNotEmpty()) bump(pub, old, -1)
                if (old == reaction) pub.remove("viewer_reaction") else bump(pub.put("viewer_reaction", reaction), reaction, 1)
            }
            "REPOST" -> pub.put("reposts_count", pub.optInt("reposts_count") + 1)
            "COMMENT" -> comments += JSONObject().put("id", nextId++).put("publication_id", pub.getLong("id"))
                .put("user_id", json.getString("user_id")).put("user_username", "ana")
                .put("comment_text", json.getString("comment_text")).put("parent_comment_id", json.opt("parent_comment_id"))
            "COMMENT_REACTION" -> comments.first { it.getLong("id") == json.getLong("comment_id") }.put("likes_count", 1)
            "COMMENT_DELETE" -> json.getLong("comment_id").let { id ->
                comments.removeIf { it.getLong("id") == id || it.optLong("parent_comment_id") == id }
            }
        }
        return pub
    }

    private fun bump(pub: JSONObject, reaction: String, by: Int) {
        // Any reaction other than LIKE goes to broken_hearts_count.
        val key = if (reaction == "LIKE") "likes_count" else "broken_hearts_count"
        pub.put(key, pub.optInt(key) + by)
    }

    /**
     * Envelope with success, an empty message and data. Null data is written as JSON null, so the
     * data key is always present.
     */
    private fun reply(ok: Boolean, data: Any?) =
        MockResponse().setBody(JSONObject().put("success", ok).put("message", "").put("data", data ?: JSONObject.NULL).toString())
}

/**
 * JUnit creates a new instance for each test method, so every test gets its own server and
 * FakeApi.
 */
@RunWith(RobolectricTestRunner::class)
class PublicationsTest {
    // v2 rule: effects run on the test thread (the main thread, as in the app), so state is written where the UI reads it.
    val compose = createComposeRule()

    /** The manifest declares no host activity for compose tests, so it is registered first. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            // compose carries no rule annotation of its own, so this chain is the only place it
            // runs, and it always runs inside this statement after the registration.
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    private val server = MockWebServer()
    private val api = FakeApi()
    private val ana = UserEntity("u1", "ana", "Ana", "ana@example.com")
    private val bob = UserEntity("u2", "bob", "Bob", "bob@example.com")

    /**
     * Sets the base URL before any test sets content, so requests made from composition reach the
     * FakeApi dispatcher.
     */
    @Before
    fun startServer() {
        server.dispatcher = api
        server.start()
        PhpApiClient.baseUrl = server.url("/").toString()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Done when at least one node matches. fetchSemanticsNodes on the whole set returns an empty
     * list rather than failing while nothing matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitTurning(TIMEOUT) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The inverse check by text: done when no node shows the text, used after sheets and dialogs
     * close.
     */
    private fun waitGone(text: String) =
        compose.waitTurning(TIMEOUT) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Counts only JSON bodies for the path, so GET calls never satisfy it.
     */
    private fun waitCall(path: String, count: Int = 1) = compose.waitTurning(TIMEOUT) { api.bodies(path).size >= count }

    /**
     * By default profile openings are collected in a throwaway list and no publication is opened;
     * only the first test passes openId.
     */
    private fun feed(opened: MutableList<UserEntity> = mutableListOf(), openId: Long? = null, onConsumed: () -> Unit = {}) =
        compose.setContent {
            PublicationsFeed(ana, listOf(bob), { opened += it }, publicationIdToOpen = openId, onPublicationConsumed = onConsumed)
        }

    /**
     * Twenty-two rows make the list need a second request. openId 21 is expected to be fetched
     * through get_publication.php, shown, and reported through onPublicationConsumed.
     */
    @Test
    fun feedListsPagesAndOpensTheLinkedPublication() {
        (1L..22L).forEach { api.add(it, bob, "Post $it") }
        var consumed = false
        feed(openId = 21, onConsumed = { consumed = true })
        waitFor(hasText("Post 1"))
        waitFor(hasText("Post 21"))
        assertTrue(consumed)
        assertTrue(api.calls.any { it.first == "get_publication.php" })
        // After Fechar closes the opened publication, the test expects a mark_publication_view.php
        // call, which FakeApi answers through its else branch.
        compose.onNodeWithText("Fechar").performClick()
        waitGone("Post 21")
        assertTrue(api.calls.any { it.first == "mark_publication_view.php" })

        // Scrolling to index 19 should make the feed ask for more, checked as a logged query that
        // contains offset=20.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        compose.waitTurning(TIMEOUT) { api.calls.any { it.first == "get_publications.php" && "offset=20" in it.second } }
        // performScrollToNode throws while Post 22 is not yet in the list, so runCatching turns it
        // into a condition that is retried.
        compose.waitTurning(TIMEOUT) {
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Post 22")) }.isSuccess
        }
    }

    /**
     * Follows FakeApi's toggle. The like sets Curtir to 1. The dislike then moves that count to
     * broken hearts, leaving Não curtir at 1 and Curtir at 0.
     */
    @Test
    fun likeThenDislikeUpdatesCountsAndRepostIsSent() {
        api.add(1, bob, "Olá")
        feed()
        waitFor(hasText("Olá"))
        compose.onNodeWithContentDescription("Curtir").performClick()
        waitFor(hasContentDescription("Curtir") and hasText("1"))
        compose.onNodeWithContentDescription("Não curtir").performClick()
        waitFor(hasContentDescription("Não curtir") and hasText("1"))
        waitFor(hasContentDescription("Curtir") and hasText("0"))
        // The reactions are read from the logged bodies in order, so exactly two reaction requests
        // must have been sent before the repost.
        assertEquals(listOf("LIKE", "DISLIKE"), api.bodies("publication_interaction.php").map { it.getString("reaction") })

        compose.onNodeWithContentDescription("Republicar").performClick()
        waitFor(hasContentDescription("Republicar") and hasText("1"))
        assertEquals("REPOST", api.bodies("publication_interaction.php").last().getString("action"))
    }

    @Test
    fun commentReplyReactAndDeleteWhileBlankIsNotSent() {
        api.add(1, bob, "Olá")
        feed()
        waitFor(hasText("Olá"))
        compose.onNodeWithContentDescription("Comentar").performClick()
        waitFor(hasText("Comentários (0)"))
        val field = { compose.onAllNodes(hasSetTextAction()).onLast() }

        // A whitespace-only draft: after waitForIdle, no interaction body may have been logged.
        field().performTextInput("   ")
        compose.onNodeWithText("Enviar").performClick()
        compose.waitForIdle()
        assertTrue(api.bodies("publication_interaction.php").isEmpty())

        // Clearance is needed because the field still holds the spaces.
        field().performTextClearance()
        // Typing @bo offers @bob, and picking it completes the mention, which gives the text
        // asserted below.
        field().performTextInput("Muito bom @bo")
        compose.onNodeWithText("@bob").performClick()
        compose.onNodeWithText("Enviar").performClick()
        waitFor(hasText("Muito bom @bob"))
        assertEquals("Muito bom @bob", api.bodies("publication_interaction.php").single().getString("comment_text"))

        // The first comment got id 100 from nextId, so the reply must carry parent_comment_id 100.
        compose.onNodeWithText("Responder").performClick()
        compose.onNodeWithText("Respondendo a @ana").assertExists()
        field().performTextInput("Obrigado")
        compose.onNodeWithText("Enviar").performClick()
        waitFor(hasText("Ver 1 respostas"))
        val reply = api.bodies("publication_interaction.php").last()
        assertEquals(100L, reply.getLong("parent_comment_id"))
        compose.onNodeWithText("Ver 1 respostas").performClick()
        waitFor(hasText("Obrigado"))

        // Clicks the first like button. FakeApi sets likes_count to 1 on the chosen comment, and
        // the check only needs one like button to show 1.
        compose.onAllNodesWithContentDescription("Curtir comentário").onFirst().performClick()
        waitFor(hasContentDescription("Curtir comentário") and hasText("1"))
        assertEquals("COMMENT_REACTION", api.bodies("publication_interaction.php").last().getString("action"))

        // Deleting the first comment, id 100, makes FakeApi drop its reply as well.
        compose.onAllNodesWithContentDescription("Apagar comentário").onFirst().performClick()
        waitGone("Muito bom @bob")
        val delete = api.bodies("publication_interaction.php").last()
        assertEquals("COMMENT_DELETE" to 100L, delete.getString("action") to delete.getLong("comment_id"))
    }

    @Test
    @Config(qualifiers = "h1400dp")
    fun composerPublishesTextThenPhoto() {
        // A small real file, so the picked Uri can be opened and uploaded.
        val picked = Uri.fromFile(File.createTempFile("foto", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        // A registry whose onLaunch answers at once with the file Uri, so the photo picker returns
        // without starting any activity.
        val registry = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, picked)
                }
            }
        }
        // messages collects the composer's error texts, and published counts successful publishes.
        val messages = mutableListOf<String>()
        var published = 0
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides registry) {
                PublicationComposer(ana, listOf(bob), { published++ }, { messages += it }, {})
            }
        }
        compose.onNodeWithText("Legenda do post").performScrollTo().performTextInput("Meu texto")
        compose.onNodeWithText("@bob").performScrollTo().performClick()
        // Refusing create_publication.php makes the first attempt fail with the message asserted
        // next; the refused call is still logged.
        api.refused = setOf("create_publication.php")
        compose.onNodeWithText("Publicar").performScrollTo().performClick()
        compose.waitTurning(TIMEOUT) { messages.isNotEmpty() }
        assertEquals("Não foi possível publicar", messages.single())

        // With the refusal lifted, the same draft is sent again. last() picks this call over the
        // refused one in the log.
        api.refused = emptySet()
        compose.onNodeWithText("Publicar").performClick()
        compose.waitTurning(TIMEOUT) { published == 1 }
        val text = api.bodies("create_publication.php").last()
        assertEquals("TEXT" to "Meu texto", text.getString("publication_type") to text.getString("text_content"))
        // The @bob mention picked above is sent as his id in mentioned_user_ids.
        assertEquals("u2", text.getJSONArray("mentioned_user_ids").getString(0))

        // In the photo flow the upload comes first, and the media_url it returns must be passed on
        // in the create body.
        compose.onNodeWithText("Foto").performScrollTo().performClick()
        compose.onNodeWithText("Escolher foto").performScrollTo().performClick()
        compose.onNodeWithText("Publicar").performScrollTo().performClick()
        compose.waitTurning(TIMEOUT) { published == 2 }
        // The upload is looked up in calls, not bodies, because its payload is not a JSON object;
        // single also proves there was only one upload.
        assertTrue(api.calls.single { it.first == "upload_publication_media.php" }.second.contains("IMAGE"))
        val photo = api.bodies("create_publication.php").last()
        assertEquals("IMAGE" to "https://cdn.example/m1.jpg", photo.getString("publication_type") to photo.getString("media_url"))
    }

    @Test
    @Config(qualifiers = "h1400dp")
    fun overlayTextFollowsTheDragAndIsPublishedWhereDropped() {
        var published = 0
        compose.setContent { PublicationComposer(ana, emptyList(), { published++ }, {}, {}) }
        compose.onNodeWithText("Legenda do post").performTextInput("Com texto")
        compose.onNodeWithText("Texto sobre a midia").performTextInput("Oi")
        // The drag distance is measured in units of the overlay text field's width.
        val width = compose.onNodeWithText("Texto sobre a midia").fetchSemanticsNode().size.width
        // Each step is its own input, so the screen recomposes with the reported position between steps.
        val overlay = compose.onNode(hasText("Oi") and !hasSetTextAction())
        overlay.performTouchInput { down(center) }
        // Four moves of width/16 add up to a quarter width to the right of center, so 0.5 + 0.25 =
        // 0.75 before slop, inside 0.08 of 0.7. The drag has no vertical part, so y stays near
        // 0.5.
        repeat(4) { overlay.performTouchInput { moveBy(Offset(width / 16f, 0f)) } }
        overlay.performTouchInput { up() }
        compose.onNodeWithText("Publicar").performScrollTo().performClick()
        compose.waitTurning(TIMEOUT) { published == 1 }
        val sent = api.bodies("create_publication.php").single()
        assertEquals(0.7, sent.getDouble("overlay_x"), 0.08) // a quarter of the box, less the touch slop
        assertEquals(0.5, sent.getDouble("overlay_y"), 0.05)
    }

    @Test
    fun myPublicationsAreEditedAndDeleted() {
        // FakeApi filters get_user_publications.php by author_id, so the row by bob must not
        // appear.
        api.add(1, ana, "Texto antigo")
        api.add(2, bob, "Post do bob")
        compose.setContent { PublicationManager(ana, emptyList(), {}) }
        waitFor(hasText("Texto antigo"))
        compose.onNodeWithText("Post do bob").assertDoesNotExist()

        // The edit sends publication_id, user_id and the new text. FakeApi stores the text, so the
        // list then shows Texto novo.
        compose.onNodeWithText("Editar").performClick()
        compose.onNode(hasSetTextAction() and hasText("Texto")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("Texto")).performTextInput("Texto novo")
        compose.onNodeWithText("Salvar").performClick()
        waitFor(hasText("Publicacao atualizada"))
        waitFor(hasText("Texto novo"))
        val update = api.bodies("update_publication.php").single()
        assertEquals(listOf(1L, "u1", "Texto novo"), listOf(update.getLong("publication_id"), update.getString("user_id"), update.getString("text_content")))

        // The first delete is refused and shows the error. The row stays, so the second Excluir
        // still finds it, and removing it leaves the empty-state text.
        api.refused = setOf("delete_publication.php")
        compose.onNodeWithText("Excluir").performClick()
        waitFor(hasText("Não foi possível apagar"))
        api.refused = emptySet()
        compose.onNodeWithText("Excluir").performClick()
        waitFor(hasText("Nenhuma publicação ainda"))
    }

    @Test
    fun sharesToAChatAndToTheStory() {
        api.add(1, bob, "Olá")
        feed()
        waitFor(hasText("Olá"))
        // Sharing to a chat sends an encrypted payload; decrypting it with both user ids must give
        // the publication's deep link.
        compose.onNodeWithContentDescription("Compartilhar").performClick()
        compose.onNodeWithText("Enviar em conversa").performClick()
        compose.onNodeWithText("@bob").performClick()
        waitCall("send_message.php")
        val sent = api.bodies("send_message.php").single()
        assertEquals("u2", sent.getString("receiver_id"))
        assertEquals(publicationDeepLink(1), MessageCrypto.decrypt(sent.getString("encrypted_payload"), sent.getString("nonce"), "u1", "u2"))
        waitGone("Postar no story")

        compose.onNodeWithContentDescription("Compartilhar").performClick()
        // Sharing to the story posts the deep link as link_url with TEXT type and shows a toast.
        compose.onNodeWithText("Postar no story").performClick()
        waitGone("Postar no story")
        val story = api.bodies("create_story.php").single()
        assertEquals("TEXT" to publicationDeepLink(1), story.getString("story_type") to story.getString("link_url"))
        assertEquals("Story publicado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun likesListOpensAProfile() {
        // likes_count 1 on the seeded row is what the test expects to reveal Ver curtidas; the
        // likes list always returns bob.
        api.add(1, ana, "Meu post").put("likes_count", 1)
        val opened = mutableListOf<UserEntity>()
        feed(opened)
        waitFor(hasText("Ver curtidas"))
        compose.onNodeWithText("Ver curtidas").performClick()
        waitFor(hasText("@bob"))
        // Picking a liker must report that user through the feed's profile callback and close the
        // Curtidas sheet.
        compose.onNodeWithText("@bob").performClick()
        assertEquals("u2", opened.single().id)
        compose.onNodeWithText("Curtidas").assertDoesNotExist()
    }
}
