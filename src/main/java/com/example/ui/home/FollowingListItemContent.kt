/*
 * Renders one row of a lazy user list: invoke looks up the user at the given index and shows a
 * UserListRow whose callbacks forward to the constructor's handlers with that user bound.
 */
package com.example.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.local.UserEntity

class FollowingListItemContent(
    private val items: List<UserEntity>,
    private val onOpenProfile: (UserEntity) -> Unit,
    private val onToggleFollow: (UserEntity) -> Unit,
    private val onStartCall: (UserEntity, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                // The index must lie in 0 until items.size, or this lookup throws.
                val user = items[index]
                UserListRow(
                    user = user,
                    onOpenProfile = {
                        onOpenProfile(user)
                    },
                    onToggleFollow = {
                        onToggleFollow(user)
                    },
                    onStartCall = { video ->
                        onStartCall(user, video)
                    }
                )
            }
}
