package com.welnolin.idcheckio.sdk.module

/**
 * The SDK's modules; [seqModule] names a module's pipe to the engine.
 */
enum class EnumModule(val seqModule: String) {
    DEVICE("device"),
    SENSOR("sensor"),
    NFC("nfc")
}
