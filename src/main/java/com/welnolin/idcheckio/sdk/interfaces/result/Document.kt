package com.welnolin.idcheckio.sdk.interfaces.result

import com.welnolin.idcheckio.sdk.utils.toJson
import java.io.Serializable

/**
 * The data read from a captured document, by field.
 */
sealed class Document : Serializable {

    abstract val fields: Map<out Enum<*>, FieldData>

    /**
     * The fields as the members of a JSON object (without its braces), each keyed by its name.
     */
    fun toJson(): String = fields.entries.joinToString(",") { "\"${it.key.name}\":${it.value.toJson()}" }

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
