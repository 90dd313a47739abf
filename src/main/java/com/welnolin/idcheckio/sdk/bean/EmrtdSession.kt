package com.welnolin.idcheckio.sdk.bean

/**
 * A reading of an identity document's chip: the first message and the APDU exchanges, each already
 * JSON text.
 */
class EmrtdSession(val initMessage: String, val apdu: Map<String, String>)
