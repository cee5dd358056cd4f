package com.example.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.example.data.remote.PhpMessageDto

internal suspend fun scrollToLatest(
    listState: LazyListState,
    messages: MutableState<List<PhpMessageDto>>,
    showJumpToLatest: MutableState<Boolean>,
) {
    val listCount = messages.value.size
    // animateScrollToItem suspends until the animation ends, so the jump button hides only after
    // the list reaches the last item. An empty list has no item to reach.
    if (listCount > 0) listState.animateScrollToItem(listCount - 1)
    showJumpToLatest.value = false
}
