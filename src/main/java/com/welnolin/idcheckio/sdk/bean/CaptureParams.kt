package com.welnolin.idcheckio.sdk.bean

import java.io.Serializable

/**
 * The settings of one capture: the document type and the values set for [EnumParameters] and
 * [EnumExtraParameters]. A key with no value set falls back to its parameter's default.
 */
class CaptureParams : Serializable {

    var documentType: DocumentType = DocumentType.DISABLED

    val parameters = HashMap<EnumParameters, Any>()

    val extraParameters = HashMap<EnumExtraParameters, Any>()

    fun addParameters(key: EnumParameters, value: Any) {
        parameters[key] = value
    }

    fun addExtraParameters(key: EnumExtraParameters, value: Any) {
        extraParameters[key] = value
    }

    fun getParameters(key: EnumParameters): Any? = parameters[key]
}
