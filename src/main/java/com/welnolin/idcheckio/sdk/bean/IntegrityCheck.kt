package com.welnolin.idcheckio.sdk.bean

import java.io.Serializable

/**
 * The integrity checks of the document: [isEmrtdActivated] reads its chip (NFC).
 */
data class IntegrityCheck(val isEmrtdActivated: Boolean = false) : Serializable
