package com.welnolin.idcheckio.sdk.interfaces

/**
 * Where the SDK's activation stands: a capture starts only once it is [SUCCESS].
 */
enum class InitStatus {
    NOT_INITIALIZED,
    SUCCESS,
    WAITING_FOR_RESTART
}
