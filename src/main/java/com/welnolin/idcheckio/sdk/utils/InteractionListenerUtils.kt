package com.welnolin.idcheckio.sdk.utils

import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface

/**
 * Holds the listener that a capture's interactions go to.
 */
class InteractionListenerUtils {
    var interactionInterface: IdcheckioInteractionInterface? = null
}
