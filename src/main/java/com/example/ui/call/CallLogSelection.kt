package com.example.ui.call

import com.example.data.local.CallHistoryEntity

// Prefers the second list when it has entries, newest first.
internal fun <T : CallHistoryEntity> preferRoomLogs(
    list: List<T>,
    rooms: List<T>
): List<T> {
    // Uses list only when rooms is empty; equal timestamps keep input order.
    return (if (rooms.isEmpty()) list else rooms).sortedByDescending { it.timestamp }
}
