package com.welnolin.idcheckio.sdk.bean

/**
 * Keys of the parameters of a capture, each with the value used when none is set.
 */
enum class EnumParameters(val defaultValue: Any) {
    SIDE_1_EXTRACTION(Extraction(DataRequirement.DISABLED, FaceDetection.DISABLED)),
    SIDE_2_EXTRACTION(Extraction(DataRequirement.DISABLED, FaceDetection.DISABLED)),
    ORIENTATION(Orientation.PORTRAIT),
    CONFIRM_TYPE(ConfirmationType.NONE),
    USE_HD(false),
    SCAN_BOTH_SIDES(Forceable.DISABLED),
    INTEGRITY_CHECK(IntegrityCheck());

    /**
     * The default of this parameter for [documentType] where it differs from [defaultValue], else
     * null. No document type here has one of its own.
     */
    fun getSpecialDefaultValue(documentType: DocumentType): Any? = null
}
