/*
 * Holds the user lists a screen shows (search results, following, blocked, suggested, followers
 * and profile following) and the actions that change them. Most lists are repository flows,
 * filtered against the current user id and shared with stateIn, which keeps upstream collection
 * alive for 5 seconds after the last subscriber leaves. Followers and profile following are
 * instead plain state, replaced by suspend fetches. setCurrentUserId should come early, since
 * refreshes, searches and follow calls read the id it stores.
 */
package com.example.ui.user

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.PrimeGranAppMessageCollector
import com.example.data.local.UserEntity
import com.example.data.remote.PrimeRealtimeEvent
import com.example.data.repository.UserRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class UserViewModel(
    private val userRepository: UserRepository
) : ViewModel() {

    /**
     * Stays at its initial value until setCurrentUserId gets a non-blank id; refreshUsers skips
     * the per-user fetches while it is blank.
     */
    private val _currentUserId = MutableStateFlow("")

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    @OptIn(ExperimentalCoroutinesApi::class)
    val searchResults: StateFlow<List<UserEntity>> = combine(_searchQuery, _currentUserId) { query, id ->
        query to id
    }.flatMapLatest { (query, currentId) ->
        val rawFlow = if (query.isBlank()) userRepository.suggestedUsers else userRepository.searchUsers(query)
        rawFlow.map { list -> list.filter { it.id != currentId } }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val followingUsers: StateFlow<List<UserEntity>> = combine(userRepository.followingUsers, _currentUserId) { list, id ->
        list.filter { it.id != id }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val blockedUsers: StateFlow<List<UserEntity>> = userRepository.blockedUsers
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Followers and following of the current user, loaded from the repository
    private val _followers = MutableStateFlow<List<UserEntity>>(emptyList())
    val followers: StateFlow<List<UserEntity>> = _followers.asStateFlow()

    private val _profileFollowing = MutableStateFlow<List<UserEntity>>(emptyList())
    val profileFollowing: StateFlow<List<UserEntity>> = _profileFollowing.asStateFlow()

    val suggestedUsers: StateFlow<List<UserEntity>> = combine(userRepository.suggestedUsers, _currentUserId) { list, id ->
        list.filter { it.id != id }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Runs before any id is set, so at first only clearFakeUsers and fetchRemoteSuggestions take
     * effect.
     */
    init {
        refreshUsers()
    }

    /**
     * The fetches run in sequence in one coroutine, so followers are replaced before profile
     * following.
     */
    fun setCurrentUserId(userId: String) {
        if (userId.isBlank()) return
        _currentUserId.value = userId
        viewModelScope.launch {
            userRepository.fetchRemoteSuggestions(userId)
            _followers.value = userRepository.fetchFollowers(userId)
            _profileFollowing.value = userRepository.fetchFollowing(userId)
        }
    }

    fun refreshUsers() {
        viewModelScope.launch {
            userRepository.clearFakeUsers()
            userRepository.fetchRemoteSuggestions(_currentUserId.value)
            if (_currentUserId.value.isNotBlank()) {
                userRepository.syncFcmToken(_currentUserId.value)
                _followers.value = userRepository.fetchFollowers(_currentUserId.value)
                _profileFollowing.value = userRepository.fetchFollowing(_currentUserId.value)
            }
        }
    }

    /**
     * Builds a new collector for each event, handing it this view model.
     */
    suspend fun onRealtimeEvent(event: PrimeRealtimeEvent, myId: String, context: Context) =
        PrimeGranAppMessageCollector(myId, context, this).emit(event)

    fun syncFcmToken(userId: String) {
        viewModelScope.launch {
            userRepository.syncFcmToken(userId)
        }
    }

    /**
     * The query state changes at once so searchResults switches immediately. Each call launches
     * its own remote request, and earlier requests are not cancelled.
     */
    fun onQueryChanged(newQuery: String) {
        _searchQuery.value = newQuery
        viewModelScope.launch {
            if (newQuery.isNotBlank()) {
                userRepository.searchRemoteUsers(newQuery, _currentUserId.value)
            } else {
                userRepository.fetchRemoteSuggestions(_currentUserId.value)
            }
        }
    }

    /**
     * The repository gets the state from before the toggle (user.isFollowing), while the local
     * lists get the new one.
     */
    fun toggleFollow(user: UserEntity) {
        viewModelScope.launch {
            val nowFollowing = !user.isFollowing
            val updated = user.copy(isFollowing = nowFollowing)

            // Optimistic local update before the repository call
            _followers.value = _followers.value.map { if (it.id == user.id) updated else it }
            // Removing before appending keeps one entry per id. For example, following "bob" when
            // the list is [Amy, Cal] gives [Amy, bob, Cal], because the sort ignores case.
            _profileFollowing.value = if (nowFollowing) {
                (_profileFollowing.value.filter { it.id != user.id } + updated)
                    .sortedBy { it.name.lowercase() }
            } else {
                _profileFollowing.value.filter { it.id != user.id }
            }

            userRepository.toggleFollow(user.id, user.isFollowing, _currentUserId.value)

            // Reload both lists from the repository after the toggle
            if (_currentUserId.value.isNotBlank()) {
                _followers.value = userRepository.fetchFollowers(_currentUserId.value)
                _profileFollowing.value = userRepository.fetchFollowing(_currentUserId.value)
            }
        }
    }

    fun toggleBlock(user: UserEntity) {
        viewModelScope.launch {
            // No local list changes here; blockedUsers shows only what the repository flow emits.
            userRepository.toggleBlock(user.id, user.isBlocked, _currentUserId.value)
        }
    }

    class Factory(private val userRepository: UserRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, so every request gets a UserViewModel.
            return UserViewModel(userRepository) as T
        }
    }
}
