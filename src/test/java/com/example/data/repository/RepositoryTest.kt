/*
 * Tests UserRepository and CallRepository against a MockWebServer set as the global PHP base URL,
 * over a fresh app database for each test. Each test calls a repository method and then takes the
 * recorded requests in order with next(), checking the path, the query or the JSON body. It then
 * reads the local rows back to check what was cached or changed. A volatile flag switches the
 * dispatcher to a refusing answer, to show that failed calls leave local rows alone.
 */
package com.example.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.CallHistoryEntity
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.resetAppDatabase
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val server = MockWebServer()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The JSON for Ana, which search_users.php returns as its one result.
     */
    private val ana = """{"id":"u2","username":"ana","name":"Ana","email":"ana@x.example"}"""
    /**
     * Volatile because the dispatcher reads this flag on the server's thread while the test sets
     * it.
     */
    @Volatile private var refused = false

    @Before
    fun start() {
        resetAppDatabase()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // When refused, every path gets success false with no data.
                if (refused) return MockResponse().setBody("""{"success":false,"message":"recusado"}""")
                // The query string is removed, so that GET requests with parameters still match
                // their path.
                val data = when (request.path!!.substringBefore('?')) {
                    "/register.php" -> """{"id":"u1","username":"eu","name":"Eu","email":"eu@x.example"}"""
                    "/search_users.php" -> "[$ana]"
                    "/get_call_history.php" -> """[{"call_id":"c1","caller_id":"u2","receiver_id":"u1","status":"ENDED","created_at":"2026-01-02T03:04:05.678Z"}]"""
                    else -> "null"
                }
                return MockResponse().setBody("""{"success":true,"message":"ok","data":$data}""")
            }
        }
        server.start()
        PhpApiClient.baseUrl = server.url("/").toString()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Blocks until the next request is recorded. Requests come back in the order they arrived, so
     * a test must take each one it caused.
     */
    private fun next(): RecordedRequest = server.takeRequest()

    @Test
    fun registerOnServerThenRestoreSession() = runBlocking {
        val saved = UserRepository(context).saveUser(UserEntity("u1", "eu", "Eu", "eu@x.example")).getOrThrow()
        val request = next()
        assertEquals("/register.php", request.path)
        assertTrue(request.body.readUtf8().contains("\"username\":\"eu\""))
        assertEquals("u1", saved.id)
        // A new repository instance is expected to restore the active user from what saveUser
        // stored.
        assertEquals("Eu", UserRepository(context).getActiveUser()?.name)
    }

    @Test
    fun searchSendsQueryAndCachesResults() = runBlocking {
        val repository = UserRepository(context)
        repository.searchRemoteUsers("an", "u1")
        val url = next().requestUrl!!
        assertEquals("an", url.queryParameter("query"))
        assertEquals("u1", url.queryParameter("user_id"))
        // searchUsers reads locally, so finding u2 shows that the remote search results were
        // cached.
        assertEquals(listOf("u2"), repository.searchUsers("an").first().map { it.id })
    }

    @Test
    fun followAndBlockPostRequestsAndUpdateRow() = runBlocking {
        val repository = UserRepository(context)
        repository.userDao.insertOrUpdateUser(UserEntity("u2", "ana", "Ana", "ana@x.example"))

        // Called with the follow state false, toggleFollow follows: it posts follow.php, sets
        // isFollowing, and raises followersCount from 0 to 1.
        repository.toggleFollow("u2", false, "u1")
        var request = next()
        assertEquals("/follow.php", request.path)
        assertTrue(request.body.readUtf8().contains("\"target_user_id\":\"u2\""))
        assertEquals(true to 1, repository.getUserById("u2")!!.let { it.isFollowing to it.followersCount })

        repository.toggleFollow("u2", true, "u1")
        assertEquals("/unfollow.php", next().path)
        // Follows again so that the block below starts from a followed user. The request is taken
        // only to keep next() in step.
        repository.toggleFollow("u2", false, "u1")
        next()

        repository.toggleBlock("u2", false, "u1")
        request = next()
        assertEquals("/block_user.php", request.path)
        assertTrue(request.body.readUtf8().contains("\"blocked_id\":\"u2\""))
        // Blocking is expected to clear isFollowing as well.
        assertEquals(true to false, repository.getUserById("u2")!!.let { it.isBlocked to it.isFollowing })

        repository.toggleBlock("u2", true, "u1")
        assertEquals("/unblock_user.php", next().path)
        assertEquals(false, repository.getUserById("u2")!!.isBlocked)
    }

    @Test
    fun refusedOrUnsignedFollowAndBlockLeaveTheRowAsItWas() = runBlocking {
        val repository = UserRepository(context)
        repository.userDao.insertOrUpdateUser(UserEntity("u2", "ana", "Ana", "ana@x.example", isFollowing = true, followersCount = 1))
        // With no current user id the call fails before any request is sent.
        assertTrue(repository.toggleFollow("u2", true, null).isFailure)
        assertEquals(0, server.requestCount)

        refused = true
        assertTrue(repository.toggleFollow("u2", true, "u1").isFailure)
        assertTrue(repository.toggleBlock("u2", false, "u1").isFailure)
        // Each refused call reaches the server once, so 2 requests in total.
        assertEquals(2, server.requestCount)
        // After the refusals the row still has isFollowing true, isBlocked false and 1 follower.
        assertEquals(Triple(true, false, 1), repository.getUserById("u2")!!.let { Triple(it.isFollowing, it.isBlocked, it.followersCount) })
    }

    @Test
    fun remoteCallHistoryReadsAUtcTimestampWithMilliseconds() = runBlocking {
        val call = CallRepository(context).fetchRemoteCallHistory("u1").single()
        // The call's timestamp must equal the epoch milliseconds of the dispatcher's UTC
        // timestamp, including the milliseconds part.
        assertEquals(Instant.parse("2026-01-02T03:04:05.678Z").toEpochMilli(), call.timestamp)
    }

    @Test
    fun clearAndDeleteCallHistory() = runBlocking {
        val repository = CallRepository(context)
        val call = CallHistoryEntity(remoteCallId = "c9", callerId = "u2", callerName = "Ana", callerUsername = "ana", callerAvatar = "", callType = "AUDIO", status = "MISSED")
        repository.logCall(call)
        repository.logCall(call.copy(remoteCallId = "c8"))
        repository.deleteHistoryItem(call, "u1")
        var request = next()
        assertEquals("/delete_call_history.php", request.path)
        // The delete posts exactly the user id and the row's remote call id, in that key order.
        assertEquals("""{"user_id":"u1","call_id":"c9"}""", request.body.readUtf8())
        // Only the deleted call's row is removed locally, so c8 remains.
        assertEquals(listOf("c8"), repository.callLogs.first().map { it.remoteCallId })

        repository.clearHistory("u1")
        request = next()
        assertEquals("/clear_call_history.php", request.path)
        assertEquals("""{"user_id":"u1"}""", request.body.readUtf8())
        // Clearing posts only the user id and empties the local call log.
        assertTrue(repository.callLogs.first().isEmpty())
    }
}
