/*
 * Drives the sign-in and registration screen through Compose UI tests under Robolectric, with the
 * PHP API pointed at a local mock server. Each test first resets the app database and Firebase
 * instances. It then builds a real AuthViewModel over a UserRepository and renders AuthScreen from
 * its state flow, passing the view model's actions as callbacks. Tests act through visible labels,
 * then check on-screen messages or the requests the mock server recorded, so the request count
 * shows which steps never left the device.
 */
package com.example.ui.auth

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.remote.PhpApiClient
import com.example.data.repository.UserRepository
import com.example.resetAppDatabase
import com.example.waitTurning
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    // The compose rule's host activity is not in the app's manifest.
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            // Registers the bare activity with Robolectric's package manager so the compose rule
            // can launch it; order 0 makes this run before that rule starts.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    // v2 rule: effects run on the test thread (the main thread, as in the app), so state is written where the UI reads it.
    @get:Rule(order = 1)
    val compose = createComposeRule()
    private val server = MockWebServer()
    private lateinit var viewModel: AuthViewModel

    @Before
    fun start() {
        resetAppDatabase()
        // Clears FirebaseApp instances left by an earlier test so each test starts without them.
        FirebaseApp.clearInstancesForTest()
        server.start()
        // Set after server.start(), since url() needs the bound port, and before any action so the
        // screen's requests reach the mock server.
        PhpApiClient.baseUrl = server.url("/").toString()
        viewModel = AuthViewModel(UserRepository(ApplicationProvider.getApplicationContext<Context>()))
        compose.setContent {
            // collectAsState recomposes the screen whenever the view model emits a new state.
            val state by viewModel.uiState.collectAsState()
            AuthScreen(state, viewModel::loginWithEmail, viewModel::registerWithEmail, viewModel::resetPassword,
                { contact, details -> viewModel.createSupportCase(contact, details) }, viewModel::clearMessages)
        }
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Scrolls first because the field may lie below the visible part of the form.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    /**
     * Waits up to 10 000 ms for work running off the test thread to change the state.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitTurning(10_000, condition)

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun emptyFieldsAndWrongPasswordShowTheirMessages() {
        // Creates the account with a different password, so the later attempt is a wrong password
        // for an existing e-mail.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bia@x.example", "certa1234")
        click("Entrar")
        compose.onNodeWithText("Digite seu e-mail").assertExists()
        type("E-mail", "bia@x.example")
        click("Entrar")
        compose.onNodeWithText("Digite sua senha").assertExists()
        type("Senha", "errada123")
        click("Entrar")
        // The wrong-password error arrives asynchronously, so the test waits on the state before
        // looking for its text.
        waitFor { viewModel.uiState.value.errorMessage != null }
        compose.onNodeWithText("E-mail ou senha incorretos").assertExists()
        click("Cadastro")
        // Switching to the registration tab must drop the login error.
        compose.onNodeWithText("E-mail ou senha incorretos").assertDoesNotExist()
        // None of the steps above reached the PHP server: both the empty-field checks and the
        // e-mail sign-in stay off it.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun registrationChecksAgeAndTermsThenSendsTheBirthDate() {
        server.enqueue(MockResponse().setBody("""{"success":true,"message":"","data":null}"""))
        // A birth date exactly 17 years before today, so the age check must fail.
        val seventeen = LocalDate.now().minusYears(17)
        click("Cadastro")
        type("Nome completo", "Caio Lima")
        type("Dia", seventeen.dayOfMonth.toString())
        type("Mês", seventeen.monthValue.toString())
        type("Ano", seventeen.year.toString())
        type("Nome de usuário", "caio.lima")
        type("E-mail", "caio@x.example")
        type("Senha", "segura123")
        click("Criar conta")
        compose.onNodeWithText("Você precisa ter pelo menos 18 anos").assertExists()

        // Only the year changes, keeping the day and month typed above.
        compose.onNodeWithText("Ano").performTextReplacement("2000")
        click("Criar conta")
        compose.onNodeWithText("Aceite os termos de uso para continuar").assertExists()
        assertEquals(0, server.requestCount)

        // The terms are accepted through the dialog that this link opens.
        click("Termos de uso")
        compose.onNodeWithText("Aceitar").performClick()
        click("Criar conta")
        // Registration posts once; the test waits for that single request.
        waitFor { server.requestCount == 1 }
        val request = server.takeRequest()
        assertEquals("/register.php", request.path)
        val user = JSONObject(request.body.readUtf8())
        // The birth date must go out as year-month-day with two-digit month and day, e.g. month 3
        // and day 7 become -03-07 after the year.
        assertEquals("caio.lima" to "2000-%02d-%02d".format(seventeen.monthValue, seventeen.dayOfMonth), user.getString("username") to user.getString("birth_date"))
        // The mock server's success reply should leave the user signed in.
        waitFor { viewModel.uiState.value.isLoggedIn }
    }
}
