/*
 * Renders one row of a share list. The row is a clickable rounded surface showing the contact at
 * the given index, and a click shares the publication to that contact's chat. The click handler is
 * remembered against the scope, current user, contact, publication and callback, so it is rebuilt
 * only when one of those changes. The sending and status states are captured but are not remember
 * keys.
 */
package com.example.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import com.example.ui.theme.bentoLightContainer
import kotlinx.coroutines.CoroutineScope

internal class PublicationShareItemContent(
	private val items: List<UserEntity>,
	private val coroutineScope: CoroutineScope,
	private val currentUser: UserEntity,
	private val publication: PhpPublicationDto,
	private val onSent: () -> Unit,
	private val sending: MutableState<Boolean>,
	private val statusMessage: MutableState<String>
) {
	@Composable 
	operator fun invoke(itemScope: LazyItemScope, index: Int) {
		// Throws if index is outside items, so the lazy list must take its item count from this
		// same list.
		val user = items[index]
		Surface(
		      onClick = remember(coroutineScope, currentUser, user, publication, onSent) {
		          { shareToChat(coroutineScope, sending, currentUser, user, publication, onSent, statusMessage) }
		      },
		      modifier = Modifier.fillMaxWidth(),
		      color = bentoLightContainer,
		      shape = RoundedCornerShape(14.dp)
		    ) {
			ShareContactRow(user)
		}
	}
}
