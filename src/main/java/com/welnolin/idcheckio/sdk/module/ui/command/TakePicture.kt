/*
 * Sends a UIEvent of kind MANUAL_BUTTON_ACTIVATED under the module name.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UIEvent

internal class TakePicture(private var msgHandler: IMsgHandler, private val module: String) : Command {
    override fun execute() {
        msgHandler.sendMessage(module, UIEvent.newBuilder()
                .setKind(UIEvent.Kind.MANUAL_BUTTON_ACTIVATED)
                .build())
    }
}
