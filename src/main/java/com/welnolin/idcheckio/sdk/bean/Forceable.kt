package com.welnolin.idcheckio.sdk.bean

/**
 * Whether a step (such as scanning both sides) is done.
 */
enum class Forceable {
    DISABLED
}
