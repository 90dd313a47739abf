package com.welnolin.idcheckio.sdk.bean

/**
 * The colours of the capture screens.
 */
data class Theme(
    val foregroundColor: Int,
    val borderColor: Int,
    val backgroundColor: Int,
    val primaryColor: Int
)
