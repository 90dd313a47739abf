package com.welnolin.idcheckio.sdk.bean

/**
 * Whether the face on a side of the document is detected.
 */
enum class FaceDetection {
    DISABLED,
    ENABLED
}
