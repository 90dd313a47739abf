package com.welnolin.idcheckio.sdk.bean

/**
 * Keys of the parameters that change how the capture flow behaves.
 */
enum class EnumExtraParameters {
    LANGUAGE,
    MANUAL_BUTTON_TIMER,
    FEEDBACK_LEVEL,
    ADJUST_CROP,
    MAX_PICTURE_FILESIZE,
    TOKEN,
    CONFIRM_ABORT
}
