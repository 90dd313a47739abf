package com.welnolin.idcheckio.sdk.module

import com.welnolin.idcheckio.sdk.handler.IMsgHandler

/**
 * A part of the capture that talks to the engine through the message bus.
 */
interface Module {
    fun initModule(msgHandler: IMsgHandler)
    fun start()
    fun stop()
}
