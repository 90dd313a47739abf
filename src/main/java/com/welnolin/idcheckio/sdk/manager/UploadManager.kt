/*
 * Runs document analysis on one or two already-captured images given as content URIs. analyze
 * stores its inputs, validates the capture parameters, then either activates a CisManager (online)
 * with this object as listener, or calls onCisReady directly (offline). onCisReady configures the
 * native sync API, sends both images in one scan request, parses the reply and hands the result to
 * the caller's callback when offline or to the CisManager when online. Errors go through
 * onIdcheckioInteraction, which forwards only RESULT and ERROR to the caller.
 */
package com.welnolin.idcheckio.sdk.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.android.sdkapi.SdkSyncApi
import com.welnolin.idcheckio.sdk.bean.CISContext
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Extraction
import com.welnolin.idcheckio.sdk.bean.FaceDetection
import com.welnolin.idcheckio.sdk.bean.ICisListener
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import com.welnolin.idcheckio.sdk.utils.ImageUtils
import com.welnolin.idcheckio.sdk.utils.InteractionListenerUtils
import com.welnolin.idcheckio.sdk.utils.ParametersUtils
import com.welnolin.idcheckio.sdk.utils.ProtobufUtils
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import com.google.protobuf.ByteString

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale

import kotlin.properties.Delegates

class UploadManager: ICisListener, IdcheckioInteractionInterface {

    private var cisManager : CisManager? = null
    /**
     * These notNull-delegated fields throw IllegalStateException if read before analyze assigns
     * them, so onCisReady must not run before analyze.
     */
    private var interactionListenerUtils : InteractionListenerUtils by Delegates.notNull()
    private var callback : IdcheckioInteractionInterface by Delegates.notNull()
    private var side1Uri : Uri by Delegates.notNull()
    private var captureParams : CaptureParams by Delegates.notNull()
    private var context: Context by Delegates.notNull()
    /**
     * Null means a single-sided upload: only the side 1 image goes into the scan request.
     */
    private var side2Uri : Uri? = null
    /**
     * Decides where onCisReady delivers the parsed result.
     */
    private var isOnline : Boolean = false

    override fun onDocumentCreatedForEmrtd() {
        //No implementation needed
    }

    override fun onFatalError() {
        //No implementation needed
    }

    override fun onStartEmrtd(captureParams: CaptureParams) {
        //No implementation needed
    }

    /**
     * Any other interaction type reaching this listener is dropped, so the caller sees only
     * results and errors.
     */
    override fun onIdcheckioInteraction(interaction: IdcheckioInteraction, data: Any?) {
        when (interaction) {
            IdcheckioInteraction.RESULT -> {
                callback.onIdcheckioInteraction(IdcheckioInteraction.RESULT, data)
            }
            IdcheckioInteraction.ERROR -> {
                callback.onIdcheckioInteraction(IdcheckioInteraction.ERROR, data)
            }
            else -> {
                //No implementation needed
            }
        }
    }

    override fun onEnd(idcheckioResult: IdcheckioResult) {
        //No implementation needed
    }

    /**
     * Fields are assigned before validation, so a failed check still leaves them set for this
     * instance.
     */
    fun analyze(context : Context, captureParams: CaptureParams, side1ToUpload : Uri, side2ToUpoad : Uri?, isOnline : Boolean, cisContext : CISContext, callback: IdcheckioInteractionInterface) {
        this.callback = callback
        this.context = context
        this.isOnline = isOnline
        this.captureParams = captureParams
        side1Uri = side1ToUpload
        side2Uri = side2ToUpoad

        // A non-null message means the parameters are invalid; it is reported as an ERROR and no
        // CIS activation or scan happens.
        val msg = ParametersUtils.checkParameters(captureParams, context ,true)

        if (msg != null ) {
            onIdcheckioInteraction(IdcheckioInteraction.ERROR, msg)
            return
        }

        if (isOnline) {
            interactionListenerUtils = InteractionListenerUtils()
            interactionListenerUtils.interactionInterface = this

            // This object is passed both as interaction listener and as ICisListener, so
            // CisManager can call back into onCisReady and onIdcheckioInteraction.
            cisManager = CisManager(context, cisContext, null, null)
            cisManager?.interactionListener = this
            cisManager?.activate(captureParams, this)
        } else {
            // Offline mode skips activation and runs the scan synchronously on the calling thread.
            onCisReady(captureParams)
        }
    }

