/*
 * The contract a camera driver meets for the capture. CameraHandler posts handleSetSurfaceTexture
 * on the main thread once the preview view has a surface. startCamera receives that same handler
 * together with the Characteristics chosen for the capture. startVideo needs an action id, but
 * stopVideo also accepts null.
 */
package com.welnolin.idcheckio.sdk.service.camera

import android.content.Context
import android.graphics.SurfaceTexture
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer

/**
 * A camera as the capture drives it.
 */
interface CameraService {
    fun getCameraView(): SurfaceViewRenderer?
    fun getAllCameraInfos(context: Context): List<Characteristics>
    fun handleSetSurfaceTexture(st: SurfaceTexture)
    fun resetSession()
    fun startCamera(context: Context, characteristics: Characteristics, handler: CameraHandler)
    fun stopCamera()
    fun openCamera()
    fun startPreview()
    fun stopPreview()
    fun changeWhiteBalance(lock: Boolean)
    fun changeAutoExposure(lock: Boolean)
    fun startVideo(videoActionId: Int, withAudio: Boolean)
    fun stopVideo(videoActionId: Int?)
    fun takePicture(isManual: Boolean)
    fun enableSendNextPreviewFrame()
    fun startFlash()
    fun stopFlash()
    fun isStarted(): Boolean
    fun currentHFov(): Double
}
