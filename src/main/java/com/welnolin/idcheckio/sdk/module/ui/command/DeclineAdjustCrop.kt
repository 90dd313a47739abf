/*
 * Sends a REJECTED AdjustCropResponse with no crop mask, under the module name.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.AdjustCropResponse

internal class DeclineAdjustCrop(private var msgHandler: IMsgHandler, private val module: String) : Command {
    override fun execute() {
        msgHandler.sendMessage(module, with(AdjustCropResponse.newBuilder()) {
            verdict = AdjustCropResponse.Verdict.REJECTED
            build()
        })
    }
}