    override fun onCisReady(captureParams: CaptureParams) {
        try {
            // Configuration is sent first so the native engine has the document type, extraction
            // settings and output folder before scanImages runs.
            configureSyncApi(captureParams)

            // Index 0 holds side 1 and index 1 side 2, so the side order in the request follows
            // the URI order.
            val imagesRequest =
                ZmqProtobuf.SyncAPIImages.newBuilder()
                    .addImages(0, getImagesFromUri(context, side1Uri))

            side2Uri?.let {
                imagesRequest.addImages(1, getImagesFromUri(context, it))
            }

            // The native call takes and returns serialized protobuf bytes, decoded here as
            // SyncAPIResults.
            val responseByte = SdkSyncApi.scanImages(imagesRequest.build().toByteArray())
            val response = ZmqProtobuf.SyncAPIResults.parseFrom(responseByte)

            // Parsing uses the parameters stored by analyze, not the ones passed to this method.
            val result = ProtobufUtils.parseSyncApiResults(response, this.captureParams)

            if (!this.isOnline)
                this.callback.onIdcheckioInteraction(IdcheckioInteraction.RESULT,result)
            else
                this.cisManager?.sendResult(result)
        } catch (e: NativeException) {
            LoggingService.writeLog(TAG, "Error during analysis session...", EnumLogLevel.ERROR, e)
            // A native failure is reported as NOT_ACTIVATED, carrying the exception and its
            // message.
            onIdcheckioInteraction(IdcheckioInteraction.ERROR, ErrorMsg(IdcheckioError.NOT_ACTIVATED, e, e.message))
        }
    }

