package com.welnolin.idcheckio.sdk.bean

import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult

/**
 * Told of the steps of an online verification.
 */
interface ICisListener {
    fun onCisReady(captureParams: CaptureParams)
    fun onStartButtonClick()
    fun onStartEmrtd(captureParams: CaptureParams)
    fun onDocumentCreatedForEmrtd()
    fun onEnd(idcheckioResult: IdcheckioResult)
    fun onFatalError()
}
