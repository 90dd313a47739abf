package com.welnolin.idcheckio.sdk.interfaces.result

import java.io.Serializable

/**
 * One field read from a document, as text.
 */
data class FieldData(val value: String) : Serializable
