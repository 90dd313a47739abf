package com.welnolin.idcheckio.sdk.service.camera

/**
 * What the camera session is built for.
 */
enum class CameraType {
    PREVIEW
}
