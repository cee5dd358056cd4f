/*
 * Renders the call history tab under Robolectric with two fixed entries, then checks its rows, its
 * detail dialog and the callbacks it fires. Each callback appends to a local list or bumps a
 * counter, and the assertions read those after clicks. The host rule must run before the compose
 * rule so that the activity the compose rule launches is already registered with the package
 * manager.
 */
package com.example.ui.home

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.CallHistoryEntity
import com.example.data.local.UserEntity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsTabTest {
    // The compose rule's host activity is not in the app's manifest.
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
                .addActivityIfNotPresent(ComponentName(ApplicationProvider.getApplicationContext(), ComponentActivity::class.java))
        }
    }

    // v2 rule: effects run on the test thread (the main thread, as in the app), so state is written where the UI reads it.
    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * Outgoing video call of 65 seconds, which the row shows as 01:05 (65 = 1 × 60 + 5).
     */
    private val placed = CallHistoryEntity(
        id = 2, remoteCallId = "c2", callerId = "ana", callerName = "Ana", callerUsername = "ana", callerAvatar = "",
        callType = "VIDEO", timestamp = 2_000_000, durationSeconds = 65, status = "OUTGOING",
    )
    /**
     * Missed audio call with id 1, the id the tab is told to open.
     */
    private val missed = CallHistoryEntity(
        id = 1, remoteCallId = "c1", callerId = "bob", callerName = "Bob", callerUsername = "bob", callerAvatar = "",
        callType = "AUDIO", timestamp = 1_000_000, status = "MISSED",
    )

    @Test
    fun historyShowsEachCallAndCallsBackDeletesClearsAndOpensTheNamedEntry() {
        val calls = mutableListOf<Pair<UserEntity, Boolean>>()
        val deleted = mutableListOf<CallHistoryEntity>()
        var cleared = 0
        var consumed = 0
        rule.setContent {
            // The 1L names the entry with id 1, so the tab opens the missed call's detail by
            // itself and reports that through the last callback.
            CallsTab(listOf(placed, missed), { user, video -> calls += user to video }, { cleared++ }, { deleted += it }, 1L, { consumed++ })
        }

        rule.onNodeWithText("Duração: 00:00").assertExists()
        // By the time the dialog is shown, the named entry has been reported exactly once.
        assertEquals(1, consumed)
        rule.onNodeWithText("Fechar").performClick()
        rule.onNodeWithText("Duração: 00:00").assertDoesNotExist()
        rule.onNodeWithText("Perdida · Áudio", substring = true).assertExists()
        rule.onNodeWithText("Efetuada · Vídeo", substring = true).assertExists()
        rule.onNodeWithText("01:05", substring = true).assertExists()

        // Each row has a video button and an audio button. Index 0 is the outgoing call's row and
        // index 1 the missed call's, so the callback receives a user built from that row's caller
        // id and name.
        rule.onAllNodesWithContentDescription("Chamada de Vídeo")[0].performClick()
        rule.onAllNodesWithContentDescription("Chamada de Áudio")[1].performClick()
        assertEquals(listOf(Triple("ana", "Ana", true), Triple("bob", "Bob", false)), calls.map { Triple(it.first.id, it.first.name, it.second) })

        rule.onAllNodesWithContentDescription("Apagar chamada")[1].performClick()
        assertEquals(listOf(missed), deleted)

        // The first tap only asks for confirmation, so the clear callback runs only after "Limpar
        // tudo" is tapped.
        rule.onNodeWithText("Limpar").performClick()
        assertEquals(0, cleared)
        rule.onNodeWithText("Limpar tudo").performClick()
        assertEquals(1, cleared)
    }
}
