/*
 * Sends the capture core the setup it needs before a scan: UI settings, device details and a
 * capture configuration built from the developer's CaptureParams. initModule registers the module
 * for broadcast messages and stores the handler, and every send goes through that handler, so
 * initModule must run before start. start sends the three messages in a fixed order: UI, device,
 * then capture configuration. onMsg reacts only to the two finalize messages, calling stop, which
 * unregisters the same broadcast group that initModule registered.
 */
package com.welnolin.idcheckio.sdk.module.device

import android.content.Context

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.ConfirmationType
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Extraction
import com.welnolin.idcheckio.sdk.bean.FaceDetection
import com.welnolin.idcheckio.sdk.bean.FileSize
import com.welnolin.idcheckio.sdk.bean.Forceable
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

import java.io.File
import java.io.IOException
import java.util.Locale

class DeviceModule(private val mContext: Context) : AbstractModule(), Module, IAbstractMsgSender {

    init {
        LoggingService.writeLog(TAG, "Create Device Module", EnumLogLevel.INFO, null)
        // Marks this instance as the DEVICE module for the shared module machinery in
        // AbstractModule.
        currentModule = EnumModule.DEVICE
    }

    override fun initModule(msgHandler: IMsgHandler) {
        LoggingService.writeLog(TAG, "Init Device Module", EnumLogLevel.INFO, null)
        // Registers for the whole BROADCAST type; stop removes the matching
        // EnumMsg.groupBy(MsgType.BROADCAST) list, so the two calls must stay paired.
        msgHandler.registerListenerForMsgType(this, MsgType.BROADCAST)
        // Every later send uses msgHandler?., so until this runs, sends are silently skipped
        // rather than failing.
        this.msgHandler = msgHandler
    }

