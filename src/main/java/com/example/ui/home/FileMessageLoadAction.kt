/*
 * Holds everything needed to download one file message's media and starts that download when
 * invoked. The ten constructor values go unchanged, in order, to downloadMessageMedia. The
 * MutableState objects are passed by reference, so whatever downloadMessageMedia stores in them
 * reaches the code that supplied them.
 */
package com.example.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.remote.PhpMessageDto
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class FileMessageLoadAction(
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val localFile: MutableState<File?>,
    private val loadFailed: MutableState<Boolean>,
    private val context: Context,
    private val myId: String,
    private val peerId: String,
    private val message: PhpMessageDto,
    private val downloadProgress: MutableState<Float?>,
    private val onMediaDownloaded: (PhpMessageDto) -> Unit,
) : () -> Unit {
    /**
     * Nothing here changes between calls, so invoking it again repeats the download for the same
     * message.
     */
    override fun invoke() {
        downloadMessageMedia(
            scope,
            isLoading,
            localFile,
            loadFailed,
            context,
            myId,
            peerId,
            message,
            downloadProgress,
            onMediaDownloaded,
        )
    }
}
