/*
 * Drives one Android Camera2 device for preview frames, still pictures, flash and AE/AWB locks,
 * and reports results through cameraCallback as protobuf messages. startCamera (or
 * getAllCameraInfos) must run first, because it sets context, which the lazy cameraManager reads;
 * startCamera also sets cameraCharacteristics, which openCamera reads. openCamera starts the
 * background thread, builds a YUV ImageReader, takes the open/close semaphore and asks
 * CameraManager to open the device. deviceStateCallback.onOpened then stores the device, builds
 * the preview session through createCameraPreview and releases the semaphore. YUV frames reach
 * onImageAvailable one at a time, gated by the sendPreview/enableSend handshake, while the flash
 * and lock methods change and resubmit the shared captureRequestBuilder on the current
 * cameraCaptureSession.
 */
package com.welnolin.idcheckio.sdk.service.camera.camera2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.SparseIntArray
import android.view.Surface

import androidx.core.app.ActivityCompat

import com.welnolin.android.etrace.RemoteTrace
import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.interfaces.camera.Facing
import com.welnolin.idcheckio.sdk.service.camera.CameraHandler
import com.welnolin.idcheckio.sdk.service.camera.CameraService
import com.welnolin.idcheckio.sdk.service.camera.CameraType
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback
import com.welnolin.idcheckio.sdk.service.camera.ICameraException
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.video.MediaMuxerCaptureWrapper
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import com.welnolin.idcheckio.sdk.utils.ImageUtils
import com.welnolin.idcheckio.sdk.utils.SizeUtils
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import com.google.protobuf.ByteString

import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import kotlin.math.atan
import kotlin.math.roundToInt

/**
 * Handles creation of the camera Views and add some characteristics to the image based on application mode
 */
class Camera2Service(val cameraException: ICameraException?, val cameraCallback: ICameraCallback?, val documentType: DocumentType) : CameraService, ImageReader.OnImageAvailableListener {
    /**
     * Set by startVideo and cleared by stopVideo, so stopRecording only runs after a recording has
     * been started.
     */
    private var isRecording = false
    private var mCameraView: SurfaceViewRenderer? = null
    /**
     * Kept apart from the builder because createCameraPreview and takePicture each make a fresh
     * CaptureRequest.Builder, and they read this flag to put the torch back on.
     */
    private var isFlashActivated = false
    var cameraDevice: CameraDevice? = null
    /**
     * Assigned by getAllCameraInfos or startCamera; the lazy cameraManager and isPortrait read it,
     * so a call to either before that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var context : Context
    /**
     * Assigned in startCamera; openCamera and createCameraPreview read previewSize from it with
     * !!, and startVideo/stopVideo write videoActionId and captureType into it.
     */
    lateinit var cameraCharacteristics: Characteristics
    /**
     * Turned on by startPreview and off by stopPreview; onImageAvailable forwards a frame only
     * while both this flag and enableSend are true.
     */
    private var sendPreview = false
    var cameraStarted = false
    /**
     * Only written here, where resetSession sets it back to false.
     */
    var previewSampleDone = false

    /**
     * The builder shared by the whole service: createCameraPreview replaces it, and the flash and
     * AE/AWB lock methods change it and resubmit it as the repeating request, so their settings
     * build up on it until the next replacement.
     */
    var captureRequestBuilder: CaptureRequest.Builder? = null
    /**
     * YUV_420_888 reader made in openCamera at preview size; its surface is added to every preview
     * session so that frames reach onImageAvailable.
     */
    private var imageReader: ImageReader? = null
    var cameraCaptureSession: CameraCaptureSession? = null
    /**
     * Null until openCamera starts the thread, and null again after stopBackgroundThread; session,
     * capture and image callbacks are posted through it.
     */
    var backgroundHandler: Handler? = null
    private var backgroundThread: HandlerThread? = null

    private var verboseDebug = false
    /**
     * Built on first use from context, so it needs context to be set already.
     */
    private val cameraManager by lazy{context.getSystemService(Context.CAMERA_SERVICE) as CameraManager}

    /**
     * Single permit that keeps opening and closing apart: openCamera holds it until onOpened or a
     * failure path releases it, and closeCamera waits for it before closing.
     */
    private val cameraOpenCloseLock = Semaphore(1)
    /**
     * One-frame handshake flag: onImageAvailable clears it when it sends a frame, and only
     * enableSendNextPreviewFrame or startPreview set it again, so one frame goes out per re-arm.
     */
    private var enableSend = true

