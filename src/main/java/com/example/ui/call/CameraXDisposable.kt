/*
 * Releases the camera when a Compose effect leaves the composition by unbinding all use cases from
 * the resolved CameraX provider.
 */
package com.example.ui.call

import android.util.Log
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.google.common.util.concurrent.ListenableFuture

internal class CameraXDisposable(
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // get() would block on an unfinished future, so a provider that has not resolved yet
            // is left alone.
            if (cameraProviderFuture.isDone) {
                cameraProviderFuture.get().unbindAll()
            }
        } catch (e: Exception) {
            Log.e("CameraXPreview", "Error unbinding camera: ${e.message}")
        }
    }
}
