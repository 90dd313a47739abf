package com.welnolin.idcheckio.sdk.interfaces

/**
 * The events of a capture that a listener is told of.
 */
enum class IdcheckioInteraction {
    RESULT,
    ERROR
}
