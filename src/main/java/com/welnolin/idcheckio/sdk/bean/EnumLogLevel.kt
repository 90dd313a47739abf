package com.welnolin.idcheckio.sdk.bean

/**
 * Levels of the SDK's log, from the most to the least verbose.
 */
enum class EnumLogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
