/*
 * Sends an ACCEPTED ConfirmResponse under the module name, with the verdict as its only field.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ConfirmResponse

internal class AcceptResults(private var msgHandler: IMsgHandler, private val module: String) : Command {
    override fun execute() {
        msgHandler.sendMessage(module, with(ConfirmResponse.newBuilder()) {
            verdict = ConfirmResponse.Verdict.ACCEPTED
            build()
        })
    }
}
