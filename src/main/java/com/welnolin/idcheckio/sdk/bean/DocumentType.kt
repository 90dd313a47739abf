package com.welnolin.idcheckio.sdk.bean

/**
 * The kind of document captured. The order is the one of the idcheckio_docType attribute values.
 */
enum class DocumentType {
    DISABLED,
    ID,
    LIVENESS,
    BANK_CHECK
}
