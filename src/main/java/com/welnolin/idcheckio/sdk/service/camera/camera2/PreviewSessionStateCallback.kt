/*
 * Each configured session is stored in the service, and the service is asked to update the
 * preview. Only the first time, as guarded by the service's previewSampleDone flag, a
 * CaptureSampleRunnable is posted on the background handler. Its listener passes the completed
 * capture result to logCharacteristics. A failed configuration is only logged, and the service's
 * stored session is left unchanged.
 */
package com.welnolin.idcheckio.sdk.service.camera.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

/**
 * Starts the preview once [service]'s session is configured, and measures one sample of it per
 * session (see [CaptureSampleRunnable] and [Camera2Service.logCharacteristics]).
 */
internal class PreviewSessionStateCallback(val service: Camera2Service) : CameraCaptureSession.StateCallback() {

    private val sampleListener = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            service.logCharacteristics(result)
        }
    }

    override fun onConfigured(session: CameraCaptureSession) {
        LoggingService.writeLog(TAG, "previewSessionStateCallback.onConfigured", EnumLogLevel.DEBUG)
        // Set before updatePreview, so the service already holds the new session when the preview
        // is updated.
        service.cameraCaptureSession = session
        service.updatePreview()
        if (!service.previewSampleDone) {
            // The flag is set before posting, so a later configured session never posts a second
            // sample. If there is no background handler, the sample is skipped but still marked
            // done.
            service.previewSampleDone = true
            service.backgroundHandler?.post(CaptureSampleRunnable(this, sampleListener))
        }
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        LoggingService.writeLog(TAG, "previewSessionStateCallback.onConfigureFailed", EnumLogLevel.ERROR)
    }

    companion object {
        private const val TAG = "PreviewSessionStateCallback"
    }
}
