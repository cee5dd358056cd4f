/*
 * Maps a horizontal drag to accepting or rejecting an incoming call. Each drag step moves a shared
 * offset, clamped to ±maxDrag; on release the offset decides the outcome, and hasTriggered lets
 * only the first decision fire.
 */
package com.example.ui.call

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectIncomingSwipe(
    triggerDistance: Float,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    hasTriggered: MutableState<Boolean>,
    dragOffset: MutableFloatState,
    maxDrag: Float
) = detectDragGestures(
    onDragEnd = {
        if (!hasTriggered.value) {
            // With triggerDistance 100, an offset of 120 accepts, -120 rejects and 40 snaps back
            // to 0.
            if (dragOffset.floatValue >= triggerDistance) {
                hasTriggered.value = true
                onAccept()
            } else if (dragOffset.floatValue <= -triggerDistance) {
                hasTriggered.value = true
                onReject()
            } else {
                dragOffset.floatValue = 0f
            }
        }
    },
    onDragCancel = {
        if (!hasTriggered.value) {
            dragOffset.floatValue = 0f
        }
    },
    onDrag = { change, dragAmount ->
        change.consume()
        dragOffset.floatValue =
            (dragOffset.floatValue + dragAmount.x).coerceIn(-maxDrag, maxDrag)
    }
)
