package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.CustomButtonResponse

internal class CustomButtonClick(private var msgHandler: IMsgHandler, private val module: String) : Command {
    var ts : Long = 0
    /**
     * Until execute(id, ts) runs, a plain execute() sends id -1 and ts 0.
     */
    var id : Int = -1

    /**
     * Send the CustomButtonResponse through the message handler
     */
    override fun execute() {
        msgHandler.sendMessage(module, with(CustomButtonResponse.newBuilder()) {
            // The labels are needed because inside with(), bare id and ts refer to the builder's
            // fields.
            id = this@CustomButtonClick.id
            ts = this@CustomButtonClick.ts
            build()
        })
    }

    /**
     * Send the CustomButtonResponse through the message handler with given id and timestamp
     *
     * @param id id of clicked button
     * @param ts timestamp of the click event
     */
    fun execute(id : Int, ts : Long) {
        this.id = id
        this.ts = ts
        execute()
    }
}
