package com.welnolin.idcheckio.sdk.interfaces

import java.io.Serializable

/**
 * Told of each [IdcheckioInteraction] of a capture. Serializable because IdcheckioView keeps it in
 * its arguments.
 */
interface IdcheckioInteractionInterface : Serializable {
    fun onIdcheckioInteraction(interaction: IdcheckioInteraction, data: Any?)
}
