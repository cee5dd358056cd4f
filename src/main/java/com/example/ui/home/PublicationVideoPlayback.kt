/*
 * Keeps one VideoView playing across callers: play pauses the previous active view before starting
 * another, pause forgets the view only if it is the active one, and release pauses then stops
 * playback.
 */
package com.example.ui.home

import android.widget.VideoView

internal object PublicationVideoPlayback {
    private var activeView: VideoView? = null

    fun play(view: VideoView) {
        if (activeView != view) {
            // Errors from pausing the old view are swallowed, so the new view still starts.
            runCatching { activeView?.pause() }
            activeView = view
        }
        runCatching { view.start() }
    }

    fun pause(view: VideoView?) {
        if (view == null) return
        runCatching { view.pause() }
        if (activeView === view) activeView = null
    }

    fun release(view: VideoView?) {
        if (view == null) return
        pause(view)
        runCatching { view.stopPlayback() }
    }
}
