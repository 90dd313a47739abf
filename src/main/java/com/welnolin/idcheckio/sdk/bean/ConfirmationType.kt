package com.welnolin.idcheckio.sdk.bean

/**
 * Whether the user is asked to confirm a capture.
 */
enum class ConfirmationType {
    NONE,
    CROPPED_PICTURE,
    DATA_OR_PICTURE
}
