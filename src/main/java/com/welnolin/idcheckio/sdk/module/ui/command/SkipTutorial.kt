/*
 * Sends an OK ShowLivenessTutorialResponse under the module name, with the status as its only
 * field.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ShowLivenessTutorialResponse

internal class SkipTutorial(private var msgHandler: IMsgHandler, private val module: String) : Command {
    override fun execute() {
        msgHandler.sendMessage(module, with(ShowLivenessTutorialResponse.newBuilder()) {
            status = ShowLivenessTutorialResponse.Status.OK
            build()
        })
    }
}
