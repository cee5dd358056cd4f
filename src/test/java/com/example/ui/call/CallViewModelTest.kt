/*
 * Tests CallViewModel's call lifecycle, pending-call poller and history against a mock PHP server
 * under Robolectric. The dispatcher records every request by path and answers from volatile fields
 * that tests change mid-run, such as the status check_call_status.php reports. A test can
 * therefore move a call from ringing to accepted or ended without touching the view model. setUp
 * wires a fresh database and a view model for user "me" and mirrors callLogs into logs. waitFor
 * then advances the paused main looper so polls, timers and that collector can run while
 * conditions are checked.
 */
package com.example.ui.call

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.CallHistoryEntity
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.repository.CallRepository
import com.example.resetAppDatabase
import com.example.service.CallNotificationManager
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    /**
     * Path and raw body per request; written on the server thread and read under the same lock by
     * sent().
     */
    private val requests = mutableListOf<Pair<String, String>>()
    /**
     * Read by the server thread on every status check, so writes from the test must be visible
     * there.
     */
    @Volatile private var serverCallStatus = "RINGING"
    @Volatile private var pendingCalls = "[]"
    @Volatile private var remoteHistory = "[]"
    @Volatile private var logs: List<CallHistoryEntity> = emptyList()
    private lateinit var viewModel: CallViewModel

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty().substringBefore('?').trimStart('/')
                synchronized(requests) { requests += path to request.body.readUtf8() }
                // Unknown paths still succeed with a small status object, so calls like
                // answer_call.php or end_call.php need no case of their own.
                val data = when (path) {
                    "initiate_call.php" -> """{"call_id":"call-7","status":"RINGING"}"""
                    "check_call_status.php" -> """{"call_id":"call-7","status":"$serverCallStatus"}"""
                    "check_pending_calls.php" -> pendingCalls
                    "get_call_history.php" -> remoteHistory
                    else -> """{"status":"ok"}"""
                }
                // Every response is the success envelope with data spliced in raw, so each value
                // above must be valid JSON.
                return MockResponse().setBody("""{"success":true,"message":"","data":$data}""")
            }
        }
        server.start()
        resetAppDatabase()
        PhpApiClient.baseUrl = server.url("/").toString()
        viewModel = CallViewModel(context, CallRepository(context))
        // Sets the view model's user id, which the tests below expect as user_id in the answer and
        // ringing requests.
        viewModel.setCurrentUserId("me")
        // Collects on the main dispatcher, which under Robolectric only runs when the main looper
        // is advanced, as waitFor does.
        CoroutineScope(Dispatchers.Main).launch { viewModel.callLogs.collect { logs = it } }
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Checks the condition, then advances the main looper's clock by 100 ms and sleeps 5 ms so
     * server threads can answer; after 15 s of real time it fails and prints the current UI state.
     */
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
    fun outgoingCallRingsConnectsWhenServerSaysAcceptedAndEndsWithAHistoryEntry() {
        val target = UserEntity(id = "ana", username = "ana", name = "Ana", email = "ana@example.com")
        viewModel.initiateOutgoingCall("me", target, isVideo = false)

        // The call id and RINGING come from the initiate_call.php reply.
        waitFor { viewModel.uiState.value.activeCall?.remoteStatus == "RINGING" }
        val ringing = viewModel.uiState.value
        assertEquals(CallStatus.OUTGOING, ringing.callStatus)
        assertEquals("call-7", ringing.activeCall?.callId)
        val initiate = sent("initiate_call.php").single()
        assertEquals("me", initiate.getString("caller_id"))
        assertEquals("ana", initiate.getString("receiver_id"))
        // isVideo false is sent as call type AUDIO.
        assertEquals("AUDIO", initiate.getString("call_type"))

        // The next status poll sees ACCEPTED, which must connect the caller.
        serverCallStatus = "ACCEPTED"
        waitFor { viewModel.uiState.value.callStatus == CallStatus.CONNECTED }
        assertEquals("ACCEPTED", viewModel.uiState.value.activeCall?.remoteStatus)
        assertTrue("the caller doesn't answer its own call", sent("answer_call.php").isEmpty())

        // Waiting for at least 2 s of call time makes the duration checks below compare a non-zero
        // value.
        waitFor { (viewModel.uiState.value.activeCall?.durationSeconds ?: 0) >= 2 }
        val duration = viewModel.uiState.value.activeCall!!.durationSeconds
        viewModel.endCall()
        // Ending moves the UI to IDLE at once; the request and the log entry follow
        // asynchronously.
        assertEquals(CallStatus.IDLE, viewModel.uiState.value.callStatus)
        waitFor { logs.isNotEmpty() }
        val ended = sent("end_call.php").single()
        assertEquals("ENDED", ended.getString("status"))
        // The duration read just before endCall is the one reported to the server.
        assertEquals(duration, ended.getInt("duration_seconds"))
        val entry = logs.single()
        // For an outgoing call the log keeps the callee's id under callerId, with status OUTGOING.
        assertEquals("ana" to "OUTGOING", entry.callerId to entry.status)
        assertEquals("call-7" to duration, entry.remoteCallId to entry.durationSeconds)
    }

    @Test
    fun incomingCallIsAnsweredControlledAndHungUpWithItsDuration() {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        viewModel.triggerIncomingCall("call-5", "bob", "Bob", "", callType = "VIDEO")
        // Accepting connects locally at once, before the answer request is seen.
        viewModel.acceptCall()
        assertEquals(CallStatus.CONNECTED, viewModel.uiState.value.callStatus)
        waitFor { sent("answer_call.php").isNotEmpty() }
        val answer = sent("answer_call.php").single()
        assertEquals(listOf("call-5", "me", "ACCEPTED"), listOf(answer.getString("call_id"), answer.getString("user_id"), answer.getString("status")))

        val before = viewModel.uiState.value.activeCall!!
        // A new video call starts with the speaker on, the microphone live and the front camera
        // on.
        assertTrue(before.isSpeakerOn && !before.isMuted && before.isCameraOn && before.isFrontCamera)
        viewModel.toggleMute()
        viewModel.toggleSpeaker()
        viewModel.toggleCamera()
        viewModel.switchCamera()
        val after = viewModel.uiState.value.activeCall!!
        // Each control flips exactly one flag.
        assertTrue(after.isMuted && !after.isSpeakerOn && !after.isCameraOn && !after.isFrontCamera)
        // Mute and speaker also change the AudioManager, not just the UI state.
        assertTrue(audio.isMicrophoneMute)
        assertFalse(audio.isSpeakerphoneOn)

        waitFor { (viewModel.uiState.value.activeCall?.durationSeconds ?: 0) >= 2 }
        val duration = viewModel.uiState.value.activeCall!!.durationSeconds
        viewModel.endCall()
        waitFor { logs.isNotEmpty() }
        val ended = sent("end_call.php").single()
        assertEquals("ENDED" to duration, ended.getString("status") to ended.getInt("duration_seconds"))
        // An answered incoming call is logged as ACCEPTED with the same duration that was sent.
        assertEquals("ACCEPTED" to duration, logs.single().status to logs.single().durationSeconds)
        assertFalse("the microphone is given back after the call", audio.isMicrophoneMute)
    }

    @Test
    fun blockedTargetIsNotCalled() {
        val blocked = UserEntity(id = "eve", username = "eve", name = "Eve", email = "eve@example.com", isBlocked = true)
        viewModel.initiateOutgoingCall("me", blocked, isVideo = true)
        // A blocked user is refused synchronously, leaving no call state at all.
        assertEquals(CallStatus.IDLE, viewModel.uiState.value.callStatus)
        assertEquals(null, viewModel.uiState.value.activeCall)
        // Three seconds of looper time give any delayed request a chance to go out before checking
        // that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(sent("initiate_call.php").isEmpty())
    }

    @Test
    fun pollerRingsForAPendingCallOnceAndStopsItWhenTheCallerHangsUp() {
        // check_pending_calls.php keeps returning this ringing call for the rest of the test.
        pendingCalls = """[{"call_id":"call-3","caller_id":"carla","caller_name":"Carla","caller_username":"carla","call_type":"AUDIO","status":"RINGING"}]"""
        viewModel.startPendingCallPoller("me")
        waitFor { viewModel.uiState.value.callStatus == CallStatus.INCOMING }
        val call = viewModel.uiState.value.activeCall!!
        assertEquals(listOf("call-3", "carla", "Carla", "AUDIO"), listOf(call.callId, call.callerId, call.callerName, call.callType))

        // The caller hangs up: the status check now reports ENDED.
        serverCallStatus = "ENDED"
        waitFor { viewModel.uiState.value.callStatus == CallStatus.IDLE }
        waitFor { logs.isNotEmpty() }
        // An incoming call that ended unanswered is logged as MISSED.
        assertEquals("MISSED", logs.single().status)
        // Gives the poller several more rounds that still see the same pending entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("the ended call, still pending on the server, doesn't ring again", CallStatus.IDLE, viewModel.uiState.value.callStatus)
    }

    @Test
    fun historyMergesLocalAndServerNewestFirstAndDeletesOneThenAll() {
        // A server-side entry still marked RINGING; the merged list is expected to show it as
        // MISSED.
        remoteHistory = """[{"call_id":"call-1","caller_id":"ana","receiver_id":"me","call_type":"VIDEO","status":"RINGING","created_at":"2020-01-01 10:00:00","caller_name":"Ana"}]"""
        viewModel.triggerIncomingCall("call-2", "bob", "Bob", "", callType = "AUDIO")
        viewModel.rejectCall()
        waitFor { logs.size == 2 }
        // The local rejection sorts first, ahead of the server entry.
        assertEquals(listOf("call-2" to "REJECTED", "call-1" to "MISSED"), logs.map { it.remoteCallId to it.status })

        // logs[1] is the server entry, so deleting it also sends its call id to the server.
        viewModel.deleteCallHistoryItem(logs[1])
        waitFor { logs.size == 1 }
        waitFor { sent("delete_call_history.php").isNotEmpty() }
        assertEquals("call-1", sent("delete_call_history.php").single().getString("call_id"))

        viewModel.clearCallHistory()
        // Clearing empties the local logs and asks the server to clear this user's history.
        waitFor { logs.isEmpty() && sent("clear_call_history.php").isNotEmpty() }
        assertEquals("me", sent("clear_call_history.php").single().getString("user_id"))
    }

    @Test
    fun incomingCallNotifiesRingingAndShowsTheCall() {
        viewModel.triggerIncomingCall("call-9", "bob", "Bob", "", callType = "AUDIO")

        val state = viewModel.uiState.value
        // triggerIncomingCall updates state synchronously; the ringing notice to the server
        // follows.
        assertEquals(CallStatus.INCOMING, state.callStatus)
        assertEquals("Bob", state.activeCall?.callerName)
        waitFor { sent("notify_ringing.php").isNotEmpty() }
        val ringing = sent("notify_ringing.php").single()
        assertEquals("call-9", ringing.getString("call_id"))
        assertEquals("me", ringing.getString("user_id"))
        assertEquals("RINGING_DEVICE", ringing.getString("status"))

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Exactly one notification is posted, and its full-screen intent carries the incoming-call
        // action and id.
        val notification = shadowOf(manager).allNotifications.single()
        val opened = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(CallNotificationManager.ACTION_INCOMING_CALL, opened.action)
        assertEquals("call-9", opened.getStringExtra(CallNotificationManager.EXTRA_CALL_ID))

        viewModel.rejectCall()
        // Rejecting removes the notification synchronously.
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        waitFor { sent("end_call.php").isNotEmpty() }
        // A rejected call ends on the server with status REJECTED.
        assertEquals("REJECTED", sent("end_call.php").single().getString("status"))
    }
}
