package com.welnolin.idcheckio.sdk.interfaces

/**
 * Codes of the errors reported through [IdcheckioInteraction.ERROR].
 */
enum class IdcheckioError {
    ALREADY_RUNNING,
    NOT_ACTIVATED,
    WRONG_PARAMETERS
}
