package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError

/**
 * Checks the settings of a capture before it starts.
 */
object ParametersUtils {

    /**
     * @param isUpload whether pictures already taken are analysed, which can't hold a liveness
     * video.
     * @return the error that stops the capture, or null when the settings hold: a document type
     * is chosen, and each parameter's value is of its default's type.
     */
    @Suppress("UNUSED_PARAMETER")
    fun checkParameters(captureParams: CaptureParams, context: Context, isUpload: Boolean): ErrorMsg? {
        if (captureParams.documentType == DocumentType.DISABLED) {
            return ErrorMsg(IdcheckioError.WRONG_PARAMETERS, additionalData = "No document type is set")
        }
        if (isUpload && captureParams.documentType == DocumentType.LIVENESS) {
            return ErrorMsg(IdcheckioError.WRONG_PARAMETERS, additionalData = "A liveness check can't analyse pictures")
        }
        captureParams.parameters.forEach { (key, value) ->
            if (!key.defaultValue.javaClass.isInstance(value)) {
                return ErrorMsg(IdcheckioError.WRONG_PARAMETERS, additionalData = "$key must be a ${key.defaultValue.javaClass.simpleName}")
            }
        }
        return null
    }
}
