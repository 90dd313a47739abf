package com.welnolin.idcheckio.sdk.bean.message

/**
 * The groups of the SDK's internal messages; a module listens to whole groups.
 */
enum class MsgType {
    BROADCAST,
    SENSOR,
    NFC,
    UI
}
