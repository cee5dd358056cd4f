/*
 * Suspends 1.5 seconds, then stops RingtonePlayer playback.
 */
package com.example.ui.call

import com.example.service.RingtonePlayer
import kotlinx.coroutines.delay

internal class MessageSoundPreviewTimeout
{
    suspend fun run()
    {
        delay(1500L)
        RingtonePlayer.stopRingtone()
    }
}
