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
     * @return the error that stops the capture, or null when a document type is chosen.
     */
    @Suppress("UNUSED_PARAMETER")
    fun checkParameters(captureParams: CaptureParams, context: Context, isUpload: Boolean): ErrorMsg? {
        if (captureParams.documentType == DocumentType.DISABLED) {
            return ErrorMsg(IdcheckioError.WRONG_PARAMETERS, additionalData = "No document type is set")
        }
        return null
    }
}
