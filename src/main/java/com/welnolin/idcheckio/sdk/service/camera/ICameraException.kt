package com.welnolin.idcheckio.sdk.service.camera

/**
 * Told when the camera is lost.
 */
interface ICameraException {
    fun onCameraDisconnection()
    fun onCameraError(error: Int)
}
