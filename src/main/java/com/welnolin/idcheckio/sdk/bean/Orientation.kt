package com.welnolin.idcheckio.sdk.bean

/**
 * The screen orientation required during the capture.
 */
enum class Orientation {
    PORTRAIT,
    LANDSCAPE
}
