/*
 * Drives PrimeFirebaseMessagingService with data pushes, and PrimeGranAppMessageCollector with
 * realtime events, then checks the notifications on the shadow NotificationManager. It also checks
 * the intents those notifications carry and the requests sent to a MockWebServer set as the PHP
 * base URL. The active session user is "me", written to the session preferences before each test.
 * The foreground flag, the open chat peer, the ringtone, the Firebase sign-in and the database are
 * process-wide, so tearDown resets them after every test. Message pushes carry text encrypted for
 * "me", so the notification text proves the service decrypted it.
 */
package com.example.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.example.PrimeGranAppMessageCollector
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PrimeRealtimeClient
import com.example.data.remote.PrimeRealtimeEvent
import com.example.data.repository.CallRepository
import com.example.data.repository.UserRepository
import com.example.resetAppDatabase
import com.example.ui.call.CallViewModel
import com.example.ui.user.UserViewModel
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("""{"success":true,"message":"","data":${if (request.path.orEmpty().startsWith("/get_")) "[]" else "{}"}}""")
        }
        server.start()
        PhpApiClient.baseUrl = server.url("/").toString()
        // commit() stores the active user id synchronously before any push is handled.
        context.getSharedPreferences("primegran_session", Context.MODE_PRIVATE).edit().putString("active_user_id", "me").commit()
    }

    @After
    fun tearDown() {
        CallNotificationManager.setAppInForeground(false)
        PrimeRealtimeClient.activeChatPeerId = null
        RingtonePlayer.stopRingtone()
        FirebaseAuth.getInstance().signOut()
        server.shutdown()
        resetAppDatabase()
    }

    /**
     * Each push builds and creates a new service instance, then hands it a data-only message.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(PrimeFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("primegran@fcm.googleapis.com").setData(mapOf(*data)).build())

    private fun messagePush(senderId: String, name: String, messageId: Long, text: String) {
        // The text is encrypted for this sender and "me". The plain "body" is generic, so the
        // notification showing the original text shows that the payload was decrypted.
        val (payload, nonce) = MessageCrypto.encrypt(text, senderId, "me")
        push(
            "type" to "incoming_message", "message_id" to "$messageId", "sender_id" to senderId, "receiver_id" to "me",
            "sender_name" to name, "msg_type" to "TEXT", "enc_payload" to payload, "nonce" to nonce, "body" to "Nova mensagem",
        )
    }

    private fun shown() = shadowOf(manager).allNotifications

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Skips requests to other paths and returns the JSON body of the first request to this path.
     * It fails if no request arrives within 5 seconds of the previous one.
     */
    private fun sentTo(path: String): JSONObject {
        while (true) {
            val request = server.takeRequest(5, TimeUnit.SECONDS) ?: error("no request to $path")
            if (request.path.orEmpty().substringBefore('?').trimStart('/') == path) return JSONObject(request.body.readUtf8())
        }
    }

    @Test
    fun messagePushInBackgroundShowsSenderAndDecryptedTextAndOpensTheChat() {
        messagePush("ana", "Ana", 501, "Oi, tudo bem?")

        val notification = shown().single()
        assertEquals("Ana", notification.title())
        assertEquals("Oi, tudo bem?", notification.text())
        // The shadow exposes the intent stored in the content PendingIntent.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MessageNotificationManager.ACTION_OPEN_MESSAGES, open.action)
        assertEquals("ana", open.getStringExtra("sender_id"))
        assertEquals(501L, open.getLongExtra("message_id", 0))
        // Receiving the push is expected to post a delivery receipt for message 501.
        assertEquals(501L, sentTo("mark_message_delivered.php").getLong("message_id"))

        // In the foreground the realtime channel notifies instead.
        CallNotificationManager.setAppInForeground(true)
        messagePush("bruno", "Bruno", 502, "Chegou?")
        // With the app in the foreground no notification is added, so the count stays at 1.
        assertEquals(1, shown().size)
    }

    @Test
    fun supportStoryAndPublicationPushesShowTheirNotifications() {
        push("type" to "support_message", "title" to "Suporte Primegran", "body" to "Respondemos seu pedido", "support_message_id" to "77")
        push("type" to "story_interaction", "sender_name" to "Eva", "sender_id" to "eva", "story_id" to "88", "body" to "curtiu seu story")
        push(
            "type" to "publication_interaction", "sender_name" to "Fabio", "sender_id" to "fabio", "publication_id" to "42",
            "comment_id" to "5", "body" to "comentou na sua publicacao",
        )

        // The three pushes have distinct titles, so each notification can be looked up by its
        // title.
        val byTitle = shown().associateBy { it.title() }
        assertEquals("Respondemos seu pedido", byTitle.getValue("Suporte Primegran").text())
        val story = byTitle.getValue("Eva")
        assertEquals("curtiu seu story", story.text())
        // The story notification opens with the sender's id.
        assertEquals("eva", shadowOf(story.contentIntent).savedIntent.getStringExtra("sender_id"))
        val publication = shadowOf(byTitle.getValue("Fabio").contentIntent).savedIntent
        assertEquals(MessageNotificationManager.ACTION_OPEN_PUBLICATION, publication.action)
        assertEquals(42L, publication.getLongExtra("publication_id", 0))
        // The publication notification carries both the publication id and the comment id.
        assertEquals(5L, publication.getLongExtra("comment_id", 0))
    }

    @Test
    fun realtimeMessageNotifiesUnlessThatChatIsOpenAndDeletesKeepTheThreadOrRemoveIt() = runBlocking {
        // The collector is built for "me". emit suspends, which is why this test runs in
        // runBlocking.
        val collector = PrimeGranAppMessageCollector("me", context, UserViewModel(UserRepository(context)))
        fun sent(from: String, id: Long, text: String) =
            PrimeRealtimeEvent.MessageChanged(7, from, "me", id, "sent", senderName = from.uppercase(), messageType = "TEXT", preview = text)

        PrimeRealtimeClient.activeChatPeerId = "bia"
        // A message from the peer whose chat is open shows nothing.
        collector.emit(sent("bia", 601, "Estou no chat"))
        assertTrue(shown().isEmpty())

        collector.emit(sent("caio", 602, "Primeira"))
        collector.emit(sent("caio", 603, "Segunda"))
        // Two messages from the same sender share one notification, which shows the latest text.
        assertEquals("Segunda", shown().single().text())

        collector.emit(PrimeRealtimeEvent.MessageChanged(7, "caio", "me", 603, "delete"))
        val left = shown().single()
        // After 603 is deleted the notification remains, with the uppercased sender name as its
        // title and the earlier message's text.
        assertEquals("CAIO", left.title())
        assertEquals("Primeira", left.text())

        push("type" to "message_delete", "message_id" to "602", "sender_id" to "caio", "sender_name" to "CAIO")
        // The delete push for the last remaining message removes the notification entirely.
        assertTrue(shown().isEmpty())
    }

    @Test
    fun callPushInBackgroundShowsTheCallNotification() {
        push(
            "type" to "incoming_call", "call_id" to "call-9", "caller_id" to "ana", "caller_name" to "Ana",
            "caller_avatar" to "", "call_type" to "AUDIO",
        )

        val notification = shown().single()
        assertEquals("Ana", notification.title())
        // An incoming call uses the full-screen intent, which carries the call action and the call
        // id.
        val open = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(CallNotificationManager.ACTION_INCOMING_CALL, open.action)
        assertEquals("call-9", open.getStringExtra(CallNotificationManager.EXTRA_CALL_ID))
    }

    @Test
    fun callPushWithCallsOffOrWithoutTypeRingsNothing() {
        // With calls turned off the call push must not ring. The setting is turned back on before
        // the next push.
        NotificationSettings.setCallsEnabled(context, false)
        push("type" to "incoming_call", "call_id" to "call-10", "caller_id" to "ana", "caller_name" to "Ana")
        NotificationSettings.setCallsEnabled(context, true)
        // A notification-only push (no data type) is not a call.
        Robolectric.setupService(PrimeFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("primegran@fcm.googleapis.com").addData("gcm.n.e", "1").addData("gcm.n.title", "Promo").build()
        )

        assertTrue(shown().isEmpty())
        // Besides showing no notification, no incoming-call broadcast may be sent.
        assertTrue(shadowOf(context as android.app.Application).broadcastIntents.none { it.action == CallNotificationManager.ACTION_INCOMING_CALL })
    }

    @Test
    fun newTokenIsSentForTheSignedInUser() {
        // Reading result directly takes the uid of the newly created, signed-in Firebase user.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.com", "segredo1").result.user!!.uid

        Robolectric.setupService(PrimeFirebaseMessagingService::class.java).onNewToken("token-novo")

        // The new token is expected to be posted together with the signed-in user's Firebase uid.
        val sent = sentTo("update_fcm_token.php")
        assertEquals(uid, sent.getString("user_id"))
        assertEquals("token-novo", sent.getString("fcm_token"))
    }

    @Test
    fun pushStartSetsUpFirebaseAndTracksTheVisibleApp() {
        // All Firebase apps are deleted, so startPush has to set Firebase up from nothing.
        FirebaseApp.getApps(context).forEach { it.delete() }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create()

        startPush(activity.get())
        assertEquals("primegran-local", FirebaseApp.getInstance().options.projectId)
        assertNotNull(FirebaseMessaging.getInstance())
        activity.start()
        // Starting the activity marks the app as in the foreground, and stopping it clears that
        // flag.
        assertTrue(CallNotificationManager.isAppInForeground())
        activity.stop()
        assertFalse(CallNotificationManager.isAppInForeground())
    }

    @Test
    fun customMessageSoundReachesTheMessageChannel() {
        val sound = Uri.parse("content://media/external/audio/media/12")
        // Saving a custom sound through CallViewModel also stores its title.
        CallViewModel(context, CallRepository(context)).setCustomMessageSound(sound, "Sino")

        messagePush("davi", "Davi", 701, "Ouviu?")
        // The channel of the message notification carries the chosen sound.
        val channel = manager.getNotificationChannel(shown().single().channelId)
        assertEquals(sound, channel.sound)
        assertEquals("Sino", NotificationSettings.getMessageSoundTitle(context))
    }
}
