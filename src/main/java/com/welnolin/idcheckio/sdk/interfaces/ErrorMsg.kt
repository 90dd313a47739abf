package com.welnolin.idcheckio.sdk.interfaces

import java.io.Serializable

/**
 * An error reported through [IdcheckioInteraction.ERROR]: its code, its cause if any, and the text
 * that tells what went wrong.
 */
class ErrorMsg(
    val errorCode: IdcheckioError,
    val throwable: Throwable? = null,
    val additionalData: String? = null
) : Serializable {

    /**
     * The text for the user: [additionalData], or the error code's name when there is none.
     */
    val message: String
        get() = additionalData ?: errorCode.name

    /**
     * The kind of the error: its code's name.
     */
    val type: String
        get() = errorCode.name

    /**
     * The number of the error: its code's position.
     */
    val code: Int
        get() = errorCode.ordinal
}
