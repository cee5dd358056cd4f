package com.example.ui.call

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.repository.CallRepository
import com.example.service.CallNotificationManager
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    private val requests = mutableListOf<Pair<String, String>>()
    @Volatile private var serverCallStatus = "RINGING"
    private lateinit var viewModel: CallViewModel

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty().substringBefore('?').trimStart('/')
                synchronized(requests) { requests += path to request.body.readUtf8() }
                val data = when (path) {
                    "initiate_call.php" -> """{"call_id":"call-7","status":"RINGING"}"""
                    "check_call_status.php" -> """{"call_id":"call-7","status":"$serverCallStatus"}"""
                    else -> """{"status":"ok"}"""
                }
                return MockResponse().setBody("""{"success":true,"message":"","data":$data}""")
            }
        }
        server.start()
        PhpApiClient.baseUrl = server.url("/").toString()
        viewModel = CallViewModel(context, CallRepository(context))
        viewModel.setCurrentUserId("me")
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; state ${viewModel.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private fun sent(path: String) = synchronized(requests) { requests.filter { it.first == path }.map { JSONObject(it.second) } }

    @Test
    fun outgoingCallRingsThenConnectsWhenServerSaysAccepted() {
        val target = UserEntity(id = "ana", username = "ana", name = "Ana", email = "ana@example.com")
        viewModel.initiateOutgoingCall("me", target, isVideo = false)

        waitFor { viewModel.uiState.value.activeCall?.remoteStatus == "RINGING" }
        val ringing = viewModel.uiState.value
        assertEquals(CallStatus.OUTGOING, ringing.callStatus)
        assertEquals("call-7", ringing.activeCall?.callId)
        val initiate = sent("initiate_call.php").single()
        assertEquals("me", initiate.getString("caller_id"))
        assertEquals("ana", initiate.getString("receiver_id"))
        assertEquals("AUDIO", initiate.getString("call_type"))

        serverCallStatus = "ACCEPTED"
        waitFor { viewModel.uiState.value.callStatus == CallStatus.CONNECTED }
        assertEquals("ACCEPTED", viewModel.uiState.value.activeCall?.remoteStatus)
        assertTrue("the caller doesn't answer its own call", sent("answer_call.php").isEmpty())
    }

    @Test
    fun incomingCallNotifiesRingingAndShowsTheCall() {
        viewModel.triggerIncomingCall("call-9", "bob", "Bob", "", callType = "AUDIO")

        val state = viewModel.uiState.value
        assertEquals(CallStatus.INCOMING, state.callStatus)
        assertEquals("Bob", state.activeCall?.callerName)
        waitFor { sent("notify_ringing.php").isNotEmpty() }
        val ringing = sent("notify_ringing.php").single()
        assertEquals("call-9", ringing.getString("call_id"))
        assertEquals("me", ringing.getString("user_id"))
        assertEquals("RINGING_DEVICE", ringing.getString("status"))

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        val opened = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(CallNotificationManager.ACTION_INCOMING_CALL, opened.action)
        assertEquals("call-9", opened.getStringExtra(CallNotificationManager.EXTRA_CALL_ID))

        viewModel.rejectCall()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        waitFor { sent("end_call.php").isNotEmpty() }
        assertEquals("REJECTED", sent("end_call.php").single().getString("status"))
    }
}
