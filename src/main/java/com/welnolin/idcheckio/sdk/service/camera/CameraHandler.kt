package com.welnolin.idcheckio.sdk.service.camera

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper

/**
 * Hands the camera view's surface to [cameraService] on the main thread once the view has one.
 */
class CameraHandler(private val cameraService: CameraService) : Handler(Looper.getMainLooper()) {

    fun sendSurfaceTexture(st: SurfaceTexture) {
        post { cameraService.handleSetSurfaceTexture(st) }
    }
}