    override fun stop() {
        super.stop()

        msgHandler?.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.BROADCAST))
    }

    override fun start() {
        super.start()

        //Running module environment
        sendUiParameters()
        sendDeviceInformations()
        // The !! throws NullPointerException if captureParams has not been set before start.
        sendCaptureConfiguration(captureParams!!)
    }

    /**
     * Send informations about capture configuration to the core
     *
     * @param captureParams All parameters defined by developer
     */
    fun sendCaptureConfiguration(captureParams: CaptureParams) {
        // Collects which images the core must produce, which ones it must preview, and in what
        // format: previews in RGBA, results in JPEG.
        var builder =  ZmqProtobuf.AllImagesOutputRequirement.newBuilder()
        val imagePreviewFormat = ZmqProtobufResponse.eImageFormat.ImageFormat.RGBA
        val imageResultFormat = ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG
        val confirmation = captureParams.parameters[EnumParameters.CONFIRM_TYPE]
        var extractFace = false
        // Face extraction counts as wanted if either side asks for it; side 2 is read only when
        // side 1 does not have face ENABLED.
        val extractionParams : Extraction? = captureParams.parameters[EnumParameters.SIDE_1_EXTRACTION] as? Extraction
        if (extractionParams?.face == FaceDetection.ENABLED) {
            extractFace = true
        } else {
            val extractionParams : Extraction? = captureParams.parameters[EnumParameters.SIDE_2_EXTRACTION] as? Extraction
            if (extractionParams?.face == FaceDetection.ENABLED) {
                extractFace = true
            }
        }
        // CROPPED_PICTURE needs only a cropped preview, DATA_OR_PICTURE needs both face and
        // cropped previews, and NONE or any other value adds no preview.
        if (confirmation == ConfirmationType.CROPPED_PICTURE) {
            builder.croppedBuilder.previewBuilder.required = true
            builder.croppedBuilder.previewBuilder.format = imagePreviewFormat
        } else if (confirmation == ConfirmationType.DATA_OR_PICTURE) {
            builder.faceBuilder.previewBuilder.required = true
            builder.faceBuilder.previewBuilder.format = imagePreviewFormat

            builder.croppedBuilder.previewBuilder.required = true
            builder.croppedBuilder.previewBuilder.format = imagePreviewFormat
        } else if (confirmation == ConfirmationType.NONE) {
        }
        // Face and cropped-page results are requested only when some side extracts the face.
        if (extractFace) {
            builder.faceBuilder.resultBuilder.required = true
            builder.faceBuilder.resultBuilder.format = imageResultFormat

            builder.croppedPageBuilder.resultBuilder.required = true
            builder.croppedPageBuilder.resultBuilder.format = imageResultFormat
        }

        // Cropped and source results are requested on every call, whatever the options.
        builder.croppedBuilder.resultBuilder.required = true
        builder.croppedBuilder.resultBuilder.format = imageResultFormat

        builder.sourceBuilder.resultBuilder.required = true
        builder.sourceBuilder.resultBuilder.format = imageResultFormat

        // Fresh output folder for the images in the app cache
        val cacheDir = mContext.cacheDir
        // The images folder in the app cache is wiped and recreated on each call, so files from an
        // earlier capture are gone; if mkdirs fails, the IOException is thrown before any
        // configuration is sent.
        val fileCacheDir = File(cacheDir.absolutePath, "images")
        if (fileCacheDir.exists()) {
            fileCacheDir.deleteRecursively()
        }
        if (!fileCacheDir.mkdirs()) {
            throw IOException("Unable to create images output directory !")
        }
        builder.setOutputFolder(fileCacheDir.absolutePath)

        // Applies one cap to all four results. For example, 1.5 MB gives 1.5 × 1048576 = 1572864
        // bytes, and fractions of a byte are truncated by toInt. A value that is not a FileSize
        // throws ClassCastException.
        captureParams.extraParameters[EnumExtraParameters.MAX_PICTURE_FILESIZE]?.let {
            // Size given in MB, sent in bytes
            val maxFileSizeInMB = ((it as FileSize).getFloatSize() * 1024 * 1024).toInt()
            builder.faceBuilder.resultBuilder.maxPictureFilesize = maxFileSizeInMB
            builder.croppedPageBuilder.resultBuilder.maxPictureFilesize = maxFileSizeInMB
            builder.croppedBuilder.resultBuilder.maxPictureFilesize = maxFileSizeInMB
            builder.sourceBuilder.resultBuilder.maxPictureFilesize = maxFileSizeInMB
        }

        // A missing or wrongly typed side setting falls back to the parameter's default, so side1
        // and side2 are never null.
        val side1 = (captureParams.parameters[EnumParameters.SIDE_1_EXTRACTION] as? Extraction)
            ?: (EnumParameters.SIDE_1_EXTRACTION.defaultValue as Extraction)
        val side2  = (captureParams.parameters[EnumParameters.SIDE_2_EXTRACTION] as? Extraction)
            ?: (EnumParameters.SIDE_2_EXTRACTION.defaultValue as Extraction)
        // SDK enums map to protobuf enums by constant name; valueOf throws
        // IllegalArgumentException if a name has no protobuf counterpart.
        val side1Extraction : ZmqProtobuf.Extraction = ZmqProtobuf.Extraction.newBuilder()
            .setCodeline(ZmqProtobuf.Extraction.DataRequirement.valueOf(side1.codeline.name))
            .setFace(ZmqProtobuf.eActivable.Activable.valueOf(side1.face.name))
            .build()
        val side2Extraction : ZmqProtobuf.Extraction = ZmqProtobuf.Extraction.newBuilder()
            .setCodeline(ZmqProtobuf.Extraction.DataRequirement.valueOf(side2.codeline.name))
            .setFace(ZmqProtobuf.eActivable.Activable.valueOf(side2.face.name))
            .build()

        // BANK_CHECK is the one type whose name differs on the protobuf side, so it maps to CHECK;
        // every other type maps by its own name.
        val documentType = if (captureParams.documentType == DocumentType.BANK_CHECK) {
            ZmqProtobuf.eDocumentType.DocumentType.valueOf("CHECK")
        }else {
            ZmqProtobuf.eDocumentType.DocumentType.valueOf(captureParams.documentType.name)
        }

        // Fallbacks: feedback level ALL, adjust crop only when the value is exactly true, and a
        // manual button timer of 10.0. A timer given as 5 becomes "5" and then 5.0, while
        // non-numeric text throws NumberFormatException.
        val builderConfig = ZmqProtobuf.Configuration.newBuilder()
            .setImageOutput(builder)
            .setUseHD((captureParams.parameters[EnumParameters.USE_HD] as? Boolean) ?: (EnumParameters.USE_HD.defaultValue as Boolean))
            .setDocumentType(documentType)
            .setDisplayResult(ZmqProtobuf.eDisplayResult.DisplayResult.valueOf((captureParams.parameters[EnumParameters.CONFIRM_TYPE] as? ConfirmationType)?.name ?: (EnumParameters.CONFIRM_TYPE.defaultValue as ConfirmationType).name))
            .setSide1Extraction(side1Extraction)
            .setSide2Extraction(side2Extraction)
            .setFeedbackLevel(captureParams.extraParameters[EnumExtraParameters.FEEDBACK_LEVEL]?.let { ZmqProtobuf.eFeedbackLevel.FeedbackLevel.valueOf(it.toString()) }
                ?: ZmqProtobuf.eFeedbackLevel.FeedbackLevel.ALL)
            .setAdjustCrop(captureParams.extraParameters[EnumExtraParameters.ADJUST_CROP] == true)
            .setManualButtonTimer(captureParams.extraParameters[EnumExtraParameters.MANUAL_BUTTON_TIMER]?.toString()?.toDouble() ?: 10.0)
             .setJsonifyResults(false)
            .setScanRV(ZmqProtobuf.eForceable.Forceable.valueOf((captureParams.parameters[EnumParameters.SCAN_BOTH_SIDES] as? Forceable)?.name ?: (EnumParameters.SCAN_BOTH_SIDES.defaultValue as Forceable).name))
            .setExtraParameters(ZmqProtobuf.ExtraParameters.newBuilder().build())

        // Like the other sends, this uses this.toString() as the sender identifier.
        msgHandler?.sendMessage(this.toString(), builderConfig.build())

    }

    /**
     * Send informations about UI configuration to the core
     */
    private fun sendUiParameters() {
        // Language is the default locale's toString form, for example "fr_FR".
        val uiParameters = ZmqProtobuf.UIParameters.newBuilder()
            .setLanguage(Locale.getDefault().toString())

        // Announces the code of every Tutorial.Step value as supported.
        Tutorial.Step.values().forEach { tutorial ->
            uiParameters.addSupportedTutorials(tutorial.code)
        }
        msgHandler?.sendMessage(this.toString(), uiParameters.build())
    }

    /**
     * Send informations about the device to the core
     */
    private fun sendDeviceInformations() {
        // The device description is built entirely by DeviceUtils from the context.
        msgHandler?.sendMessage(
            this.toString(),
            DeviceUtils.getDeviceParameters(mContext).build()
        )
    }

    /**
     * Called for each broadcast message received while registered.
     */
    override fun onMsg(msg: EnumMsg, data: Any?) {
        LoggingService.writeLog(TAG, "Receive Msg => $msg", EnumLogLevel.DEBUG, null)
        when (msg) {
            // Internal msg:
            EnumMsg.FINALIZE, EnumMsg.FINALIZE_FAILED -> {
                stop()
            }
            else -> LoggingService.writeLog(TAG, "Unhandled msg: $msg", EnumLogLevel.ERROR)
        }
    }

    companion object {
        /**
         * Log tag shared by all log lines from this module.
         */
        private const val TAG = "DeviceModule"
    }
}
