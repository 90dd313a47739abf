/*
 * Sends a ShowDialogResponse whose status is OK or KO, together with a timestamp and an error
 * text. All three values come from fields that persist between calls.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowDialogResponse

internal class ConfirmDialogClick(private var msgHandler: IMsgHandler, private val module: String) : Command {
    var isStatusOK : Boolean = false
    var timestamp : Long = 0
    var errorMessage : String = ""

    override fun execute() {
        msgHandler.sendMessage(module, with(ShowDialogResponse.newBuilder()) {
            // A false flag, which is also the default, maps to KO.
            status = if (isStatusOK) ShowDialogResponse.Status.OK else ShowDialogResponse.Status.KO
            error = errorMessage
            ts = timestamp
            build()
        })
    }

    fun execute(isStatusOK : Boolean, timestamp : Long, errorMessage : String? = null) {
        this.isStatusOK = isStatusOK
        this.timestamp = timestamp
        // A null argument leaves the previous error text in place, which starts as "", rather than
        // clearing it.
        errorMessage?.let {
            this.errorMessage = errorMessage
        }
        execute()
    }
}
