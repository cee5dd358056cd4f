/*
 * Drives the chat screen, the conversation list and the audio-draft sender against a MockWebServer
 * that acts as both the HTTP API and the realtime WebSocket. Every HTTP request is recorded as a
 * Call and answered from a per-test route table inside the server's success envelope. Frames that
 * the client sends over the socket queue up for the test thread to poll. Tests register routes
 * first, then compose the UI or connect the realtime client, then wait on screen text or on
 * recorded calls. The dispatcher's threads and the test thread share this state, so the
 * collections are concurrent or locked.
 */
package com.example.ui.home

import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.resetAppDatabase
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpMessageDto
import com.example.data.remote.PrimeRealtimeClient
import com.example.service.MessageCrypto
import com.example.waitTurning
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    // The compose rule's host activity is not in the app's manifest.
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        // Registers the activity by name under the app's package, so the compose rule at order 1
        // can start it.
        override fun before() {
            shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
                .addOrUpdateActivity(ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = "com.example" })
        }
    }

    // v2 rule: effects run on the test thread (the main thread, as in the app), so state is written where the UI reads it.
    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * One recorded HTTP request: the path without its leading slash, a lookup for its query
     * parameters, and its body read once as UTF-8.
     */
    private class Call(val path: String, val query: (String) -> String?, val body: String)

    private val server = MockWebServer()
    /**
     * Appended on the server's threads and read by the test thread, so it is a copy-on-write list.
     */
    private val calls = CopyOnWriteArrayList<Call>()
    /**
     * Maps each path to a handler. The handler's return value becomes the envelope's data; a
     * missing route or a null return sends data as JSON null.
     */
    private val routes = HashMap<String, (Call) -> Any?>()
    /**
     * Holds frames the client sent on the realtime socket, decoded on the server side. Tests poll
     * with a timeout, so a missing frame fails the test instead of hanging it.
     */
    private val frames = LinkedBlockingQueue<JSONObject>()
    /**
     * Set by the server's onOpen on its own thread and polled by the test, so it is volatile;
     * non-null means the client's socket has opened.
     */
    @Volatile private var socket: WebSocket? = null

    private val me = UserEntity("me", "eu", "Eu", "eu@example.com")
    private val chat = PhpConversationDto(7, "peer", "Ana", "ana", "")

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val path = url.encodedPath.removePrefix("/")
                // The realtime path is upgraded to a WebSocket and is never recorded in calls or
                // routed.
                if (path == "realtime") {
                    return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                        override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }
                        // Answering the client's close completes the close handshake from the
                        // server side.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                    })
                }
                // The body buffer can be read only once, so it is captured here for both the route
                // handler and later assertions.
                val call = Call(path, { url.queryParameter(it) }, request.body.readUtf8())
                calls += call
                // The lock covers only the lookup; the handler runs outside it.
                val data = synchronized(routes) { routes[path] }?.invoke(call)
                return MockResponse().setBody(JSONObject().put("success", true).put("data", data ?: JSONObject.NULL).toString())
            }
        }
        server.start()
        // Points the API client at this server; the realtime client gets its URL separately in
        // connectRealtime.
        PhpApiClient.baseUrl = server.url("/").toString()
        resetAppDatabase()
    }

    @After
    fun tearDown() {
        // The realtime client is closed while the server is still up to answer its close.
        PrimeRealtimeClient.close()
        server.shutdown()
    }

    /**
     * A later route for the same path replaces the earlier one.
     */
    private fun route(path: String, answer: (Call) -> Any?) = synchronized(routes) { routes[path] = answer }

    /**
     * Builds one message in conversation 7 as the server returns it. The receiver is whichever of
     * me and peer did not send it, and a non-null text is encrypted for that pair, so the client
     * has to decrypt it. A null text leaves payload and nonce null, for media messages or for
     * routes that fill them in afterwards. The minute of created_at is id % 60, so id 11 gets
     * minute 11.
     */
    private fun msg(id: Long, from: String, text: String?, type: String = "TEXT", mediaUrl: String? = null): JSONObject {
        val to = if (from == "me") "peer" else "me"
        val sealed = text?.let { MessageCrypto.encrypt(it, from, to) }
        return JSONObject().put("id", id).put("conversation_id", 7).put("sender_id", from).put("receiver_id", to)
            .put("message_type", type).put("encrypted_payload", sealed?.first ?: JSONObject.NULL)
            .put("nonce", sealed?.second ?: JSONObject.NULL).put("media_url", mediaUrl ?: JSONObject.NULL)
            .put("created_at", "2025-03-01 10:%02d:00".format(id % 60))
    }

    /**
     * One page of messages; more = true tells the client that older messages exist before this
     * page.
     */
    private fun page(vararg messages: JSONObject, more: Boolean = false) =
        JSONObject().put("conversation_id", 7).put("messages", JSONArray(messages.toList())).put("has_more_before", more)

    /** get_messages.php: [first] for the newest page, [after] after an id, [before] before one. */
    private fun messages(first: () -> JSONObject, after: (Long) -> JSONObject = { page() }, before: (Long) -> JSONObject = { page() }) =
        route("get_messages.php") { c ->
            val a = c.query("after_id")!!.toLong()
            val b = c.query("before_id")!!.toLong()
            // A positive after_id asks for newer messages; otherwise a positive before_id asks for
            // older ones; otherwise the newest page is returned. Both parameters must be sent,
            // since a missing one throws inside the dispatcher. With the default handlers, a
            // request after or before an id gets an empty page.
            when { a > 0 -> after(a); b > 0 -> before(b); else -> first() }
        }

    /**
     * Returns the requests recorded so far for one path, in arrival order.
     */
    private fun calls(path: String) = calls.filter { it.path == path }

    /**
     * Waits up to 20 s until the text is on screen, or until it is gone when present is false.
     */
    private fun waitText(text: String, present: Boolean = true) = rule.waitTurning(20_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Top edge in root coordinates; a smaller value is higher on screen, which the ordering checks
     * compare.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun connectRealtime() {
        PrimeRealtimeClient.connect("me", server.url("/realtime").toString())
        // Once the server's onOpen has run, frames the client sends after this point reach frames.
        rule.waitTurning(20_000) { socket != null }
    }

    /**
     * The blocked lambda is read during composition, so when it reads Compose state the view
     * recomposes with the new value.
     */
    private fun openChat(blocked: () -> Boolean = { false }) =
        rule.setContent { ChatView(chat, me, blocked(), emptyList(), onBack = {}) }

    @Test
    fun opensAConversationWithItsMessagesInOrderDecryptedAndMarksThemRead() {
        messages({ page(msg(1, "peer", "Oi, tudo bem?"), msg(2, "me", "Tudo ótimo")) })
        openChat()
        waitText("Tudo ótimo")
        // The older message from the peer sits above the newer one sent by me.
        assertTrue(top("Oi, tudo bem?") < top("Tudo ótimo"))
        rule.waitTurning(20_000) { calls("mark_messages_read.php").isNotEmpty() }
        // Message 2 is my own, so the newest message received from the peer, id 1, is what gets
        // marked read.
        assertEquals(1, JSONObject(calls("mark_messages_read.php").single().body).getLong("up_to_message_id"))
    }

    @Test
    fun sendsATextEncryptedShowsItAndAnnouncesIt() {
        messages({ page() })
        route("send_message.php") { c ->
            val sent = JSONObject(c.body)
            // Echoes the client's own ciphertext and nonce back as message 5, so the bubble shown
            // comes from the server's answer.
            msg(5, "me", null).put("encrypted_payload", sent.getString("encrypted_payload")).put("nonce", sent.getString("nonce"))
        }
        connectRealtime()
        openChat()
        rule.onNode(hasSetTextAction()).performTextInput("Olá, Ana!")
        rule.onNodeWithContentDescription("Enviar").performClick()
        // Matches a node with the text that is not the input field, which means the sent bubble
        // rather than the typed text.
        rule.waitTurning(20_000) { rule.onAllNodes(hasText("Olá, Ana!") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val sent = JSONObject(calls("send_message.php").single().body)
        // The request carries only ciphertext; the plaintext greeting never appears in its body.
        assertFalse(sent.toString().contains("Olá"))
        assertEquals("Olá, Ana!", MessageCrypto.decrypt(sent.getString("encrypted_payload"), sent.getString("nonce"), "peer", "me"))
        assertEquals(1, calls("notify_message.php").size)
        // Skips other frames such as hello. If nothing arrives within 20 s, poll returns null, the
        // sequence ends and first() throws.
        val frame = generateSequence { frames.poll(20, TimeUnit.SECONDS) }.first { it.optString("type") == "message_changed" }
        assertEquals("sent" to 5L, frame.getString("action") to frame.getLong("message_id"))
    }

    @Test
    fun aBlankTextOrABlockedPeerSendsNothing() {
        var blocked by mutableStateOf(false)
        messages({ page() })
        openChat { blocked }
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithContentDescription("Enviar").performClick()
        // Lets the blank attempt settle before the block is switched on.
        rule.waitForIdle()
        // Writing the state recomposes the chat through openChat's lambda with the peer blocked.
        blocked = true
        rule.onNode(hasSetTextAction()).performTextInput("oi")
        rule.onNodeWithContentDescription("Enviar").performClick()
        waitText("Desbloqueie este usuário para enviar mensagens")
        assertTrue(calls("send_message.php").isEmpty())
    }

    @Test
    fun loadsOlderMessagesAtTheTopOfTheList() {
        messages(
            first = { page(msg(10, "peer", "décima"), msg(11, "me", "décima primeira"), more = true) },
            before = { page(msg(8, "peer", "oitava"), msg(9, "me", "nona")) },
        )
        openChat()
        waitText("oitava")
        // The first page has more = true, so exactly one older-page request is made, asking for
        // messages before the oldest shown id, 10.
        assertEquals("10", calls("get_messages.php").single { it.query("before_id") != "0" }.query("before_id"))
        assertTrue(top("nona") < top("décima"))
    }

    @Test
    fun deletesOneMessageForEveryoneAndAnotherForMe() {
        val kept = mutableMapOf(1L to "primeira", 2L to "segunda")
        // The page is rebuilt from kept on every request, so a reload after a delete no longer
        // contains the deleted message.
        messages({ page(*kept.map { (id, text) -> msg(id, "me", text) }.toTypedArray()) })
        // Removes the message named in the request body and answers with null data.
        route("delete_message.php") { kept.remove(JSONObject(it.body).getLong("message_id")); null }
        openChat()
        waitText("segunda")
        rule.onNodeWithText("primeira").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Apagar para todos").performClick()
        waitText("primeira", present = false)
        rule.onNodeWithText("segunda").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Apagar para mim").performClick()
        waitText("segunda", present = false)
        val deletes = calls("delete_message.php").map { JSONObject(it.body) }
        // Each delete sends the message id with its scope: everyone for the first message and me
        // for the second.
        assertEquals(listOf(1L to "everyone", 2L to "me"), deletes.map { it.getLong("message_id") to it.getString("delete_for") })
    }

    @Test
    fun clearsTheConversation() {
        var cleared = false
        // Once the clear route has run, every later load returns an empty page.
        messages({ if (cleared) page() else page(msg(1, "peer", "antiga"), msg(2, "me", "recente")) })
        route("clear_conversation.php") { cleared = true; null }
        openChat()
        waitText("recente")
        rule.onNodeWithContentDescription("Mais opções").performClick()
        rule.onNodeWithText("Limpar conversa").performClick()
        waitText("recente", present = false)
        assertEquals("peer", JSONObject(calls("clear_conversation.php").single().body).getString("peer_id"))
        assertTrue(rule.onAllNodesWithText("antiga").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aRealtimeMessageChangedReloadsTheOpenChat() {
        var open by mutableStateOf(true)
        messages({ page(msg(1, "peer", "oi")) }, after = { page(msg(2, "peer", "chegou agora")) })
        connectRealtime()
        // Reading open here lets the test remove the chat from composition later.
        rule.setContent { if (open) ChatView(chat, me, false, emptyList(), onBack = {}) }
        waitText("oi")
        // While the chat is composed, the realtime client records its peer as the active one.
        assertEquals("peer", PrimeRealtimeClient.activeChatPeerId)
        // Sent from the server side, as if another client had changed message 2 in this
        // conversation.
        socket!!.send("""{"type":"message_changed","sender_id":"peer","receiver_id":"me","conversation_id":7,"message_id":2,"action":"sent"}""")
        waitText("chegou agora")
        // The reload asks only for messages after id 1, the newest one already shown.
        assertEquals("1", calls("get_messages.php").last().query("after_id"))
        open = false
        rule.waitForIdle()
        // Removing the chat from composition clears the active peer.
        assertNull(PrimeRealtimeClient.activeChatPeerId)
    }

    @Test
    fun realtimeReconnectSendsPresenceAgainAndAReplacedSocketLeavesTheNewOneLive() {
        // Returns the next frame's type, or null when nothing arrives within 10 s.
        fun next() = frames.poll(10, TimeUnit.SECONDS)?.optString("type")
        connectRealtime()
        assertEquals("hello", next())
        PrimeRealtimeClient.sendPresence("me", "peer", "IDLE", true, true)
        assertEquals("presence", next())
        // The connection drops: the client's socket fails.
        (PrimeRealtimeClient::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(null) as WebSocket).cancel()
        // After the failure, the client reconnects by itself, sends hello again and resends the
        // last presence.
        assertEquals("hello" to "presence", next() to next())

        // Connecting as a different user replaces the live socket with a new one.
        PrimeRealtimeClient.connect("ana", server.url("/realtime").toString())
        assertEquals("hello", next())
        Thread.sleep(1_000) // the replaced socket's close completes meanwhile
        PrimeRealtimeClient.sendAppChanged("ana", "publication", "created", 5)
        // The app-change frame still goes out on the new socket after the replaced socket has
        // finished closing.
        assertEquals("publication_changed", next())
    }

    @Test
    fun anAudioDraftIsUploadedAndSent() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A 3000-byte draft file in the cache dir; the assertions below expect the action to
        // delete it after sending.
        val draft = File(app.cacheDir, "audio_draft_test.m4a").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        route("upload_message_media.php") {
            // The upload answers with the stored file's URL, type and size; the send route then
            // echoes that URL back as audio message 9.
            JSONObject().put("media_url", server.url("/uploads/a.m4a").toString()).put("media_mime", "audio/mp4").put("media_size", 3000)
        }
        route("send_message.php") { c -> msg(9, "me", null, "AUDIO", JSONObject(c.body).getString("media_url")) }
        messages({ page() }, after = { page() })
        val draftFile = mutableStateOf<File?>(draft)
        val seconds = mutableIntStateOf(4)
        val uploadJob = mutableStateOf<Job?>(null)
        val uploadState = mutableStateOf<MessageUploadState?>(null)
        val shown = mutableStateOf(listOf<PhpMessageDto>())
        val sendError = mutableStateOf("")
        // Invoked directly, outside Compose, with plain state holders; the upload runs on the IO
        // scope and its job is written to uploadJob.
        SendAudioDraftAction(
            draftFile, seconds, CoroutineScope(Dispatchers.IO), uploadJob, chat, me, false, sendError, app,
            AppDatabase.getInstance(app).messageDao(), mutableStateOf(false), uploadState, mutableStateOf(true),
            mutableStateOf(true), chatConversationKey("me", "peer"), mutableStateOf(true), shown, mutableStateOf(false),
            mutableStateOf(true), mutableLongStateOf(0L),
        ).invoke()
        // Waits for the whole upload and send to finish before the recorded calls are read.
        runBlocking { uploadJob.value!!.join() }
        val upload = calls("upload_message_media.php").single().body
        // The multipart body contains the message_type field name, the AUDIO value and the draft's
        // file name.
        assertTrue(upload.contains("name=\"message_type\"") && upload.contains("AUDIO") && upload.contains("audio_draft_test.m4a"))
        val sent = JSONObject(calls("send_message.php").single().body)
        assertEquals("AUDIO" to server.url("/uploads/a.m4a").toString(), sent.getString("message_type") to sent.getString("media_url"))
        assertEquals("" to listOf(9L), sendError.value to shown.value.map { it.id })
        // After a successful send the draft is cleared: the file reference and the seconds reset,
        // the file is deleted, and no upload state remains.
        assertTrue(draftFile.value == null && seconds.intValue == 0 && !draft.exists() && uploadState.value == null)
    }

    /**
     * Builds one conversation row as the server lists it, with the username set to the lowercase
     * of the name.
     */
    private fun conversation(id: Long, peer: String, name: String, unread: Int) = JSONObject().put("conversation_id", id)
        .put("peer_id", peer).put("peer_name", name).put("peer_username", name.lowercase()).put("peer_avatar", "").put("unread_count", unread)

    @Test
    fun theConversationListShowsUnreadCountsAndOpeningOneZeroesItsCount() {
        var opened: PhpConversationDto? = null
        // Once Ana's chat is open the server counts her messages read, should the list reload.
        route("get_conversations.php") { JSONArray(listOf(conversation(7, "peer", "Ana", if (opened == null) 3 else 0), conversation(8, "bia", "Bia", 2))) }
        route("get_assigned_support_chats.php") { JSONArray(listOf(JSONObject().put("session_id", 1).put("session_token", "t1").put("contact", "visitante@example.com"))) }
        val totals = CopyOnWriteArrayList<Int>()
        var support: String? = null
        rule.setContent {
            // The callback that fills totals receives the summed unread count; the last callback
            // receives the tapped support chat.
            ConversationsTab(me, emptyList(), { opened = it }, {}, { totals += it }, { support = it.sessionToken })
        }
        waitText("3")
        // 3 + 2 unread messages across both conversations.
        assertEquals(5, totals.last())
        rule.onNodeWithText("2").assertExists()
        rule.onNodeWithText("Ana").performClick()
        waitText("3", present = false)
        // The opened conversation is handed over with its count already zeroed.
        assertEquals("peer" to 0, opened!!.peerId to opened!!.unreadCount)
        // Only the other conversation's 2 unread messages remain.
        assertEquals(2, totals.last())
        rule.onNodeWithText("visitante@example.com").performClick()
        // Tapping the support chat's contact hands over that session's token.
        assertEquals("t1", support)
    }

    @Test
    fun anOpenedMessageNotificationOpensThatChat() {
        route("get_conversations.php") { JSONArray(listOf(conversation(7, "peer", "Ana", 1), conversation(8, "bia", "Bia", 4))) }
        var opened: PhpConversationDto? = null
        var consumed = false
        rule.setContent {
            // Given a highlighted peer id, the tab opens that conversation by itself once the list
            // loads, then reports the highlight as consumed.
            ConversationsTab(me, emptyList(), { opened = it }, {}, {}, {}, highlightPeerId = "bia", onHighlightConsumed = { consumed = true })
        }
        rule.waitTurning(20_000) { consumed }
        // The highlighted conversation, not the first one, is opened, with its 4 unread zeroed.
        assertEquals("bia" to 0, opened!!.peerId to opened!!.unreadCount)
    }
}
