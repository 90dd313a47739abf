package com.welnolin.idcheckio.sdk.bean

/**
 * The language of the capture screens.
 */
enum class Language
