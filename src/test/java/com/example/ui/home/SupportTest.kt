/*
 * Drives the support chat screens under Robolectric against a MockWebServer that serves both the
 * PHP API and the realtime WebSocket. The dispatcher set up in setUp records each HTTP request as
 * a Call. It answers from the routes table, wrapped in a success/message/data envelope. It
 * upgrades the realtime path to a socket: frames the app sends there go into frames, and open
 * sockets are kept by their user_id query parameter. Each test registers routes, renders a
 * composable with the compose rule, and then waits on recorded calls, socket frames, toasts and
 * shared preferences. Returning the FAIL sentinel from a route turns its answer into a failure.
 */
package com.example.ui.home

import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PrimeRealtimeClient
import com.example.ui.auth.AuthStringsPtBr
import com.example.ui.auth.SupportRequestDialog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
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
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    /**
     * Runs before the compose rule (order 1) and registers ComponentActivity in Robolectric's
     * package manager, so the compose rule can launch it as the host of the content under test.
     */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
                .addOrUpdateActivity(ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = "com.example" })
        }
    }

    // v2: effects run on the test thread (as on the main thread in the app), so collectors may toast.
    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * One recorded HTTP request: its path without the leading slash, a lookup of its query
     * parameters by name, and its body read once as UTF-8 text.
     */
    private class Call(val path: String, val query: (String) -> String?, val body: String)

    private val server = MockWebServer()
    /**
     * Appended on MockWebServer's dispatcher thread and read on the test thread, hence a
     * copy-on-write list.
     */
    private val calls = CopyOnWriteArrayList<Call>()
    /**
     * Answers keyed by path. It is a plain HashMap, so route() and the dispatcher touch it only
     * inside synchronized(routes). A path with no route gets success true with null data.
     */
    private val routes = HashMap<String, (Call) -> Any?>()
    /**
     * Every JSON frame the app sends on any realtime socket, in arrival order; frame() takes from
     * it.
     */
    private val frames = LinkedBlockingQueue<JSONObject>()
    /**
     * Server-side end of each realtime connection, keyed by the user_id query parameter the app
     * connected with, such as "agent" or "support_session:<token>".
     */
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    /**
     * Support chat history that the messages route serves whole; the send route and agentMessage
     * append to it, and new ids are its size plus one.
     */
    private val messages = CopyOnWriteArrayList<JSONObject>()
    /**
     * A getter, so each use reads the app's primegran_support preferences afresh; the tests seed
     * and read the visitor's session_token there.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("primegran_support", Context.MODE_PRIVATE)

    private val strings = AuthStringsPtBr

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // Routes are keyed without the leading slash, e.g. "/start_support_chat.php"
                // becomes "start_support_chat.php".
                val path = url.encodedPath.removePrefix("/")
                if (path == "realtime") {
                    return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        // The socket is kept only once the handshake is done, so socket() waits on
                        // this map rather than on the request.
                        override fun onOpen(webSocket: WebSocket, response: Response) { sockets[url.queryParameter("user_id")!!] = webSocket }
                        // Frames from the app arrive on the server's reader thread; the queue
                        // hands them to the test thread.
                        override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }
                        // Answers the app's close so the close handshake can complete when the app
                        // shuts its socket.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                    })
                }
                // The request body can be read only once, so it is captured here before any route
                // sees it.
                val call = Call(path, { url.queryParameter(it) }, request.body.readUtf8())
                calls += call
                // Only the lookup holds the lock; the answer itself runs unlocked.
                val data = synchronized(routes) { routes[path] }?.invoke(call)
                // Only the FAIL sentinel counts as failure; any other value, null included, gives
                // success.
                val ok = data != FAIL
                // Builds the API envelope: FAIL gives
                // {"success":false,"message":"indisponível","data":null}, and a null answer gives
                // success true with data null.
                return MockResponse().setBody(JSONObject().put("success", ok).put("message", if (ok) "" else "indisponível").put("data", data.takeIf { ok } ?: JSONObject.NULL).toString())
            }
        }
        server.start()
        // Points the app's API client at this server, so every API request reaches the dispatcher
        // above.
        PhpApiClient.baseUrl = server.url("/").toString()
        // Sends the app to the /realtime path of this same server, which the dispatcher upgrades
        // to a WebSocket.
        route("get_realtime_config.php") { JSONObject().put("ws_url", server.url("/realtime").toString()) }
        // Serves the whole history with session 3 each time, whatever the request asks.
        route("get_support_chat_messages.php") { JSONObject().put("session_id", 3).put("messages", JSONArray(messages)) }
        // Echoes the sent message back as saved, with the next id, and appends it so the next
        // history fetch includes it.
        route("send_support_chat_message.php") { c ->
            val sent = JSONObject(c.body)
            JSONObject().put("id", messages.size + 1L).put("session_id", 3).put("sender_type", sent.getString("sender_type"))
                .put("body", sent.getString("body")).also { messages += it }
        }
    }

    @After
    fun tearDown() {
        // The realtime client is reached through a static object, so its connection is closed here
        // before the server stops rather than carried into the next test.
        PrimeRealtimeClient.close()
        server.shutdown()
    }

    private fun route(path: String, answer: (Call) -> Any?) = synchronized(routes) { routes[path] = answer }

    private fun calls(path: String) = calls.filter { it.path == path }

    /**
     * Editable nodes are excluded, so text the test typed into a field does not count as shown.
     * waitUntil throws once 20 seconds pass.
     */
    private fun waitText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    }

    /** The next frame of [type] the app sent; the wait lets the app's coroutines run. */
    private fun frame(type: String): JSONObject {
        var found: JSONObject? = null
        // Polls the queue until a frame of this type turns up. Frames of other types polled on the
        // way are dropped, so a later call cannot find them.
        rule.waitUntil(20_000) { generateSequence { frames.poll() }.firstOrNull { it.optString("type") == type }?.also { found = it } != null }
        return found!!
    }

    /** The realtime socket the app opened as [user], once open. */
    private fun socket(user: String): WebSocket {
        // The socket appears only after the app connects with that user_id, which needs the app's
        // coroutines to run during the wait.
        rule.waitUntil(20_000) { sockets[user] != null }
        return sockets[user]!!
    }

    /**
     * Pushes a support_chat_changed event from the server side to the socket opened as user.
     */
    private fun push(user: String, token: String, action: String) =
        socket(user).send(JSONObject().put("type", "support_chat_changed").put("session_token", token).put("action", action).toString())

    /**
     * An editable node matched by the label text the tests pass.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /** start_support_chat.php answers each token with its session, RESOLVIDO for those in [resolved]. */
    private fun sessions(vararg resolved: String) = route("start_support_chat.php") { c ->
        val token = JSONObject(c.body).getString("session_token")
        // Every session shares id 3 and the assigned support user agent; only the status differs
        // per token.
        JSONObject().put("session_id", 3).put("session_token", token).put("assigned_support_user_id", "agent")
            .put("status", if (token in resolved) "RESOLVIDO" else "ABERTO")
    }

    /**
     * The dialog's case callback adds (contact, details) pairs to cases; the last argument is an
     * empty lambda.
     */
    private fun openVisitorDialog(cases: MutableList<Pair<String, String>> = mutableListOf()) =
        rule.setContent { SupportRequestDialog(strings, { contact, details -> cases += contact to details }, {}) }

    /** The visitor's session token once its realtime channel is open. */
    private fun visitorToken(): String {
        // Both conditions must hold: a stored token, and a socket the app opened with user_id
        // support_session:<token>. Only then will events pushed there be received.
        rule.waitUntil(20_000) { prefs.getString("session_token", null)?.let { sockets["support_session:$it"] } != null }
        return prefs.getString("session_token", null)!!
    }

    private fun sendVisitorMessage(text: String) {
        // Types the text, taps send, and waits until the text shows outside any field.
        field(strings.message).performTextInput(text)
        rule.onNodeWithText(strings.send).performClick()
        waitText(text)
    }

    /**
     * A support reply numbered after the current history; it reaches the app only when the app
     * next fetches messages.
     */
    private fun agentMessage(body: String) = JSONObject().put("id", messages.size + 1L).put("session_id", 3).put("sender_type", "SUPORTE").put("body", body)

    @Test
    fun aVisitorSendsAMessageFilesACaseAndSeesTheAgentsReplyAfterARealtimeEvent() {
        // No token is resolved, so the visitor's new session stays ABERTO.
        sessions()
        val cases = mutableListOf<Pair<String, String>>()
        openVisitorDialog(cases)
        // The app creates and stores its own token; the test only reads it back.
        val token = visitorToken()
        field(strings.contact).performTextInput("ana@example.com")
        sendVisitorMessage("Não consigo entrar")
        val sent = JSONObject(calls("send_support_chat_message.php").single().body)
        // The first message carries the session token, the VISITANTE sender type and the contact
        // typed before it.
        assertEquals(listOf(token, "VISITANTE", "ana@example.com"), listOf(sent["session_token"], sent["sender_type"], sent["contact"]))
        // Sending the first message also files a case through the dialog's callback, with the
        // typed contact and the message as details.
        assertEquals(listOf("ana@example.com" to "Não consigo entrar"), cases)
        // After sending, the app announces the change on its realtime socket, with action message
        // and its own token.
        assertEquals("message" to token, frame("support_chat_changed").let { it["action"] to it["session_token"] })

        // The reply is added on the server first. The pushed event then makes the app fetch and
        // show it, along with the supportReplied toast.
        messages += agentMessage("Vamos verificar")
        push("support_session:$token", token, "message")
        waitText("Vamos verificar")
        assertEquals(strings.supportReplied, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aResolvedSessionOnOpeningOrByARealtimeEventGivesWayToAFreshOne() {
        // A stored token that the start route reports as RESOLVIDO, so opening the dialog must
        // replace it with a new one.
        prefs.edit().putString("session_token", "old").apply()
        sessions("old")
        openVisitorDialog()
        rule.waitUntil(20_000) { prefs.getString("session_token", null) != "old" }
        sendVisitorMessage("Oi de novo")
        val fresh = visitorToken()
        // The message goes out under the new token, not the resolved one.
        assertEquals(fresh, JSONObject(calls("send_support_chat_message.php").single().body)["session_token"])

        // An event naming another token arrives first on the same socket. The next one, carrying
        // the session's own token, is followed by the empty state, the supportResolved toast and a
        // new stored token.
        push("support_session:$fresh", "other", "resolved")
        push("support_session:$fresh", fresh, "resolved")
        waitText(strings.supportEmpty)
        assertEquals(strings.supportResolved, ShadowToast.getTextOfLatestToast())
        assertNotEquals(fresh, prefs.getString("session_token", null))
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        sessions()
        val cases = mutableListOf<Pair<String, String>>()
        openVisitorDialog(cases)
        visitorToken()
        // Whitespace-only input must lead to neither a send request nor a case.
        field(strings.message).performTextInput("   ")
        rule.onNodeWithText(strings.send).performClick()
        // Lets any launched request or callback run before the check.
        rule.waitForIdle()
        assertTrue(calls("send_support_chat_message.php").isEmpty() && cases.isEmpty())
    }

    @Test
    fun aSignedInUserOpensTheSupportChatOrElseFilesASupportCase() {
        val me = UserEntity("me", "eu", "Eu", "eu@example.com")
        val opened = mutableListOf<UserEntity>()
        // With a support account available, the entry button hands that account to the callback.
        route("get_support_account.php") { JSONObject().put("id", "support").put("username", "suporte").put("name", "Suporte").put("email", "s@example.com") }
        rule.setContent { SupportEntry(me) { opened += it } }
        rule.onNodeWithText("Falar com o suporte").performClick()
        rule.waitUntil(20_000) { opened.isNotEmpty() }
        assertEquals("support", opened.single().id)

        // The account lookup now fails, so the same button must fall back to the case dialog.
        route("get_support_account.php") { FAIL }
        rule.onNodeWithText("Falar com o suporte").performClick()
        waitText("Enviar caso ao suporte")
        field("Contato").performTextInput("eu@example.com")
        field("Detalhes").performTextInput("Minha conta sumiu")
        rule.onNodeWithText("Enviar").performClick()
        rule.waitUntil(20_000) { calls("create_support_case.php").isNotEmpty() }
        val case = JSONObject(calls("create_support_case.php").single().body)
        // The case is filed for the signed-in user, with type OUTRO and the typed contact and
        // details.
        assertEquals(listOf("me", "eu@example.com", "OUTRO", "Minha conta sumiu"), listOf("user_id", "contact", "case_type", "details").map(case::get))
        // The failed lookup opened no chat; the only entry is still the first one.
        assertEquals(1, opened.size)
        // A successful case closes the dialog.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Enviar caso ao suporte")).fetchSemanticsNodes().isEmpty() }

        // A failed case shows the message from the envelope ("indisponível") and keeps the dialog
        // open.
        route("create_support_case.php") { FAIL }
        rule.onNodeWithText("Falar com o suporte").performClick()
        waitText("Enviar caso ao suporte")
        rule.onNodeWithText("Enviar").performClick()
        waitText("indisponível")
        rule.onNodeWithText("Enviar caso ao suporte").assertExists()
    }

    @Test
    fun anAgentOpensAnAssignedChatRepliesAndResolvesIt() {
        val agent = UserEntity("agent", "suporte", "Suporte", "s@example.com")
        var resolved = false
        // Lists session tok until the resolve route sets resolved; after that the list is empty.
        route("get_assigned_support_chats.php") {
            JSONArray().apply { if (!resolved) put(JSONObject().put("session_id", 3).put("session_token", "tok").put("contact", "ana@example.com")) }
        }
        route("resolve_support_chat.php") { resolved = true; JSONObject() }
        // The visitor's opening message, which the agent's chat view must load.
        messages += JSONObject().put("id", 1).put("session_id", 3).put("sender_type", "VISITANTE").put("body", "Preciso de ajuda")
        // The agent connects to realtime directly, before any UI, and the test waits for its
        // socket so the frames sent later reach frames.
        PrimeRealtimeClient.connect("agent", server.url("/realtime").toString())
        socket("agent")
        // While null, ConversationsTab is shown; a chat picked there opens SupportAgentChatView,
        // whose close lambda sets this back to null.
        var open by mutableStateOf<com.example.data.remote.PhpAssignedSupportChatDto?>(null)
        rule.setContent {
            open?.let { SupportAgentChatView(agent, it) { open = null } } ?: ConversationsTab(agent, emptyList(), {}, {}, {}, { open = it })
        }
        waitText("ana@example.com")
        rule.onNodeWithText("ana@example.com").performClick()
        waitText("Preciso de ajuda")
        rule.onNode(hasSetTextAction()).performTextInput("Claro, diga")
        rule.onNodeWithContentDescription("Enviar").performClick()
        waitText("Claro, diga")
        val sent = JSONObject(calls("send_support_chat_message.php").single().body)
        // The reply is sent as SUPORTE on session tok, with the agent's user id.
        assertEquals(listOf("tok", "SUPORTE", "agent"), listOf(sent["session_token"], sent["sender_type"], sent["sender_user_id"]))
        // The send is also announced on the agent's socket.
        assertEquals("message", frame("support_chat_changed")["action"])

        rule.onNodeWithText("Resolver").performClick()
        rule.waitUntil(20_000) { calls("resolve_support_chat.php").isNotEmpty() }
        val resolve = JSONObject(calls("resolve_support_chat.php").single().body)
        // The resolve request names the session and the agent who closed it.
        assertEquals("tok" to "agent", resolve["session_token"] to resolve["support_user_id"])
        // Resolution is announced as well; the wait for Mensagens then checks the screen reached
        // after resolving.
        assertEquals("resolved", frame("support_chat_changed")["action"])
        waitText("Mensagens")
    }

    private companion object {
        /**
         * A fresh object equal only to itself, so no answer a route builds can be taken for it.
         */
        val FAIL = Any()
    }
}
