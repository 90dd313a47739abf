package com.welnolin.idcheckio.sdk.interfaces.result

import java.io.Serializable

/**
 * The data read from a captured document, by field.
 */
sealed class Document : Serializable {

    abstract val fields: Map<out Enum<*>, FieldData>

    /**
     * An identity document.
     */
    data class IdentityDocument(override val fields: Map<Field, FieldData>) : Document() {

        @Suppress("EnumEntryName")
        enum class Field {
            gender,
            lastNames,
            firstNames,
            birthDate
        }
    }
}
