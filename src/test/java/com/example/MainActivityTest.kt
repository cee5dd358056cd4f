/*
 * Robolectric UI tests that start MainActivity against a MockWebServer standing in for the PHP
 * API, then drive the Compose screens by their visible labels. Each test begins on an empty
 * database with cleared Firebase instances, and the server is pointed to through the global
 * PhpApiClient.baseUrl. Because the app posts work to the main thread, every wait goes through
 * waitFor, which turns the main looper before each check. Some tests replace the dispatcher, or
 * start a second server, to check how requests and saved settings are routed.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PrimeRealtimeClient
import com.example.data.repository.UserRepository
import com.example.service.MessageNotificationManager
import com.example.ui.home.FakeApi
import com.example.ui.theme.PrimeThemeState
import com.example.util.publicationDeepLink
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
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
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Collects each JSON body posted to register.php, so tests can check exactly what the app sent
     * when it created or logged in a user.
     */
    private val registered = mutableListOf<JSONObject>()

    @Before
    fun start() {
        resetAppDatabase()
        FirebaseApp.clearInstancesForTest()
        // Every answer uses the same envelope of success, message and data. Paths other than the
        // two handled here get a null data.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val data = when (request.path) {
                    "/register.php" -> JSONObject(request.body.readUtf8()).also { registered += it }
                    "/update_account_privacy.php" -> JSONObject(request.body.readUtf8()).put("id", "u1").put("username", "eu").put("name", "Eu Mesmo").put("email", "")
                    else -> null
                }
                // When a path has no data, JSONObject.NULL is used so that "data" is written as a
                // JSON null instead of being left out.
                return MockResponse().setBody(JSONObject().put("success", true).put("message", "").put("data", data ?: JSONObject.NULL).toString())
            }
        }
        server.start()
        // PhpApiClient.baseUrl is global, so it is set only after start(), once the server's port
        // is known.
        PhpApiClient.baseUrl = server.url("/").toString()
    }

    @After
    fun stop() {
        // The realtime client is process-wide state, and it is closed before the mock server it
        // may be talking to is shut down.
        PrimeRealtimeClient.close()
        server.shutdown()
    }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)

    /**
     * Gives each wait 10 seconds, turning the main looper before every check of the condition.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitTurning(10_000, condition)

    /**
     * True when at least one node carries this exact text. Unlike an assertion, it does not fail
     * when nothing matches.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Requiring the Selected property picks out the bottom-bar item, not other text with the same
     * label such as a screen heading.
     */
    private fun barItem(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))

    /**
     * Scrolls to the field found by its label before typing, so fields below the fold can still be
     * reached.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    /**
     * Stores a signed-in user through the repository, which also posts to register.php. getOrThrow
     * fails the test if saving returns a failure.
     */
    private fun signedIn(): UserEntity = runBlocking {
        UserRepository(context).saveUser(UserEntity("u1", "eu", "Eu Mesmo", "eu@x.example")).getOrThrow()
    }

    /**
     * The settings entry is reached through its content description on the Perfil tab.
     */
    private fun openSettings() {
        barItem("Perfil").performClick()
        compose.onNodeWithContentDescription("Configurações").performClick()
    }

    @Test
    fun startShowsSignInAndRegisteringOpensTheMainScreen() {
        launch()
        // With the database reset there is no session, so the sign-in screen comes first.
        waitFor { shows("Entrar") }
        compose.onNodeWithText("Cadastro").performClick()
        type("Nome completo", "Dora Reis")
        type("Dia", "5")
        type("Mês", "3")
        type("Ano", "1990")
        type("Nome de usuário", "dora")
        type("E-mail", "dora@x.example")
        type("Senha", "segura123")
        // The terms are opened and accepted before "Criar conta" is pressed.
        compose.onNodeWithText("Termos de uso").performScrollTo().performClick()
        compose.onNodeWithText("Aceitar").performClick()
        compose.onNodeWithText("Criar conta").performScrollTo().performClick()
        waitFor { shows("Mensagens") }
        barItem("Inicio").assertIsSelected()
        // The separate day, month and year fields 5, 3 and 1990 are expected to reach the server
        // as the zero-padded date 1990-03-05, along with the username.
        assertEquals("dora" to "1990-03-05", registered.single().let { it.getString("username") to it.getString("birth_date") })
    }

    @Test
    fun logInThenSessionRestoredOnSecondStartThenLogOut() {
        // use closes this first activity, so the next launch is a fresh start that must restore
        // the session by itself.
        launch().use {
            waitFor { shows("Entrar") }
            // Creates the Firebase account and then signs out, so the sign-in that follows is done
            // through the UI fields.
            FirebaseAuth.getInstance().run {
                createUserWithEmailAndPassword("enzo@x.example", "segura123")
                signOut()
            }
            type("E-mail", "enzo@x.example")
            type("Senha", "segura123")
            compose.onNodeWithText("Entrar").performScrollTo().performClick()
            waitFor { shows("Mensagens") }
            // A successful login is expected to register the user on the PHP server exactly once,
            // with the email that was typed.
            assertEquals("enzo@x.example", registered.single().getString("email"))
        }
        launch().use {
            waitFor { shows("Mensagens") }
            // The restored session goes straight to the main screen, with no sign-in text shown.
            assertTrue(!shows("Entrar"))
            openSettings()
            compose.onNodeWithText("Sair").performScrollTo().performClick()
            waitFor { shows("Entrar") }
        }
        // A third start after "Sair" must show sign-in again, which proves the logout was kept.
        launch()
        waitFor { shows("Entrar") }
    }

    @Test
    fun phpServerUrlAndDarkModeAreAppliedAndKept() {
        signedIn()
        // The second server shares the first server's dispatcher, so both answer alike and only
        // the URL tells which one is in use.
        val other = MockWebServer().apply { dispatcher = server.dispatcher; start() }
        launch().use {
            waitFor { shows("Mensagens") }
            openSettings()
            compose.onNodeWithText("URL do servidor PHP").performScrollTo().performTextReplacement(other.url("/").toString())
            compose.onNodeWithText("Salvar servidor").performScrollTo().performClick()
            compose.onNodeWithText("Modo escuro").performScrollTo().performClick()
            // Waits until both the new server URL and dark mode have taken effect in memory.
            waitFor { PhpApiClient.baseUrl == other.url("/").toString() && PrimeThemeState.darkMode }
        }
        // The in-memory values are reset, so the next launch can only get them back from saved
        // settings.
        PhpApiClient.baseUrl = server.url("/").toString()
        PrimeThemeState.darkMode = false
        launch().use {
            waitFor { shows("Mensagens") }
            assertEquals(other.url("/").toString(), PhpApiClient.baseUrl)
            assertTrue(PrimeThemeState.darkMode)
            it.onActivity { activity ->
                assertTrue("dark icons on the light status bar", WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
            }
        }
        other.shutdown()
    }

    @Test
    fun notificationAndLinkIntentsPickTheirTab() {
        signedIn()
        // A message-notification intent carrying a sender id is expected to open on the Mensagens
        // tab.
        val messages = Intent(context, MainActivity::class.java).setAction(MessageNotificationManager.ACTION_OPEN_MESSAGES).putExtra("sender_id", "u9")
        // buildActivity keeps a controller, so newIntent can later deliver intents to this same
        // running activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java, messages).setup()
        waitFor { shows("Mensagens") }
        barItem("Mensagens").assertIsSelected()
        // A publication notification intent is expected to switch back to Inicio.
        activity.newIntent(Intent(context, MainActivity::class.java).setAction(MessageNotificationManager.ACTION_OPEN_PUBLICATION).putExtra("publication_id", 42L))
        barItem("Inicio").assertIsSelected()
        // Moves to Chamadas first, so the following check shows that the deep link itself brings
        // Inicio back.
        barItem("Chamadas").performClick()
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(publicationDeepLink(7))))
        barItem("Inicio").assertIsSelected()
    }

    @Test
    fun eachBarItemAndPageShowsItsTab() {
        signedIn()
        launch().use {
            waitFor { shows("Mensagens") }
            // Pairs each bar label with text that only its tab shows.
            for ((label, text) in listOf("Chamadas" to "Nenhuma chamada recente", "Perfil" to "Seguidores", "Sugestões" to "Sugestões para você")) {
                barItem(label).performClick()
                waitFor { shows(text) }
            }
            barItem("Perfil").performClick()
            // The following list is opened through the "Seguindo" content description on the
            // profile.
            compose.onNodeWithContentDescription("Seguindo").performClick()
            waitFor { shows("Pessoas que Você Segue") }
            openSettings()
            waitFor { shows("Falar com o suporte") }
        }
    }

    @Test
    @Config(qualifiers = "h1400dp")
    fun ownPublicationIsEditedFromTheProfile() {
        // FakeApi replaces the dispatcher and holds a publication by the signed-in user. Its
        // bodies() later returns what the app posted.
        val api = FakeApi().apply { add(1, signedIn(), "Texto antigo") }
        server.dispatcher = api
        launch().use {
            waitFor { shows("Mensagens") }
            barItem("Perfil").performClick()
            waitFor { shows("Texto antigo") }
            compose.onNodeWithText("Editar").performClick()
            // Matching on a set-text action picks the editable field labelled "Texto" rather than
            // other nodes with that text.
            compose.onNode(hasSetTextAction() and hasText("Texto")).performTextReplacement("Texto novo")
            compose.onNodeWithText("Salvar").performClick()
            // The edit is done once the new text appears and the edit title "Editar publicação" is
            // gone.
            waitFor { shows("Texto novo") && !shows("Editar publicação") }
            assertEquals("Texto novo", api.bodies("update_publication.php").single().getString("text_content"))
        }
    }

    @Test
    fun privacySwitchesWriteThePrefsAndTheServersAnswerMakesTheAccountPrivate() {
        signedIn()
        launch().use {
            waitFor { shows("Mensagens") }
            openSettings()
            for (label in listOf("Mostrar quando estou online", "Mostrar visto por último", "Conta privada")) {
                compose.onNodeWithText(label).performScrollTo().performClick()
            }
            // The private switch is waited for until it is on, which depends on the server's
            // echoed answer being applied.
            waitFor { compose.onAllNodes(hasText("Conta privada") and isOn()).fetchSemanticsNodes().isNotEmpty() }
            val prefs = context.getSharedPreferences("primegran_privacy_settings", Context.MODE_PRIVATE)
            // Both preferences default to true in this read, so a false value proves each switch
            // wrote its preference.
            assertEquals(false to false, prefs.getBoolean("show_online", true) to prefs.getBoolean("show_last_seen", true))
        }
    }

    @Test
    fun aRefusedPhpServerUrlLeavesTheApiWhereItWas() {
        signedIn()
        launch().use {
            waitFor { shows("Mensagens") }
            openSettings()
            // Text that is not a URL is put in and saved.
            compose.onNodeWithText("URL do servidor PHP").performScrollTo().performTextReplacement("isto nao e url")
            compose.onNodeWithText("Salvar servidor").performScrollTo().performClick()
            // waitForIdle lets the save attempt run before checking that the global base URL still
            // points at the test server.
            compose.waitForIdle()
            assertEquals(server.url("/").toString(), PhpApiClient.baseUrl)
        }
    }
}
