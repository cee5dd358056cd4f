/*
 * Runs the search/suggestions tab and the profile tab together against PeopleApi, an in-memory
 * fake of the user endpoints whose follow and block sets change as the app calls it. People wires
 * both tabs to one UserViewModel and switches between them when a profile is opened or closed.
 * Each test seeds the fake's sets, calls show, then acts on the screen and waits either for text
 * or for the fake's state to reach the expected value. Calls placed from either tab are collected
 * in started.
 */
package com.example.ui.home

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpStoryDto
import com.example.data.repository.UserRepository
import com.example.resetAppDatabase
import com.example.ui.user.UserViewModel
import com.example.waitTurning
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Upper bound for every wait in this file.
 */
private const val TIMEOUT = 60_000L

/** Users, follows (follower to followed), blocks and publications as the server keeps them. */
private class PeopleApi : Dispatcher() {
    /**
     * Ids u1 to u4; u1 is the signed-in user in every test, and u4 is the only private account.
     */
    val names = mapOf("u1" to "Ana", "u2" to "Bob", "u3" to "Carla", "u4" to "Dan")
    val follows = CopyOnWriteArraySet<Pair<String, String>>()
    val blocks = CopyOnWriteArraySet<Pair<String, String>>()
    val pubs = mutableMapOf("u1" to "Meu primeiro post", "u2" to "Olá do Bob", "u4" to "Segredo do Dan")
    /**
     * Each request's path with its body, or with its query string when the body is empty, in
     * arrival order.
     */
    val calls = CopyOnWriteArrayList<Pair<String, String>>()

    /**
     * Builds a user as seen by viewer. The follow and block flags look up the viewer-to-user pair,
     * and the counts come from the follow set. For example, with follows holding u2 to u1 and u1
     * to u3, u1 has 1 follower and follows 1 user.
     */
    fun user(id: String, viewer: String?) = JSONObject().put("id", id).put("name", names[id]).put("username", names[id]!!.lowercase())
        .put("email", "").put("avatar_url", "").put("bio", "").put("is_private", id == "u4")
        .put("is_following", (viewer to id) in follows).put("is_blocked", (viewer to id) in blocks)
        .put("followers_count", follows.count { it.second == id }).put("following_count", follows.count { it.first == id })

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.removePrefix("/")
        val body = request.body.readUtf8()
        // GET requests have no body, so their query string is what gets recorded.
        calls += path to body.ifEmpty { url.query.orEmpty() }
        // Only a JSON body is parsed; any other body leaves an empty object.
        val json = if (body.startsWith("{")) JSONObject(body) else JSONObject()
        // The user_id parameter, or empty when absent, in which case no one is excluded as the
        // viewer.
        val viewer = url.queryParameter("user_id").orEmpty()
        val people = { match: (String) -> Boolean ->
            JSONArray(names.keys.filter { it != viewer && (viewer to it) !in blocks && match(it) }.map { user(it, viewer) })
        }
        // Search matches the display name case-insensitively, so car finds only u3 and zz finds
        // nobody. Profile passes a null viewer, so its follow and block flags are false. Following
        // entries carry the bio Seguido. Follow, block and their undos change the sets and return
        // null data. A private author's publication is returned only to a viewer who follows that
        // author. Stories always hold one story from u4.
        val data: Any? = when (path) {
            "suggestions.php" -> people { true }
            "search_users.php" -> people { names[it]!!.contains(url.queryParameter("query")!!, ignoreCase = true) }
            "profile.php" -> user(viewer, null)
            "get_followers.php" -> JSONArray(follows.filter { it.second == viewer }.map { user(it.first, viewer) })
            "get_following.php" -> JSONArray(follows.filter { it.first == viewer }.map { user(it.second, viewer).put("bio", "Seguido") })
            "follow.php" -> follows.add(json.getString("follower_id") to json.getString("following_id")).let { null }
            "unfollow.php" -> follows.remove(json.getString("follower_id") to json.getString("following_id")).let { null }
            "block_user.php" -> blocks.add(json.getString("blocker_id") to json.getString("blocked_id")).let { null }
            "unblock_user.php" -> blocks.remove(json.getString("blocker_id") to json.getString("blocked_id")).let { null }
            "get_user_publications.php" -> url.queryParameter("author_id")!!.let { author ->
                JSONArray(listOfNotNull(pubs[author]?.takeIf { author != "u4" || (viewer to author) in follows }?.let {
                    // The publication id is the number in the author id, so u2's publication has
                    // id 2.
                    JSONObject().put("id", author.drop(1).toLong()).put("author_id", author).put("author_name", names[author]).put("text_content", it)
                }))
            }
            "get_stories.php" -> JSONArray().put(JSONObject().put("id", 1).put("author_id", "u4"))
            else -> null
        }
        return MockResponse().setBody(JSONObject().put("success", true).put("message", "").put("data", data ?: JSONObject.NULL).toString())
    }
}

