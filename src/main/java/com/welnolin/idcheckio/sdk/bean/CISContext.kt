package com.welnolin.idcheckio.sdk.bean

import java.io.Serializable

/**
 * The context of an online verification (see IdcheckioView.startOnline).
 */
class CISContext : Serializable
