/*
 * Tests the call screen composables and the in-app incoming-call broadcast under Robolectric,
 * against a mock server whose dispatcher plays the PHP signalling and messaging endpoints. The
 * dispatcher records each request, keyed by its action field or else its path. It answers the
 * signal poll with a canned answer and ICE candidate only after an offer has been recorded, so a
 * caller-side session can complete negotiation. show() renders CallScreen with callbacks that
 * append names to events, letting tests check button wiring, while sent() reads the recorded
 * bodies to check what was actually sent.
 */
package com.example.ui.call

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.repository.CallRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import com.example.data.local.AppDatabase
import com.example.resetAppDatabase
import com.example.service.CallNotificationManager
import com.example.service.MessageCrypto
import com.example.waitTurning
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.SurfaceViewRenderer

@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    // The compose rule's host activity is not in the app's manifest.
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            // The bare ComponentActivity the compose rule launches must be known to Robolectric's
            // package manager before that rule, at order 1, starts.
            shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
                .addActivityIfNotPresent(ComponentName(ApplicationProvider.getApplicationContext(), ComponentActivity::class.java))
        }
    }

    // v2 rule: effects run on the test thread (the main thread, as in the app), so state is written where the UI reads it.
    @get:Rule(order = 1)
    val rule = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    /**
     * Written on the mock server's thread and read on the test thread, so every access holds its
     * lock.
     */
    private val requests = mutableListOf<Pair<String, JSONObject>>()
    /**
     * Callback names in the order the screen fired them.
     */
    private val events = mutableListOf<String>()
    private val me = UserEntity(id = "me", username = "eu", name = "Eu", email = "me@example.com")

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Normalises the path for matching, e.g. "/send_message.php?x=1" becomes
                // "send_message.php".
                val path = request.path.orEmpty().substringBefore('?').trimStart('/')
                // Bodies that are not JSON objects, including empty ones, become an empty object,
                // so the optString lookups below return empty strings instead of throwing.
                val body = request.body.readUtf8().takeIf { it.startsWith("{") }?.let(::JSONObject) ?: JSONObject()
                val data: Any = when {
                    path == "send_message.php" ->
                        JSONObject("""{"id":11,"conversation_id":4,"sender_id":"me","receiver_id":"ana","message_type":"TEXT"}""")
                    // get_signals gets an answer only once a send_offer is recorded; earlier polls
                    // get empty data.
                    body.optString("action") == "get_signals" && sent("send_offer").isNotEmpty() -> JSONObject()
                        .put("call_id", "c1")
                        .put("status", "ACCEPTED")
                        .put("sdp_answer", JSONObject().put("type", "answer").put("sdp", "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n").toString())
                        .put("receiver_ice", JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host").toString() + "\n")
                    else -> JSONObject()
                }
                // Signalling calls are stored under their action name and other calls under their
                // path, which is why tests look up both "send_offer" and "send_message.php".
                synchronized(requests) { requests += (body.optString("action").ifBlank { path }) to body }
                // Every request gets success true, wrapping the data chosen above.
                return MockResponse().setBody(JSONObject().put("success", true).put("data", data).toString())
            }
        }
        server.start()
        resetAppDatabase()
        PhpApiClient.baseUrl = server.url("/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Copies the matching bodies under the lock, so callers can iterate without racing the
     * dispatcher.
     */
    private fun sent(key: String) = synchronized(requests) { requests.filter { it.first == key }.map { it.second } }

    /**
     * Passing minimised as State and reading it inside setContent makes later writes to it
     * recompose the screen.
     */
    private fun show(call: ActiveCallInfo, status: CallStatus, minimised: State<Boolean> = mutableStateOf(false)) = rule.setContent {
        CallScreen(
            currentUser = me,
            activeCall = call,
            callStatus = status,
            onAcceptCall = { events += "accept" },
            onRejectCall = { events += "reject" },
            onEndCall = { events += "end" },
            onCloseActiveCall = { events += "minimise" },
            onToggleMute = { events += "mute" },
            onToggleCamera = { events += "camera" },
            onSwitchCamera = { events += "switch" },
            onToggleSpeaker = { events += "speaker" },
            minimised = minimised.value,
        )
    }

    private fun call(type: String, outgoing: Boolean) = ActiveCallInfo(
        callId = "c1", callerId = "ana", callerName = "Ana", callerAvatar = "", callType = type,
        isOutgoing = outgoing, remoteStatus = "RINGING",
    )

    @Test
    fun connectedCallerSignalsOfferAndIceShowsConnectedAndKeepsTheSessionWhileMinimised() {
        val minimised = mutableStateOf(false)
        show(call("VIDEO", outgoing = true), CallStatus.CONNECTED, minimised)

        // Negotiation runs in the background; 20 s allows for the offer, the polled answer and the
        // connection.
        rule.waitTurning(20_000) { rule.onAllNodesWithText("Conectado").fetchSemanticsNodes().isNotEmpty() }
        // The sdp field holds a JSON string with its own type and sdp; single() also fails if more
        // than one offer was sent.
        val offer = JSONObject(sent("send_offer").single().getString("sdp"))
        assertEquals("offer", offer.getString("type"))
        assertTrue(offer.getString("sdp").contains("m=video"))
        assertEquals("c1", sent("send_offer").single().getString("call_id"))
        // Each add_caller_ice body carries its candidate as a JSON string; at least one must be a
        // real ICE candidate line.
        assertTrue(sent("add_caller_ice").map { JSONObject(it.getString("candidate")) }.any { it.getString("candidate").startsWith("candidate:") })
        assertTrue("the caller never answers", sent("send_answer").isEmpty())

        rule.onNodeWithContentDescription("Silenciar").performClick()
        rule.onNodeWithContentDescription("Trocar Câmera").performClick()
        rule.onNodeWithContentDescription("Minimizar chamada").performClick()
        rule.onNodeWithContentDescription("Encerrar chamada").performClick()
        // Each control maps to exactly one callback, in click order.
        assertEquals(listOf("mute", "switch", "minimise", "end"), events)

        // Minimising hides the full-screen controls.
        minimised.value = true
        rule.onNodeWithContentDescription("Encerrar chamada").assertDoesNotExist()
        minimised.value = false
        rule.onNodeWithText("Conectado").assertExists()
        // Restoring shows the connected state again without a second send_offer.
        assertEquals("reopening doesn't negotiate again", 1, sent("send_offer").size)
    }

    @Test
    fun aNewCallIdGetsNewRendererViewsForItsSession() {
        val callId = mutableStateOf("c1")
        lateinit var root: View
        rule.setContent {
            root = LocalView.current
            // Only the call id changes below, so any difference in renderers comes from the new
            // session.
            NativeWebRtcCallView(callId.value, isOutgoing = false, isVideoCall = true, isFrontCamera = true, isMuted = false, isCameraOn = true)
        }
        fun renderers(view: View): List<View> =
            if (view is SurfaceViewRenderer) listOf(view) else (view as? ViewGroup)?.children?.toList().orEmpty().flatMap { renderers(it) }
        val first = renderers(root.rootView)
        callId.value = "c2"
        // Lets the recomposition for the new id finish before the tree is walked again.
        rule.waitForIdle()
        val second = renderers(root.rootView)
        // Both sessions must show the same number of renderers, two each.
        assertEquals(2 to 2, first.size to second.size)
        assertTrue("the released session's views are not reused", second.none { it in first })
    }

    @Test
    fun inCallMessageGoesToTheOtherPartyAndClosesTheComposer() {
        show(call("AUDIO", outgoing = false), CallStatus.CONNECTED)

        rule.onNodeWithContentDescription("Enviar mensagem").performClick()
        rule.onNodeWithText("Escreva sem sair da chamada").performTextInput("Já te ligo de volta")
        // With the composer open, more than one node has this description; the first is clicked.
        rule.onAllNodesWithContentDescription("Enviar mensagem")[0].performClick()

        // The typed text goes once the message is sent and the composer closes (the placeholder went with the typing).
        rule.waitTurning(10_000) { rule.onAllNodesWithText("Já te ligo de volta").fetchSemanticsNodes().isEmpty() }
        // The message goes to send_message.php and is recorded under its path, since its body has
        // no action field.
        val message = sent("send_message.php").single()
        assertEquals(listOf("me", "ana", "TEXT"), listOf(message.getString("sender_id"), message.getString("receiver_id"), message.getString("message_type")))
        // The payload must decrypt, with the nonce and the two user ids, back to the typed text.
        assertEquals("Já te ligo de volta", MessageCrypto.decrypt(message.getString("encrypted_payload"), message.getString("nonce"), "ana", "me"))
    }

    @Test
    fun ringingCallIsAcceptedBySwipeOrRejectedByButton() {
        show(call("AUDIO", outgoing = false), CallStatus.INCOMING)
        rule.onNodeWithText("Chamada de voz recebida").assertExists()

        // A long drag to the right from the node's centre performs the accept gesture.
        rule.onNodeWithContentDescription("Deslize para atender ou recusar").performTouchInput { swipe(center, Offset(center.x + 2000f, center.y)) }
        rule.onNodeWithContentDescription("Recusar").performClick()
        // Accept comes from the swipe and reject from the button, each once.
        assertEquals(listOf("accept", "reject"), events)
    }

    @Test
    fun callingScreenShowsTheServerStatusAndCancels() {
        show(call("VIDEO", outgoing = true), CallStatus.OUTGOING)
        rule.onNodeWithText("Chamando...").assertExists()
        rule.onNodeWithContentDescription("Cancelar chamada").performClick()
        // Cancelling an outgoing call goes through onRejectCall, not onEndCall.
        assertEquals(listOf("reject"), events)
    }

    @Test
    fun pushBroadcastRingsWhileTheAppIsOpen() {
        // A real view model and repository, so the broadcast is checked against real state rather
        // than a callback.
        val viewModel = CallViewModel(context, CallRepository(context))
        // The effect must be composed and settled before the broadcast is sent, hence the
        // waitForIdle.
        rule.setContent { IncomingCallBroadcastEffect(viewModel) }
        rule.waitForIdle()

        // setPackage makes the broadcast explicit to this app's package.
        context.sendBroadcast(
            Intent(CallNotificationManager.ACTION_INCOMING_CALL).setPackage(context.packageName)
                .putExtra(CallNotificationManager.EXTRA_CALL_ID, "c4")
                .putExtra(CallNotificationManager.EXTRA_CALLER_ID, "dora")
                .putExtra(CallNotificationManager.EXTRA_CALLER_NAME, "Dora")
                .putExtra(CallNotificationManager.EXTRA_CALL_TYPE, "AUDIO"),
        )
        // Runs the receiver, which should move the view model into an incoming call.
        rule.waitForIdle()
        val state = viewModel.uiState.value
        assertEquals(CallStatus.INCOMING, state.callStatus)
        // Each extra must land in the matching activeCall field.
        assertEquals(listOf("c4", "dora", "Dora", "AUDIO"), state.activeCall!!.let { listOf(it.callId, it.callerId, it.callerName, it.callType) })
        viewModel.rejectCall()
        // The rejection's request and history entry finish here, not on the next test's database.
        val history = AppDatabase.getInstance(context).callHistoryDao()
        // Polls until the server has seen end_call.php and the local history table has a row.
        rule.waitTurning(10_000) { sent("end_call.php").isNotEmpty() && runBlocking { history.getAllCallHistory().first() }.isNotEmpty() }
    }
}
