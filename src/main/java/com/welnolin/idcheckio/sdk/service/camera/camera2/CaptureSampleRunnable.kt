/*
 * Submits a single one-shot capture of the service's current preview request on its current
 * session, with results going to the given listener on the service's background handler. It
 * reaches the service through the PreviewSessionStateCallback it was built with, and capture
 * failures are logged, not thrown.
 */
package com.welnolin.idcheckio.sdk.service.camera.camera2

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

private const val TAG = "Camera2Service"

internal class CaptureSampleRunnable(
    private val callback: PreviewSessionStateCallback,
    private val captureListener: CameraCaptureSession.CaptureCallback
) : Runnable {
    override fun run() {
        try {
            LoggingService.writeLog(TAG, "Capturing sample preview for Measurement analysis", EnumLogLevel.VERBOSE)
            // Nothing is captured when the builder is null, and the safe call skips the capture
            // when the session is null.
            callback.service.captureRequestBuilder?.let { builder ->
                callback.service.cameraCaptureSession?.capture(builder.build(), captureListener, callback.service.backgroundHandler)
            }
        } catch (e: IllegalStateException) {
            LoggingService.writeLog(TAG, "previewSessionStateCallback.onConfigured: IllegalStateException while trying to capture sample preview", EnumLogLevel.DEBUG, e)
        } catch (e: CameraAccessException) {
            LoggingService.writeLog(TAG, "Failed to access camera", EnumLogLevel.ERROR, e)
        } catch (e: IllegalArgumentException) {
            LoggingService.writeLog(TAG, "Surface is not ready", EnumLogLevel.ERROR, e)
        }
    }
}