    @Throws(FileNotFoundException::class)
    private fun getImagesFromUri(context: Context, uri: Uri): ZmqProtobufResponse.Image {
        // The URI is read twice: this stream only for the dimensions, and ImageUtils for the full
        // bytes.
        val inputStream = context.contentResolver.openInputStream(uri)
        val o = BitmapFactory.Options()
        // With inJustDecodeBounds, decodeStream fills outWidth and outHeight without allocating
        // pixels, which keeps large photos cheap to measure.
        o.inJustDecodeBounds = true
        o.inDither = true //optional
        o.inPreferredConfig = Bitmap.Config.ARGB_8888 //optional
        BitmapFactory.decodeStream(inputStream, null, o)
        inputStream?.close()

        // The raw file bytes are sent unchanged with the measured size, and the format is always
        // set to JPEG.
        return ZmqProtobufResponse.Image.newBuilder()
            .setWidth(o.outWidth)
            .setHeight(o.outHeight)
            .setData(
                ByteString.copyFrom(
                    ImageUtils.getByteArrayFromUri(context, uri)
                )
            )
            .setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG)
            .build()
    }

    @Throws(NativeException::class)
    private fun configureSyncApi(captureParams: CaptureParams) {

        // Falls back to the parameter's default when the entry is missing or not an Extraction.
        val side1Extraction: Extraction = captureParams.parameters[EnumParameters.SIDE_1_EXTRACTION] as? Extraction
            ?: EnumParameters.SIDE_1_EXTRACTION.defaultValue as Extraction

        val side2Extraction: Extraction = captureParams.parameters[EnumParameters.SIDE_2_EXTRACTION] as? Extraction
            ?: EnumParameters.SIDE_2_EXTRACTION.defaultValue as Extraction

        // SDK enums map to protobuf enums by identical name; valueOf throws
        // IllegalArgumentException if a name has no protobuf counterpart.
        val side1ExtractionConf =
            ZmqProtobuf.Extraction.newBuilder()
                .setCodeline((ZmqProtobuf.Extraction.DataRequirement.valueOf(side1Extraction.codeline.name)))
                .setFace((ZmqProtobuf.eActivable.Activable.valueOf(side1Extraction.face.name)))
                .build()

        val side2ExtractionConf =
            ZmqProtobuf.Extraction.newBuilder()
                .setCodeline((ZmqProtobuf.Extraction.DataRequirement.valueOf(side2Extraction.codeline.name)))
                .setFace((ZmqProtobuf.eActivable.Activable.valueOf(side2Extraction.face.name)))
                .build()

        val documentType = when (captureParams.documentType) {
            // BANK_CHECK is the one type whose protobuf name differs; every other type is looked
            // up under its own name.
            DocumentType.BANK_CHECK -> ZmqProtobuf.eDocumentType.DocumentType.valueOf("CHECK")
            else -> ZmqProtobuf.eDocumentType.DocumentType.valueOf(captureParams.documentType.name)
        }

        // Only explicitly set extractions count, not defaults: side 1 absent and side 2 with face
        // ENABLED gives true, while both absent gives false whatever the defaults say.
        val faceExtraction = (captureParams.parameters[EnumParameters.SIDE_1_EXTRACTION] as? Extraction)?.face == FaceDetection.ENABLED ||
                (captureParams.parameters[EnumParameters.SIDE_2_EXTRACTION] as? Extraction)?.face == FaceDetection.ENABLED

        val imageOutputRequirement = ZmqProtobuf.AllImagesOutputRequirement.newBuilder()
        val imageFormat = ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG

        // Face and cropped-page images are requested only with face extraction; cropped and source
        // images are always requested, all as JPEG.
        if (faceExtraction) {
            imageOutputRequirement.faceBuilder.resultBuilder
                .setRequired(true)
                .format = imageFormat
            imageOutputRequirement.croppedPageBuilder.resultBuilder
                .setRequired(true)
                .format = imageFormat
        }
        imageOutputRequirement.croppedBuilder.resultBuilder
            .setRequired(true)
            .format = imageFormat
        imageOutputRequirement.sourceBuilder.resultBuilder
            .setRequired(true)
            .format = imageFormat

        // The images folder under the app cache is wiped and recreated on every configuration, so
        // outputs of a previous scan never remain.
        val outputDir = File(context.cacheDir.absolutePath, "images")

        if (outputDir.exists()) {
            outputDir.deleteRecursively()
        }

        // mkdirs returns false if the folder cannot be created, which aborts configuration with an
        // IOException.
        if (!outputDir.mkdirs()) {
            throw IOException("Unable to create images output directory !")
        }

        imageOutputRequirement.setOutputFolder(outputDir.absolutePath)

        // Rotation is fixed at 0 and the UI language is the default locale string, such as
        // "fr_FR".
        val config = ZmqProtobuf.SyncAPIConfiguration.newBuilder()
            .setDeviceParameters(DeviceUtils.getDeviceParameters(context).build())
            .setImageRotation(ZmqProtobuf.eRotation.Rotation.ROTATION_0)
            .setConfiguration(
                ZmqProtobuf.Configuration.newBuilder()
                    .setImageOutput(imageOutputRequirement)
                    .setDocumentType(documentType)
                    .setSide1Extraction(side1ExtractionConf)
                    .setSide2Extraction(side2ExtractionConf)
                    .build()
            )
            .setUiParameters(
                ZmqProtobuf.UIParameters.newBuilder()
                    .setLanguage(Locale.getDefault().toString())
                    .build()
            )

        SdkSyncApi.configure(config.build().toByteArray())
    }

    override fun onStartButtonClick(){
        //No implementation needed
    }

    companion object {
        /**
         * Log tag used when a native analysis error is written.
         */
        private const val TAG = "UploadManager"
    }
}
