package com.welnolin.idcheckio.sdk.service.sensor

/**
 * Told of each motion sensor reading.
 */
interface ISensorCallback {
    fun onMovement(x: Float, y: Float, z: Float)
}