    /**
     * Must run before the ImageReader listener and the session callbacks are registered, because
     * they are given backgroundHandler; a null handler there would move them to another thread's
     * looper.
     */
    private fun startBackgroundThread() {
        LoggingService.writeLog(TAG, "startBackgroundThread", EnumLogLevel.DEBUG)
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread!!.start()
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    /**
     * quitSafely lets messages already due finish before the looper stops; the handler field is
     * nulled so later submissions do not target a dead thread.
     */
    private fun stopBackgroundThread() {
        LoggingService.writeLog(TAG, "stopBackgroundThread", EnumLogLevel.DEBUG)
        backgroundThread?.quitSafely()
        backgroundThread = null
        backgroundHandler = null
    }

    /**
     * Needs both an opened device and the view's SurfaceTexture, and returns early without either
     * one. handleSetSurfaceTexture and onOpened both call it, so whichever of the two events comes
     * second builds the session.
     */
    internal fun createCameraPreview() {
        LoggingService.writeLog(TAG, "createCameraPreview: $documentType", EnumLogLevel.DEBUG)
        if (cameraDevice == null) {
            LoggingService.writeLog(TAG, "createCameraPreview: this.cameraDevice == null)", EnumLogLevel.ERROR)
            return
        } else if (mCameraView?.mSurfaceTexture == null) {
            LoggingService.writeLog(TAG, "createCameraPreview: this.mCameraView.mSurfaceTexture == null)", EnumLogLevel.ERROR)
            return
        }

        try {
            // The old session is stopped and dropped first, so the new session's surfaces are not
            // still held by repeating requests of the previous one.
            closePreviewSession()

            val surfaces: MutableList<Surface> = ArrayList<Surface>()
            val texture = mCameraView!!.mSurfaceTexture
            // Sizes the texture buffers to previewSize so that camera output and view buffers
            // match; a null previewSize throws NullPointerException here, and none of the catches
            // below handle that type.
            texture?.setDefaultBufferSize(cameraCharacteristics.previewSize!!.width, cameraCharacteristics.previewSize!!.height)
            val surface = Surface(texture)

            surfaces.add(surface)
            // Only CameraType.PREVIEW creates a new builder. Any other type only logs, leaving
            // captureRequestBuilder as it was; if it is null, the block below is skipped and the
            // session is still created with just the texture surface.
            when (cameraCharacteristics.captureType) {
                CameraType.PREVIEW -> {
                    captureRequestBuilder =
                        cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                }
                else -> LoggingService.writeLog(TAG, "createCameraPreview: unsupported mode ${cameraCharacteristics.captureType}", EnumLogLevel.WARN)
            }
            captureRequestBuilder?.run {
                // The reader surface must be in the session's surface list and also a request
                // target, because a request may only target surfaces the session was configured
                // with.
                imageReader?.surface?.let { imageReaderSurface ->
                    surfaces.add(imageReaderSurface)
                    addTarget(imageReaderSurface)
                }
                addTarget(surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)

                // Liveness sessions meter on the centre of the sensor; every other document type
                // only gets the torch reapplied.
                if (documentType == DocumentType.LIVENESS) {
                    if (isRegionControlSupported()) {
                        LoggingService.writeLog(TAG, "createCameraPreview: Region control supported", EnumLogLevel.DEBUG)

                        val cameraId = this@Camera2Service.cameraDevice!!.id
                        // Metering rectangles use active-array coordinates;
                        // isRegionControlSupported has already returned false when this key is
                        // missing, so the !! holds here.
                        val sensorRect = getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!

                        val focusRect = calculateSensorAreaRect(sensorRect)
                        // A single region with the maximum weight, reused below for AE, AWB and
                        // AF; each one is set only when that routine reports at least one region.
                        val focusArea = MeteringRectangle(focusRect, MeteringRectangle.METERING_WEIGHT_MAX)
                        LoggingService.writeLog(TAG, "createCameraPreview: sensorRect=$sensorRect focusRect=$focusRect", EnumLogLevel.DEBUG)
                        if (isMeteringAreaAESupported()) {
                            LoggingService.writeLog(TAG, "createCameraPreview: isMeteringAreaAESupported = TRUE", EnumLogLevel.DEBUG)
                            set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(focusArea))
                        }

                        if (isMeteringAreaAWBSupported()) {
                            LoggingService.writeLog(TAG, "createCameraPreview: isMeteringAreaAWBSupported = TRUE", EnumLogLevel.DEBUG)
                            set(CaptureRequest.CONTROL_AWB_REGIONS, arrayOf(focusArea))
                        }

                        if (isMeteringAreaAFSupported()) {
                            LoggingService.writeLog(TAG, "createCameraPreview: isMeteringAreaAFSupported = TRUE", EnumLogLevel.DEBUG)
                            set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(focusArea))
                        }
                    } else {
                        LoggingService.writeLog(TAG, "createCameraPreview: No Region control support", EnumLogLevel.WARN)
                    }
                } else {
                    // Reapplies a torch that startFlash turned on before this rebuild, since the
                    // new builder starts without FLASH_MODE.
                    if (isFlashActivated) {
                        set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                    }
                }
            }

            // Session creation is asynchronous: the configured session is handed to
            // previewSessionStateCallback on the background thread, and no request is submitted in
            // this method.
            cameraDevice?.createCaptureSession(surfaces, previewSessionStateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            // Every failure path marks the camera as not started, which closePreviewSession and
            // onError later read.
            LoggingService.writeLog(TAG, "createCameraPreview: The camera device is no longer connected or has encountered a fatal error", EnumLogLevel.ERROR, e)
            cameraStarted = false
        } catch (e: IllegalArgumentException) {
            LoggingService.writeLog(TAG, "createCameraPreview: The templateType is not supported by this device.", EnumLogLevel.ERROR, e)
            cameraStarted = false
        } catch (e: IllegalStateException) {
            LoggingService.writeLog(TAG, "createCameraPreview: The camera device has been closed.", EnumLogLevel.ERROR, e)
            cameraStarted = false
        }
    }

    /**
     * Turns the current builder into the session's repeating request, with CONTROL_MODE_AUTO so
     * the device runs its own 3A routines. A missing builder or session is only gathered into
     * error/errorMsg and logged once as a warning after the try.
     */
    internal fun updatePreview() {
        LoggingService.writeLog(TAG, "updatePreview", EnumLogLevel.DEBUG)
        if (cameraDevice == null) {
            return
        }
        var error = false
        var errorMsg : String? = null

        try {
            captureRequestBuilder?.run {
                set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                if (cameraCaptureSession != null) {
                    // No capture listener is passed, so per-frame results are not observed; frames
                    // flow continuously to every target of the builder.
                    cameraCaptureSession?.setRepeatingRequest(build(), null, backgroundHandler)
                } else {
                    error = true
                    errorMsg = "cameraCaptureSession is NULL"
                }

            } ?: run {
                error = true
                errorMsg = "captureRequestBuilder is NULL"
            }
        } catch (e: CameraAccessException) {
            LoggingService.writeLog(TAG, "updatePreview: Failed to start camera", EnumLogLevel.ERROR, e)
        } catch (e: IllegalStateException) {
            LoggingService.writeLog(TAG, "Session is not active", EnumLogLevel.ERROR, e)
        } catch (e: IllegalArgumentException) {
            LoggingService.writeLog(TAG, "Surface is not ready", EnumLogLevel.ERROR, e)
        }

        if (error) {
            LoggingService.writeLog(TAG, "updatePreview: An error occurred : $errorMsg", EnumLogLevel.WARN)
        }
    }

