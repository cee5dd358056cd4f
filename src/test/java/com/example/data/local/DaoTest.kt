/*
 * Tests the Room DAOs against an in-memory AppDatabase for users, messages and call history,
 * checking the flags, counters, ordering and deletes that their queries apply. The last test
 * builds a version-2 file database with raw SQL and opens it through AppDatabase.getInstance, so
 * the migrations run. That test resets the database singleton before and after itself, because the
 * singleton is shared process-wide.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.resetAppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own empty in-memory
     * database. Main-thread queries are allowed so that blocking DAO calls inside runBlocking do
     * not throw.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    /**
     * The username is the lowercased name and the email comes from the id, which keeps rows
     * distinct with little setup.
     */
    private fun user(id: String, name: String, following: Boolean = false, blocked: Boolean = false) =
        UserEntity(id = id, username = name.lowercase(), name = name, email = "$id@x.example", isFollowing = following, isBlocked = blocked)

    /**
     * Only the id, the conversation key, the message type and the fixed values "a" and "b" are
     * set; every other column is null.
     */
    private fun message(id: Long, key: String, type: String = "TEXT") = MessageEntity(
        id, 1, key, null, "a", "b", type, null, null, null, null, null, null, null, null, null, null, null, null, null
    )

    @Test
    fun followAndBlockFlagsCountersAndLists() = runBlocking {
        val dao = db.userDao()
        // u2 starts as followed and u3 as blocked. usr_1 is the row that deleteFakeUsers is later
        // expected to remove.
        dao.insertOrUpdateUsers(listOf(user("u1", "Ana"), user("u2", "Bruno", following = true), user("u3", "Carla", blocked = true), user("usr_1", "Zeca")))
        dao.updateFollowStatus("u1", true)
        dao.updateFollowersCount("u1", 1)
        // Taking 1 from u2's following count of 0 is expected to leave 0, not -1 (checked below).
        dao.updateFollowingCount("u2", -1)
        dao.updateBlockStatus("u2", true)

        assertEquals(1, dao.getUserById("u1")!!.followersCount)
        assertEquals(0, dao.getUserById("u2")!!.followingCount)
        // The followed users are u1, set by the update, and u2, inserted as followed, returned in
        // id order.
        assertEquals(listOf("u1", "u2"), dao.getFollowingUsers().first().map { it.id })
        assertEquals(listOf("u2", "u3"), dao.getBlockedUsers().first().map { it.id })
        // Only u1 and usr_1 are not blocked, and they are the suggestions; u1 stays in even though
        // it is followed.
        assertEquals(listOf("u1", "usr_1"), dao.getSuggestedUsers().first().map { it.id })
        // The partial query "brun" finds only u2.
        assertEquals(listOf("u2"), dao.searchUsers("brun").first().map { it.id })
        dao.deleteFakeUsers()
        assertNull(dao.getUserById("usr_1"))
        // Removing usr_1 leaves 3 of the 4 users.
        assertEquals(3, dao.getAllUsers().first().size)
    }

    @Test
    fun messagePagesNewestFirstAndTextDelete() = runBlocking {
        val dao = db.messageDao()
        // Messages 1 to 5 belong to a:b, with 3 as the only IMAGE; message 9 belongs to a:c.
        dao.upsert((1L..5L).map { message(it, "a:b", if (it == 3L) "IMAGE" else "TEXT") } + message(9, "a:c"))
        // With a limit of 2, the newest first gives 5 and then 4.
        assertEquals(listOf(5L, 4L), dao.getLatest("a:b", 2).map { it.id })
        // Ids below 4, newest first, with up to 10 returned: 3, 2, 1.
        assertEquals(listOf(3L, 2L, 1L), dao.getBefore("a:b", 4, 10).map { it.id })
        dao.deleteTextMessages("a:b")
        // Deleting text messages leaves only the image message 3.
        assertEquals(listOf(3L), dao.getLatest("a:b", 10).map { it.id })
        dao.deleteConversation("a:b")
        // Deleting the a:b conversation leaves a:c untouched.
        assertEquals(listOf(9L), dao.getLatest("a:c", 10).map { it.id })
    }

    @Test
    fun callHistoryNewestFirstAndDeleteByLocalOrRemoteId() = runBlocking {
        val dao = db.callHistoryDao()
        fun call(remote: String?, time: Long) = CallHistoryEntity(remoteCallId = remote, callerId = "p", callerName = "P", callerUsername = "p", callerAvatar = "", callType = "AUDIO", timestamp = time, status = "MISSED")
        dao.insertCallLog(call(null, 10))
        dao.insertCallLog(call("r2", 30))
        dao.insertCallLog(call("r3", 20))
        val all = dao.getAllCallHistory().first()
        // The history is ordered by timestamp with the newest first, not by insert order.
        assertEquals(listOf(30L, 20L, 10L), all.map { it.timestamp })
        // all[2] is the oldest row, the one with no remote id, so it is deleted by local id with a
        // null remote id.
        dao.deleteCallLogByLocalOrRemoteId(all[2].id, null)
        // The local id -1 matches no row, so only the remote id r2 decides what is deleted,
        // leaving r3.
        dao.deleteCallLogByLocalOrRemoteId(-1, "r2")
        assertEquals(listOf("r3"), dao.getAllCallHistory().first().map { it.remoteCallId })
    }

    @Test
    fun versionTwoDatabaseMigratesAndKeepsItsUsers() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        // Drops the singleton so that getInstance opens the file database created below.
        resetAppDatabase()
        // The version-2 schema has no birthDate column on users and no message table.
        context.openOrCreateDatabase("primegran_call_db", Context.MODE_PRIVATE, null).use { old ->
            old.execSQL("CREATE TABLE users (id TEXT NOT NULL PRIMARY KEY, username TEXT NOT NULL, name TEXT NOT NULL, email TEXT NOT NULL, avatarUrl TEXT NOT NULL, bio TEXT NOT NULL, isFollowing INTEGER NOT NULL, isBlocked INTEGER NOT NULL, isPrivate INTEGER NOT NULL, followersCount INTEGER NOT NULL, followingCount INTEGER NOT NULL, isOnline INTEGER NOT NULL, fcmToken TEXT NOT NULL)")
            old.execSQL("CREATE TABLE call_history (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, callerId TEXT NOT NULL, callerName TEXT NOT NULL, callerUsername TEXT NOT NULL, callerAvatar TEXT NOT NULL, callType TEXT NOT NULL, timestamp INTEGER NOT NULL, durationSeconds INTEGER NOT NULL, status TEXT NOT NULL)")
            old.execSQL("INSERT INTO users VALUES ('u1', 'ana', 'Ana', 'u1@x.example', '', '', 0, 0, 0, 0, 0, 0, '')")
            // Setting the SQLite user version to 2 makes Room run the migrations from 2 when the
            // database is opened.
            old.version = 2
        }
        val migrated = AppDatabase.getInstance(context)
        // The migrated user keeps its name, and the added birthDate reads as an empty string.
        assertEquals("Ana" to "", migrated.userDao().getUserById("u1")!!.let { it.name to it.birthDate })
        // Writing and reading a message proves that the migration created a working message table.
        migrated.messageDao().upsert(listOf(message(1, "a:b")))
        assertEquals(listOf(1L), migrated.messageDao().getLatest("a:b", 5).map { it.id })
        // Resets again so that later tests do not reuse this migrated file database.
        resetAppDatabase()
    }
}
