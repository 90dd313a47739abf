package com.welnolin.idcheckio.sdk.module.ui.command

/**
 * A user action on the capture screens, answered to the engine.
 */
internal interface Command {
    fun execute()
}
