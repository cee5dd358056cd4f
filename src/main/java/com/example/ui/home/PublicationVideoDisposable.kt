/*
 * Cleanup for a disposable effect: releases the held video view through the playback helper,
 * clears the reference and marks playback stopped.
 */
package com.example.ui.home

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PublicationVideoDisposable(
	private val videoView: MutableState<VideoView?>,
	private val isPlaying: MutableState<Boolean>
) : DisposableEffectResult{
	override 
	fun dispose() {
		PublicationVideoPlayback.release(videoView.value)
		videoView.value = null
		isPlaying.value = false
	}
}