    /**
     * Tears the session down only while cameraStarted is true, in the order stop repeating, abort
     * in-flight captures, close. The field is nulled afterwards even when one of those calls
     * throws.
     */
    private fun closePreviewSession() {
        try {
            if (cameraStarted) {
                cameraCaptureSession?.let {
                    it.stopRepeating()
                    it.abortCaptures()
                    it.close()
                }
            }
        } catch (e: CameraAccessException) {
            LoggingService.writeLog(TAG, "closePreviewSession: Failed to close session", EnumLogLevel.ERROR, e)
        } catch (e: IllegalStateException) {
            LoggingService.writeLog(TAG, "closePreviewSession: Already closed", EnumLogLevel.ERROR, e)
        }

        cameraCaptureSession = null
    }

    /**
     * Waits for the semaphore so that closing cannot overlap an open that is still waiting for
     * onOpened; the finally block gives the permit back whatever happens.
     */
    private fun closeCamera() {
        try {
            cameraOpenCloseLock.acquire()
            closePreviewSession()
            cameraDevice?.close()
            cameraDevice = null

        } catch (e: InterruptedException) {
            LoggingService.writeLog(TAG, "Failed to close camera", EnumLogLevel.ERROR, e)
            // An interrupt during the wait is logged and rethrown unchecked, so callers of
            // closeCamera see a RuntimeException.
            throw RuntimeException("Interrupted while trying to lock camera closing.")
        } finally {
            cameraOpenCloseLock.release()
        }
    }


