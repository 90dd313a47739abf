/*
 * The view listens to its own surface texture. When the texture becomes available, it is stored
 * and handed to the camera through CameraHandler. When it is destroyed, the reference is cleared
 * and true is returned. Recording goes through mediaMuxer, which the caller sets before
 * startRecording. stopRecording takes the muxer, clears the field and passes the file path to a
 * SendVideoTask tagged with the characteristics' videoActionId.
 */
package com.welnolin.idcheckio.sdk.service.camera.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.service.camera.CameraHandler
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback
import com.welnolin.idcheckio.sdk.service.video.MediaMuxerCaptureWrapper
import com.welnolin.idcheckio.sdk.task.SendVideoTask

/**
 * The camera's preview on screen. Its surface goes to the camera through [handler] once it exists;
 * a recording's video is sent to [cameraCallback] when it stops. The surface's own transform turns
 * the preview upright, whatever [isPortrait].
 */
@SuppressLint("ViewConstructor")
@Suppress("UNUSED_PARAMETER")
class SurfaceViewRenderer(
    context: Context,
    private val handler: CameraHandler,
    private val characteristics: Characteristics,
    private val cameraCallback: ICameraCallback,
    isPortrait: Boolean
) : TextureView(context), TextureView.SurfaceTextureListener, SurfaceTexture.OnFrameAvailableListener {

    var mSurfaceTexture: SurfaceTexture? = null
        private set

    /**
     * Null means no recording is set up, and then both startRecording and stopRecording do
     * nothing.
     */
    var mediaMuxer: MediaMuxerCaptureWrapper? = null

    init {
        surfaceTextureListener = this
    }

    fun startRecording() {
        mediaMuxer?.start()
    }

    fun stopRecording() {
        val muxer = mediaMuxer ?: return
        // Cleared before sending, so a second stop finds nothing and the same file is not sent
        // twice. A missing videoActionId is sent as 0.
        mediaMuxer = null
        SendVideoTask(cameraCallback, characteristics.videoActionId ?: 0).execute(muxer.stop())
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        mSurfaceTexture = surface
        handler.sendSurfaceTexture(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning true tells TextureView that it may release the texture itself.
        mSurfaceTexture = null
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        invalidate()
    }
}
