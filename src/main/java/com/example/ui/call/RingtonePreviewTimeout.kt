/*
 * Suspends 3 seconds, then stops RingtonePlayer playback; cancelling during the wait skips the
 * stop.
 */
package com.example.ui.call

import com.example.service.RingtonePlayer
import kotlinx.coroutines.delay

internal class RingtonePreviewTimeout
{
    suspend fun run()
    {
        delay(3000L)
        RingtonePlayer.stopRingtone()
    }
}