    private fun isPortrait(): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    }

    /**
     * Both angle helpers return radians; getAllCameraInfos and currentHFov convert them to
     * degrees.
     */
    private fun getHorizontalViewAngle(info: CameraCharacteristics): Double {
        return getViewAngle(info, false)
    }

    private fun getVerticalViewAngle(info: CameraCharacteristics): Double {
        return getViewAngle(info, true)
    }

    /**
     * Pinhole field of view, 2·atan(sensor / (2·focal)), using only the first listed focal length.
     * For example, a sensor 6.4 mm wide with focal length 4.0 gives 2·atan(0.8) ≈ 1.349 rad ≈
     * 77.3°. When the sensor size or focal lengths are missing or empty, 1.1 rad (about 63°) is
     * returned.
     */
    private fun getViewAngle(info: CameraCharacteristics, verticalAngle: Boolean): Double {
        val sizeOpt = info.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        val focalLengthOpt = info.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
        return if (sizeOpt != null && focalLengthOpt != null && focalLengthOpt.isNotEmpty()) {
            val size = sizeOpt
            val focalLength = focalLengthOpt[0]
            val sensorSize = if (verticalAngle) size.height else size.width
            val angle: Float = 2f * atan((sensorSize / (2.0f * focalLength)).toDouble()).toFloat()
            angle.toDouble()
        } else {
            1.1
        }
    }

    /**
     * Diagnostic only: maps the hardware-level constant to a name for RemoteTrace and the debug
     * log, with "UNKNOWN" for any value not listed.
     */
    private fun logOpenedCamera() {

        cameraDevice?.let { device ->
            val characteristics = getCameraCharacteristics(device.id)

            val hardwareLevel = when (characteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL]) {
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY"
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "EXTERNAL"
                    else -> "UNKNOWN"
                }

            val cameraFacing = if (characteristics[CameraCharacteristics.LENS_FACING] == CameraCharacteristics.LENS_FACING_FRONT) Facing.FRONT else Facing.BACK

            RemoteTrace.trace("Camera 2 API : hardwareLevel=$hardwareLevel!")
            LoggingService.writeLog(TAG, "Camera ACTIVATED : cameraID=${device.id} facing=$cameraFacing -> hardwareLevel=$hardwareLevel", EnumLogLevel.DEBUG)
        }
    }

    /**
     * Converts exposure time from nanoseconds to seconds, so 33,333,333 ns becomes 0.033333333.
     * Any value missing from the result is sent as "N/A" in the SensorMeasurement.
     */
    internal fun logCharacteristics(result: TotalCaptureResult) {
        val isoValue : Int? = result[CaptureResult.SENSOR_SENSITIVITY]?.toInt()
        val expoDuration: Double? = result[CaptureResult.SENSOR_EXPOSURE_TIME]?.let { it.toDouble() / 1000000000.0 }
        val apertureValue : Float? = result[CaptureResult.LENS_APERTURE]?.toFloat()
        LoggingService.writeLog(TAG, "logCharacteristics: ISO=$isoValue, expoDuration=$expoDuration, aperture=$apertureValue", EnumLogLevel.DEBUG)
        cameraCallback?.run {
            val measure = ZmqProtobuf.Measurement.newBuilder()
                .setSensor(
                    ZmqProtobuf.SensorMeasurement.newBuilder()
                        .setExposureTime("${expoDuration ?: "N/A"}")
                        .setAperture(apertureValue?.toString() ?: "N/A")
                        .setSensitivity(isoValue?.toString() ?: "N/A")
                        .build()
                )
                .build()
            this.sendCallbackMessage(measure)
        }
    }

    /**
     * Centred rectangle at half the width and half the height, built only from sensorRect's width
     * and height, so it is placed relative to 0,0. For a 4000×3000 array: w=2000, h=1500,
     * left=1000, top=750, which gives Rect(1000, 750, 3000, 2250).
     */
    private fun calculateSensorAreaRect(sensorRect : Rect) : Rect{
        val scale = 0.5f
        val w = sensorRect.width() * scale
        val h = sensorRect.height() * scale

        val left = (sensorRect.width()- w)/2
        val top = (sensorRect.height()- h)/2
        val rect = RectF(left , top, left + w, top + h);
        return Rect(rect.left.roundToInt(),rect.top.roundToInt(),rect.right.roundToInt(),rect.bottom.roundToInt())
    }

    /**
     * Returns true only for a non-LEGACY device that reports CONTROL_MAX_REGIONS_AE greater than
     * zero and also has an active-array size. A null AE count skips the let and falls through to
     * false, and so does a null cameraDevice. The AF and AWB counts are checked on their own
     * later.
     */
    private fun isRegionControlSupported(): Boolean {
        cameraDevice?.run {
            val id = this.id
            val cameraCharacteristics = getCameraCharacteristics(id)
            if (cameraCharacteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL] == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                LoggingService.writeLog(TAG, "isRegionControlSupported: hardwareLevel too low (${cameraCharacteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL]})", EnumLogLevel.DEBUG)
                return false
            }
            val maxRegions : Int? = cameraCharacteristics[CameraCharacteristics.CONTROL_MAX_REGIONS_AE]
            maxRegions?.let {
                LoggingService.writeLog(TAG, "isRegionControlSupported: ${it > 0} -> CONTROL_MAX_REGIONS_AE=$it ", EnumLogLevel.DEBUG)
                if (it == 0) {
                    return false
                } else {
                    if (getCameraCharacteristics(id)[CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE] == null) {
                        LoggingService.writeLog(TAG, "isRegionControlSupported: no data on SENSOR_INFO_ACTIVE_ARRAY_SIZE", EnumLogLevel.DEBUG)
                        return false
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Asks CameraManager every time with nothing cached, so each supported-check below makes a new
     * query.
     */
    private fun getCameraCharacteristics(deviceId: String) = cameraManager.getCameraCharacteristics(deviceId)

    /**
     * The three metering checks dereference cameraDevice with !!, so they need an opened device; a
     * missing region count counts as zero.
     */
    private fun isMeteringAreaAFSupported() : Boolean {
        val id = this.cameraDevice!!.id
        return (getCameraCharacteristics(id)[CameraCharacteristics.CONTROL_MAX_REGIONS_AF] ?: 0) > 0
    }

    private fun isMeteringAreaAESupported() : Boolean {
        val id = this.cameraDevice!!.id
        return (getCameraCharacteristics(id)[CameraCharacteristics.CONTROL_MAX_REGIONS_AE] ?: 0) > 0
    }

    private fun isMeteringAreaAWBSupported() : Boolean {
        val id = this.cameraDevice!!.id
        return (getCameraCharacteristics(id)[CameraCharacteristics.CONTROL_MAX_REGIONS_AWB] ?: 0) > 0
    }

    /**
     * Makes the idcheckio_temp folder under filesDir if needed and names the file after
     * videoActionId, or "liveness" when it is null; with id 3 the result is
     * <filesDir>/idcheckio_temp/3.mp4.
     */
    private fun getVideoFileName(): String {
        val directory = File(context.filesDir.absolutePath, "idcheckio_temp")
        if (!directory.exists()) {
            directory.mkdir()
        }
        return "${context.filesDir.absolutePath}/idcheckio_temp/${cameraCharacteristics.videoActionId ?: "liveness"}.mp4"
    }

    /**
     * Device lifecycle from CameraManager.openCamera; because openCamera passes a null handler,
     * these methods run on the looper of the thread that called openCamera.
     */
    private val deviceStateCallback: CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            LoggingService.writeLog(TAG, "deviceStateCallback.onOpened(camera:${camera.id})", EnumLogLevel.DEBUG)
            cameraDevice = camera
            logOpenedCamera()
            // The preview is built before the permit is released, so a closeCamera waiting on the
            // semaphore only goes ahead once cameraDevice and the session request are in place.
            createCameraPreview()
            cameraOpenCloseLock.release()
            cameraStarted = true
            cameraCallback?.run {
                // Success reply to the caller, carrying the horizontal field of view in degrees of
                // the device just opened.
                val cameraResponse = ZmqProtobuf.CameraResponse.newBuilder().setOk(true).setHFov(currentHFov()).build()
                this.sendCallbackMessage(cameraResponse)
            }
        }

        override fun onDisconnected(camera: CameraDevice) {
            LoggingService.writeLog(TAG, "deviceStateCallback.onDisconnected(camera:$camera)", EnumLogLevel.DEBUG)
            stopBackgroundThread()
            // The device is still null only when this event comes before onOpened, when openCamera
            // still holds the permit, so it is released here; after onOpened the permit was
            // already given back.
            if (cameraDevice == null) {
                cameraOpenCloseLock.release()
            }
            camera.close()
            imageReader?.close()
            cameraDevice = null
            cameraStarted = false
            cameraException?.onCameraDisconnection()
        }

        // Same cleanup as a disconnect, with the session also torn down. A failure reply goes to
        // the caller only while cameraStarted is false, and in every case the error code is passed
        // to cameraException.
        override fun onError(camera: CameraDevice, error: Int) {
            LoggingService.writeLog(TAG, "deviceStateCallback.onError(camera:$camera, error:$error)", EnumLogLevel.WARN)
            closePreviewSession()
            stopBackgroundThread()
            if (cameraDevice == null) {
                cameraOpenCloseLock.release()
            }
            camera.close()
            imageReader?.close()
            if(!cameraStarted) {
                cameraCallback?.run {
                    val cameraResponse = ZmqProtobuf.CameraResponse.newBuilder().setOk(false).setReason("onCameraError($error)").build()
                    sendCallbackMessage(cameraResponse)
                }
            }
            cameraDevice = null
            cameraStarted = false
            cameraException?.onCameraError(error)
        }
    }

    /**
     * PreviewSessionStateCallback is built with this instance and exposes it as service, which
     * CaptureSampleRunnable reads to reach the builder, session and handler.
     */
    private val previewSessionStateCallback = PreviewSessionStateCallback(this)

    /**
     * Used for the still capture in takePicture: once the picture completes, the preview session
     * is rebuilt, because the still-capture session took the device away from the preview one.
     */
    private val captureStateCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            LoggingService.writeLog(TAG, "captureStateCallback.onCaptureCompleted", EnumLogLevel.DEBUG)
            super.onCaptureCompleted(session, request, result)
            createCameraPreview()
        }
    }

    override fun getCameraView() = mCameraView

    /**
     * Also stores context, so it can be called before startCamera. LEGACY cameras are described
     * but left out of the result. A non-numeric camera id makes toInt throw NumberFormatException,
     * and a missing stream map makes info!! throw; both are caught as RuntimeException, which ends
     * the loop and returns the cameras gathered so far.
     */
    override fun getAllCameraInfos(context : Context): List<Characteristics> {
        LoggingService.writeLog(TAG, "getAllCameraInfos()", EnumLogLevel.DEBUG)
        this.context = context
        val cameraCharacteristicsList = ArrayList<Characteristics>()
        try {
            for (cameraId in cameraManager.cameraIdList) {
                val characteristics = getCameraCharacteristics(cameraId)
                val info = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
                val hardWareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                val canRecordAndGrabPreviews = hardWareLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                val cameraInfo = Characteristics().apply {
                    this.cameraID = cameraId.toInt()
                    this.previewSizeList = SizeUtils.convertToAXTSize(info!!.getOutputSizes(SurfaceTexture::class.java))
                    this.pictureSizeList = SizeUtils.convertToAXTSize(info.getOutputSizes(ImageFormat.YUV_420_888))
                    this.videoSizeList = SizeUtils.convertToAXTSize(info.getOutputSizes(MediaRecorder::class.java))
                    // Falls back to 90 degrees when the device reports no sensor orientation.
                    this.orientationValue = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)?: 90
                    this.facing = if (characteristics[CameraCharacteristics.LENS_FACING] == CameraCharacteristics.LENS_FACING_FRONT) Facing.FRONT else Facing.BACK
                    this.flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                    this.modelName = DeviceUtils.getModelName()
                    // Fixed labels that are not read from the device; the preview reader in
                    // openCamera produces YUV_420_888.
                    this.imageFormat = "NV21"
                    this.videoFormat = "MPEG_4"
                    this.hardWareLevel = hardWareLevel
                    this.canRecordAndGrabPreviews = canRecordAndGrabPreviews
                    this.horizontalViewAngle = Math.toDegrees(getHorizontalViewAngle(characteristics))
                    this.verticalViewAngle = Math.toDegrees(getVerticalViewAngle(characteristics))
                    this.focalLength = characteristics[CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS]?.firstOrNull()
                    this.sensorSize = "${characteristics[CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE]?.width} x ${characteristics[CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE]?.height}"
                    this.antiBanding = characteristics[CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES]?.joinToString(prefix = "[", postfix = "]") ?: "null"
                    this.sceneMode = characteristics[CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES]?.joinToString(prefix = "[", postfix = "]") ?: "null"
                    // The AE/AWB lock availability keys exist only from API 23, so on older
                    // releases these fields keep their default.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        this.autoExposureLockSupported = characteristics[CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE]
                        this.autoWhiteBalanceLockSupported = characteristics[CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE]
                    }
                    this.videoStabilizationSupported = characteristics[CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION]?.isNotEmpty() ?: false
                    this.timeSource = if (characteristics[CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE] == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME) "REALTIME" else "UNKNOWN"
                }
                LoggingService.writeLog(TAG, "getAllCameraInfos() >  characteristics : $cameraInfo", EnumLogLevel.DEBUG)
                if (canRecordAndGrabPreviews) {
                    cameraCharacteristicsList.add(cameraInfo)
                }
            }
        } catch (e: CameraAccessException) {
            LoggingService.writeLog(TAG, "Failed to access cameraCharacteristics.", EnumLogLevel.ERROR, e)
        } catch (e: RuntimeException) {
            LoggingService.writeLog(TAG, "Camera released during process...", EnumLogLevel.ERROR, e)
        }
        return cameraCharacteristicsList
    }

    /**
     * The view itself is cast to the frame listener; the preview is then attempted, and it returns
     * early if the device has not opened yet.
     */
    override fun handleSetSurfaceTexture(st: SurfaceTexture) {
        st.setOnFrameAvailableListener(getCameraView() as SurfaceTexture.OnFrameAvailableListener?)
        createCameraPreview()
    }

    override fun resetSession() {
        previewSampleDone = false
    }

    /**
     * Only prepares state and the renderer view without opening the device; cameraCallback must
     * not be null here, and cameraStarted is set to true before any device exists.
     */
    override fun startCamera(context: Context, characteristics: Characteristics, handler: CameraHandler) {
        LoggingService.writeLog(TAG, "startCamera(characteristics:$characteristics)", EnumLogLevel.DEBUG)
        this.context = context
        cameraCharacteristics = characteristics
        mCameraView = SurfaceViewRenderer(context, handler, characteristics, cameraCallback!!, isPortrait())
        cameraStarted = true
    }

    /**
     * The device is closed and nulled directly first, so closeCamera then only closes the session
     * while waiting for any open in progress; the background thread stops last.
     */
    override fun stopCamera() {
        LoggingService.writeLog(TAG, "stopCamera()", EnumLogLevel.DEBUG)
        cameraDevice?.close()
        imageReader?.close()
        cameraDevice = null

        closeCamera()
        stopBackgroundThread()
        cameraStarted = false
    }

    /**
     * Order matters: the background thread has to exist before the reader's listener is bound to
     * backgroundHandler. A missing permission returns quietly, leaving the thread and reader
     * created and the camera unopened.
     */
    override fun openCamera() {
        LoggingService.writeLog(TAG, "openCamera > (mCharacteristics.getVideoActionId() = ${cameraCharacteristics.videoActionId})", EnumLogLevel.DEBUG)
        startBackgroundThread()
        val characteristics = cameraCharacteristics
        // maxImages is 2, so onImageAvailable has to close every frame it acquires or the reader
        // stops delivering new ones.
        imageReader = ImageReader.newInstance(characteristics.previewSize!!.width, characteristics.previewSize!!.height, ImageFormat.YUV_420_888, 2).apply {
            setOnImageAvailableListener(this@Camera2Service, backgroundHandler)
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // Waits up to 2.5 s for a close in progress; on timeout the method throws before
        // openCamera is called, so no device callback will arrive.
        if(!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
            throw RuntimeException("Time out waiting to lock camera opening.")
        }

        LoggingService.writeLog(TAG, "openCamera: opening camera ${cameraCharacteristics.cameraID} (hardwareLevel=${cameraCharacteristics.hardwareLevelAsString})", EnumLogLevel.DEBUG)
        try {
            // The null handler makes the device callbacks run on the calling thread's looper, not
            // on the background thread.
            cameraManager.openCamera(cameraCharacteristics.cameraID.toString(), deviceStateCallback,null)
        } catch (e: CameraAccessException) {
            LoggingService.writeLog(TAG, "openCamera: Failed to start camera", EnumLogLevel.ERROR, e)
            // No device callback follows a synchronous failure, so each catch gives back the
            // permit taken above.
            cameraOpenCloseLock.release()
        } catch (e: NullPointerException) {
            LoggingService.writeLog(TAG, "openCamera: Failed to access Camera2API -> unsupported by device.", EnumLogLevel.ERROR, e)
            cameraOpenCloseLock.release()
        } catch (e: SecurityException) {
            LoggingService.writeLog(TAG, "openCamera: Camera permission is missing", EnumLogLevel.ERROR, e)
            cameraOpenCloseLock.release()
            cameraException?.onCameraDisconnection()
        }
    }

    /**
     * Also arms enableSend, so the first frame after starting is forwarded without a separate
     * enableSendNextPreviewFrame.
     */
    override fun startPreview() {
        LoggingService.writeLog(TAG, "startPreview()", EnumLogLevel.DEBUG)
        sendPreview=true
        enableSend = true
    }

    override fun stopPreview() {
        LoggingService.writeLog(TAG, "stopPreview()", EnumLogLevel.DEBUG)
        sendPreview=false
    }

    /**
     * The lock value stays on the shared builder, so later resubmissions from it keep it, but a
     * builder made fresh by createCameraPreview does not. With no session the submission is
     * skipped and the OK reply is still sent.
     */
    override fun changeWhiteBalance(lock: Boolean) {
        LoggingService.writeLog(TAG, "changeWhiteBalance(lock=$lock)", EnumLogLevel.DEBUG)
        try {
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AWB_LOCK, lock)
            cameraCaptureSession?.setRepeatingRequest(captureRequestBuilder?.build(), null, backgroundHandler)
            if (lock) {
                cameraCallback?.run {
                    val msg = ZmqProtobuf.Response.newBuilder().setRequest(ZmqProtobuf.Request.Kind.LOCK_AWB).setStatus(ZmqProtobuf.Response.Status.OK).build()
                    sendCallbackMessage(msg)
                }
            } else {
                cameraCallback?.run {
                    val msg = ZmqProtobuf.Response.newBuilder().setRequest(ZmqProtobuf.Request.Kind.UNLOCK_AWB).setStatus(ZmqProtobuf.Response.Status.OK).build()
                    sendCallbackMessage(msg)
                }
            }
        } catch (e: CameraAccessException) {
            LoggingService.writeLog(TAG, "Failed to lock/unlock white balance", EnumLogLevel.ERROR, e)
        } catch (e: IllegalStateException) {
            LoggingService.writeLog(TAG, "Session is not active", EnumLogLevel.ERROR, e)
        } catch (e: IllegalArgumentException) {
            LoggingService.writeLog(TAG, "Surface is not ready", EnumLogLevel.ERROR, e)
        }
    }

    /**
     * Same flow as changeWhiteBalance, applied to CONTROL_AE_LOCK, with LOCK_AE/UNLOCK_AE replies.
     */
    override fun changeAutoExposure(lock: Boolean) {
        LoggingService.writeLog(TAG, "changeAutoExposure(lock=$lock)", EnumLogLevel.DEBUG)
        try {
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AE_LOCK, lock)
            cameraCaptureSession?.setRepeatingRequest(captureRequestBuilder?.build(), null, backgroundHandler)
            if (lock) {
                cameraCallback?.run {
                    val msg = ZmqProtobuf.Response.newBuilder().setRequest(ZmqProtobuf.Request.Kind.LOCK_AE).setStatus(ZmqProtobuf.Response.Status.OK).build()
                    sendCallbackMessage(msg)
                }
            } else {
                cameraCallback?.run {
                    val msg = ZmqProtobuf.Response.newBuilder().setRequest(ZmqProtobuf.Request.Kind.UNLOCK_AE).setStatus(ZmqProtobuf.Response.Status.OK).build()
                    sendCallbackMessage(msg)
                }
            }

        } catch (e: CameraAccessException) {
            LoggingService.writeLog(TAG, "Failed to lock/unlock auto exposure", EnumLogLevel.ERROR, e)
        } catch (e: IllegalStateException) {
            LoggingService.writeLog(TAG, "Session is not active", EnumLogLevel.ERROR, e)
        } catch (e: IllegalArgumentException) {
            LoggingService.writeLog(TAG, "Surface is not ready", EnumLogLevel.ERROR, e)
        }
    }

    /**
     * withAudio and videoActionId are stored before getVideoFileName runs, so the file is named
     * after the new id. Recording is done by the view through the muxer wrapper, and the camera
     * session is left unchanged.
     */
    override fun startVideo(videoActionId: Int, withAudio: Boolean) {
        LoggingService.writeLog(TAG, "startVideo(videoActionId:$videoActionId): TS -> ${Timer.getTime()}", EnumLogLevel.DEBUG)
        cameraCharacteristics.withAudio = withAudio
        cameraCharacteristics.videoActionId = videoActionId
        getCameraView()?.mediaMuxer = MediaMuxerCaptureWrapper(getVideoFileName())
        getCameraView()?.startRecording()
        isRecording = true
    }

    /**
     * videoActionId is overwritten even when nothing is recording; captureType is set back to
     * PREVIEW so the next createCameraPreview builds a preview request.
     */
    override fun stopVideo(videoActionId: Int?) {
        LoggingService.writeLog(TAG, "stopVideo(videoActionId:$videoActionId)", EnumLogLevel.DEBUG)
        cameraCharacteristics.videoActionId = videoActionId
        if (isRecording) {
            LoggingService.writeLog(TAG, "Stopping video recording...", EnumLogLevel.DEBUG)
            getCameraView()?.stopRecording()
            cameraCharacteristics.captureType = CameraType.PREVIEW
            isRecording = false
        }
    }

    /**
     * Builds a separate session with a JPEG reader at pictureSize plus the view texture, which
     * replaces the preview session; the still request targets only the JPEG reader.
     * cameraCaptureSession is not updated, and after completion captureStateCallback rebuilds the
     * preview.
     */
    override fun takePicture(isManual: Boolean) {
        LoggingService.writeLog(TAG, "takePicture(isManual:$isManual)", EnumLogLevel.DEBUG)
        if (cameraDevice == null) {
            LoggingService.writeLog(TAG, "takePicture: cameraDevice == null)", EnumLogLevel.ERROR)
            return
        } else if (mCameraView?.mSurfaceTexture == null) {
            LoggingService.writeLog(TAG, "createCameraPreview: mCameraView.mSurfaceTexture == null)", EnumLogLevel.ERROR)
            return
        }

        try {
            val characteristics = cameraCharacteristics
            val imageReader = ImageReader.newInstance(characteristics.pictureSize!!.width,
                characteristics.pictureSize!!.height, ImageFormat.JPEG, 2)
            val surfaces: MutableList<Surface> = ArrayList<Surface>(2)
            surfaces.add(imageReader.surface)
            val texture = getCameraView()!!.mSurfaceTexture
            surfaces.add(Surface(texture))

            val captureBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(imageReader.surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                if (isFlashActivated) {
                    set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                }
            }
            // One-shot listener: it sends the first image it gets, then closes both the image and
            // the reader, so each takePicture call yields at most one picture.
            imageReader.setOnImageAvailableListener(object : ImageReader.OnImageAvailableListener {
                override fun onImageAvailable(imgReader: ImageReader) {
                    val image = imgReader.acquireLatestImage()
                    val startMethod = Timer.getTime()
                    val pictureBytes = ImageUtils.ImageToBytes(image)
                    val endMethod = Timer.getTime()
                    if (verboseDebug) {
                        LoggingService.writeLog(TAG, "PICTURE GETBYTES " + (endMethod - startMethod), EnumLogLevel.VERBOSE)
                    }
                    val format = if (image.format == ImageFormat.JPEG) ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG else ZmqProtobufResponse.eImageFormat.ImageFormat.NV21
                    cameraCallback?.run {
                        val imageProto = ZmqProtobufResponse.Image.newBuilder()
                            .setData(ByteString.copyFrom(pictureBytes))
                            .setFormat(format)
                            .setWidth(image.width)
                            .setHeight(image.height)
                            .build()
                        sendCallbackMessage(imageProto)
                    }
                    image.close()
                    imgReader.close()
                }
            }, backgroundHandler)

            cameraDevice!!.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(captureSession: CameraCaptureSession) {
                    LoggingService.writeLog(TAG, "takePicture -> onConfigured", EnumLogLevel.DEBUG)
                    try {
                        // Completion goes to captureStateCallback, which starts the preview
                        // rebuild.
                        captureSession.capture(captureBuilder.build(), captureStateCallback, backgroundHandler)
                    } catch (e : CameraAccessException){
                        LoggingService.writeLog(TAG, "takePicture -> onConfigured -> Failed to start camera", EnumLogLevel.ERROR, e)
                        // Rethrown on the background thread, outside the outer try of takePicture,
                        // so none of its catches see it.
                        throw e
                    }
                }

                override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                    LoggingService.writeLog(TAG, "takePicture -> onConfigureFailed", EnumLogLevel.DEBUG)
                }
            }, backgroundHandler)

        } catch (e: CameraAccessException) {
            LoggingService.writeLog(TAG, "Failed to start camera", EnumLogLevel.ERROR, e)
            cameraStarted = false
        } catch (e: IllegalArgumentException) {
            LoggingService.writeLog(TAG, "createCameraPreview: The templateType is not supported by this device.", EnumLogLevel.ERROR, e)
            cameraStarted = false
        } catch (e: IllegalStateException) {
            LoggingService.writeLog(TAG, "createCameraPreview: The camera device has been closed.", EnumLogLevel.ERROR, e)
            cameraStarted = false
        }
    }

    /**
     * Re-arms the one-frame handshake so that onImageAvailable may forward the next available
     * frame.
     */
    override fun enableSendNextPreviewFrame() {
        if (verboseDebug) {
            LoggingService.writeLog(TAG, "Enabling sending next frame.", EnumLogLevel.VERBOSE)
        }
        enableSend = true
    }

    /**
     * The torch is requested via FLASH_MODE and applied at once only when both builder and session
     * exist; isFlashActivated keeps it on across later rebuilds either way.
     */
    override fun startFlash() {
        LoggingService.writeLog(TAG, "startFlash", EnumLogLevel.DEBUG)
        isFlashActivated = true
        try {
            captureRequestBuilder?.run {
                set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                cameraCaptureSession?.setRepeatingRequest(this.build(), null, backgroundHandler)
            }
        } catch (e: CameraAccessException) {
            LoggingService.writeLog(TAG, "Failed to switch flash", EnumLogLevel.ERROR, e)
        } catch (e: IllegalStateException) {
            LoggingService.writeLog(TAG, "Session is not active", EnumLogLevel.ERROR, e)
        } catch (e: IllegalArgumentException) {
            LoggingService.writeLog(TAG, "Surface is not ready", EnumLogLevel.ERROR, e)
        }
    }

    /**
     * Clears the stored flag and turns FLASH_MODE off on the current request, with the same
     * null-skipping and error handling as startFlash.
     */
    override fun stopFlash() {
        LoggingService.writeLog(TAG, "stopFlash", EnumLogLevel.DEBUG)
        isFlashActivated = false
        try {
            captureRequestBuilder?.run {
                set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                cameraCaptureSession?.setRepeatingRequest(this.build(), null, backgroundHandler)
            }
        } catch (e: CameraAccessException) {
            LoggingService.writeLog(TAG, "Failed to switch flash", EnumLogLevel.ERROR, e)
        } catch (e: IllegalStateException) {
            LoggingService.writeLog(TAG, "Session is not active", EnumLogLevel.ERROR, e)
        } catch (e: IllegalArgumentException) {
            LoggingService.writeLog(TAG, "Surface is not ready", EnumLogLevel.ERROR, e)
        }
    }

    override fun isStarted(): Boolean {
        return cameraStarted
    }

    /**
     * Degrees for the currently opened device, or 0.0 when none is open.
     */
    override fun currentHFov(): Double {
        return cameraDevice?.let {
            Math.toDegrees(getHorizontalViewAngle(getCameraCharacteristics(it.id)))
        } ?: 0.0
    }

    /**
     * acquireLatestImage drops older queued frames and returns the newest one.
     * IllegalStateException comes from already holding maxImages (2) frames.
     */
    override fun onImageAvailable(reader: ImageReader?) {
        reader?.let { imageReader ->
            try {
                val lastFrame = imageReader.acquireLatestImage()
                if (lastFrame != null) {
                    try {
                        lastFrame.run {
                            val cameraFrameTimestamp = lastFrame.timestamp
                            val cameraNanoTime = Timer.getCameraNanoTime()
                            // Age of the frame in milliseconds, used only in the verbose log; for
                            // example, now = 5,000,000,000 ns and a timestamp of 4,967,000,000 ns
                            // give 33.
                            val timeDiff = (cameraNanoTime - cameraFrameTimestamp) / 1000000
                            if (verboseDebug) {
                                LoggingService.writeLog(TAG, "TS $cameraFrameTimestamp NOW $cameraNanoTime", EnumLogLevel.VERBOSE)
                            }
                            // enableSend is cleared before sending, so no further frame goes out
                            // until the handshake is re-armed.
                            if(sendPreview && enableSend) {
                                enableSend = false
                                val startMethod = Timer.getTime()
                                cameraCallback?.sendNativePreview(lastFrame)
                                val endMethod = Timer.getTime()
                                if (verboseDebug) {
                                    LoggingService.writeLog(TAG, "SENDPREVIEW NATIVE " + (endMethod - startMethod) + " FROM " + timeDiff, EnumLogLevel.VERBOSE)
                                }
                            }
                        }
                    } catch (e: NativeException) {
                        LoggingService.writeLog(TAG, "Failed to send information to image bus.", EnumLogLevel.ERROR, e)
                    }
                    // The frame is closed right after sendNativePreview returns, including after a
                    // NativeException, so the callback can only use the image during that call.
                    lastFrame.close()
                }
            } catch (e: IllegalStateException) {
                LoggingService.writeLog(TAG, "Too many images are currently acquired", EnumLogLevel.ERROR, e)
            }
        }
    }

    companion object {
        private const val TAG = "Camera2Service"
        /**
         * Rotation tables keyed by Surface.ROTATION_*; each INVERSE entry equals the DEFAULT entry
         * plus 180 modulo 360, so ROTATION_0 gives 90 in one and 270 in the other.
         */
        private val DEFAULT_ORIENTATIONS = SparseIntArray()
        private const val SENSOR_ORIENTATION_DEFAULT_DEGREES = 90
        private const val SENSOR_ORIENTATION_INVERSE_DEGREES = 270
        private val INVERSE_ORIENTATIONS = SparseIntArray()

        init {
            DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90)
            DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0)
            DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270)
            DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180)
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270)
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180)
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90)
            INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0)
        }
    }
}