// A phone's screen: a profile's header, its buttons wrapped on two lines, and a publication fit.
@Config(qualifiers = "w360dp-h800dp")
@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    // v2 rule: effects run on the test thread (the main thread, as in the app), so state is written where the UI reads it.
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The activity registration wraps the compose rule, so it is in place before that rule
     * launches ComponentActivity; the compose rule therefore carries no rule annotation of its
     * own.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val server = MockWebServer()
    /**
     * The fake server's state; tests read its sets and call log directly.
     */
    private val api = PeopleApi()
    private val me = UserEntity("u1", "ana", "Ana", "ana@example.com")
    /**
     * For each call started from either tab, the user id and whether video was requested.
     */
    private val started = CopyOnWriteArrayList<Pair<String, Boolean>>()
    private lateinit var vm: UserViewModel

    @Before
    fun setUp() {
        resetAppDatabase()
        server.dispatcher = api
        server.start()
        PhpApiClient.baseUrl = server.url("/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    /** The two tabs wired to the view model as MainScreen hands its callbacks on. */
    private fun show(profileFirst: UserEntity? = null, onSearch: Boolean = profileFirst == null) {
        // Creates a fresh view model on each show, bound to the signed-in user before the UI
        // collects its flows.
        vm = UserViewModel(UserRepository(ApplicationProvider.getApplicationContext())).apply { setCurrentUserId(me.id) }
        compose.setContent { People(profileFirst, onSearch) }
    }

    @Composable
    private fun People(profileFirst: UserEntity?, searchFirst: Boolean) {
        val results by vm.searchResults.collectAsState()
        val query by vm.searchQuery.collectAsState()
        val followers by vm.followers.collectAsState()
        val profileFollowing by vm.profileFollowing.collectAsState()
        val following by vm.followingUsers.collectAsState()
        val blocked by vm.blockedUsers.collectAsState()
        // Opening a profile from search stores it and switches to the profile tab; back clears it,
        // which leaves the profile tab showing the signed-in user's own profile.
        var profile by remember { mutableStateOf(profileFirst) }
        var onSearch by remember { mutableStateOf(searchFirst) }
        // Records the call and returns Unit to fit the tabs' callback type.
        val call = { user: UserEntity, video: Boolean -> started += user.id to video; Unit }
        if (onSearch) {
            SearchSuggestionsTab(results, query, vm::onQueryChanged, vm::toggleFollow, vm::toggleBlock, call, onOpenProfile = {
                profile = it
                onSearch = false
            })
        } else {
            // When the viewed profile's following list is empty, the signed-in user's following
            // list is passed instead.
            UserProfileTab(
                me, profile, followers, profileFollowing.ifEmpty { following }, blocked, vm::toggleFollow, vm::toggleBlock,
                call, { profile = it }, {}, onBack = { profile = null },
            )
        }
    }

    /**
     * Passes once at least one node matches, within TIMEOUT.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitTurning(TIMEOUT) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(text: String) = waitFor(hasText(text))

    private fun waitGone(matcher: SemanticsMatcher) =
        compose.waitTurning(TIMEOUT) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    /**
     * Matches only nodes that have the button role and carry that text.
     */
    private fun button(text: String) = hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    /**
     * Matches a clickable node that carries both the label and the number, as a merged count.
     */
    private fun count(label: String, n: Int) = hasText(label) and hasText("$n") and hasClickAction()

    private fun sent(path: String) = api.calls.filter { it.first == path }.map { it.second }

    @Test
    fun suggestionsForABlankQueryResultsForAQueryAndCalls() {
        show()
        waitFor("Bob")
        waitFor("Carla")
        // car matches only u3, so u2 drops out of the list.
        compose.onNode(hasSetTextAction()).performTextInput("car")
        waitGone(hasText("Bob"))
        compose.onNodeWithText("Resultados").assertExists()
        // The search request carries the viewer id and the typed text in its query.
        assertTrue(sent("search_users.php").any { "user_id=u1" in it && "query=car" in it })
        compose.onNodeWithText("Vídeo").performClick()
        // The only row left is u3's, so its video button places a call to u3 with video on.
        assertEquals(listOf("u3" to true), started)

        compose.onNode(hasSetTextAction()).performTextInput("zz")
        waitFor("Nenhum usuário encontrado")
        // Clearing the field returns to the blank-query suggestions.
        compose.onNodeWithContentDescription("Limpar busca").performClick()
        waitFor("Bob")
        waitFor("Carla")
    }

    @Test
    fun followThenUnfollowFromAProfileOpenedFromASearchResult() {
        show()
        waitFor("Carla")
        compose.onNode(hasSetTextAction()).performTextInput("bob")
        waitGone(hasText("Carla"))
        compose.onNodeWithText("Bob").performClick()
        waitFor("Olá do Bob")
        // No one follows u2 yet.
        waitFor(count("Seguidores", 0))

        compose.onNode(button("Seguir")).performClick()
        waitFor(button("Seguindo"))
        waitFor(count("Seguidores", 1))
        // The follow is done when the reloaded following list is cached (its bio marks it).
        compose.waitTurning(TIMEOUT) {
            compose.waitForIdle()
            // Only get_following.php sets that bio, so this becomes true once the following list
            // has been reloaded after the follow.
            vm.followingUsers.value.any { it.bio == "Seguido" }
        }
        assertTrue(("u1" to "u2") in api.follows)

        compose.onNode(button("Seguindo")).performClick()
        waitFor(button("Seguir"))
        waitFor(count("Seguidores", 0))
        // The unfollow removed the only follow pair.
        compose.waitTurning(TIMEOUT) { api.follows.isEmpty() }
    }

    @Test
    fun blockHidesTheUserFromSuggestionsAndShowsThemAsBlocked() {
        show()
        waitFor("Carla")
        // Picks the options button inside that row, not one from another row.
        compose.onNode(hasContentDescription("Opções") and hasAnyAncestor(hasText("Carla"))).performClick()
        compose.onNodeWithText("Bloquear").performClick()
        // Suggestions leave out users the viewer has blocked.
        waitGone(hasText("Carla"))
        compose.onNodeWithText("Bob").assertExists()
        compose.waitTurning(TIMEOUT) { ("u1" to "u3") in api.blocks }

        compose.onNode(hasSetTextAction()).performTextInput("car")
        // The fake's search leaves out blocked users, so this row marked as blocked does not come
        // from the search response.
        waitFor(hasText("Carla") and hasText("Bloqueado"))
        compose.onNodeWithText("Carla").performClick()
        waitFor("Usuario bloqueado. Ele nao consegue mandar mensagens nem ligar para voce.")
        // A blocked user's profile offers unblocking instead of following.
        compose.onNode(button("Seguir")).assertDoesNotExist()
        compose.onNode(button("Desbloquear")).performClick()
        waitFor(button("Seguir"))
        compose.waitTurning(TIMEOUT) { api.blocks.isEmpty() }
    }

    @Test
    fun ownProfileShowsOnesPublicationsAndOnesLists() {
        // u2 follows u1 and u1 follows u3, which gives the own profile one follower and one
        // followed user.
        api.follows += "u2" to "u1"
        api.follows += "u1" to "u3"
        // With no profile and not on search, the profile tab shows the signed-in user's own
        // profile.
        show(onSearch = false)
        waitFor("Meu primeiro post")
        waitFor(count("Seguidores", 1))
        compose.onNode(count("Seguidores", 1)).performClick()
        waitFor("@bob")
        compose.onNodeWithText("Bob").performClick()
        waitFor("Olá do Bob")
        compose.onNodeWithContentDescription("Voltar").performClick()
        waitFor("Meu primeiro post")

        waitFor(count("Seguindo", 1))
        compose.onNode(count("Seguindo", 1)).performClick()
        waitFor("@carla")
        compose.onNodeWithText("Áudio").performClick()
        assertEquals(listOf("u3" to false), started)
        compose.onNode(button("Seguindo")).performClick()
        waitGone(hasText("@carla"))
        // Only the u2 to u1 follow remains.
        compose.waitTurning(TIMEOUT) { api.follows.size == 1 }
    }

    @Test
    fun anotherUsersListsOpenAndAPrivateAccountIsHidden() {
        api.follows += "u3" to "u2"
        api.follows += "u4" to "u2"
        // Opens u2's profile, which u3 and u4 follow.
        show(UserEntity("u2", "bob", "Bob", ""))
        waitFor("Olá do Bob")
        compose.onNode(count("Seguidores", 2)).performClick()
        waitFor("@carla")
        // The followers list is requested by the viewed profile's id, not by the signed-in user's
        // id.
        assertTrue(sent("get_followers.php").any { it == "user_id=u2" })
        compose.onNodeWithText("Dan").performClick()
        waitFor("Conta privada")
        waitFor("@dan")
        // u1 does not follow u4, so the fake returns no publication for the private account.
        compose.onNodeWithText("Segredo do Dan").assertDoesNotExist()
        compose.onNode(button("Seguir")).assertExists()
    }

    @Test
    fun followingAPrivateAccountLoadsItsPublications() {
        var loaded = false // the first load ends writing the stories; a load still running drops the next
        // Scans every applied snapshot for a state whose list starts with a story; the fake's
        // stories response always provides one.
        val watch = Snapshot.registerApplyObserver { changed, _ -> loaded = loaded || changed.any { ((it as? State<*>)?.value as? List<*>)?.firstOrNull() is PhpStoryDto } }
        show(UserEntity("u4", "dan", "Dan", "", isPrivate = true))
        compose.waitTurning(TIMEOUT) { loaded }
        watch.dispose()
        compose.onNodeWithText("Conta privada").assertExists()
        // Following adds the u1 to u4 pair, after which the fake returns the private author's
        // publication.
        compose.onNode(button("Seguir")).performClick()
        waitFor("Segredo do Dan")
    }
}
