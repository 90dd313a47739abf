package com.welnolin.idcheckio.sdk.bean

/**
 * What is read from a side of the document.
 */
enum class DataRequirement {
    DISABLED,
    DECODED
}
