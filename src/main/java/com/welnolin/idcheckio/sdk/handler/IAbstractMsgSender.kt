package com.welnolin.idcheckio.sdk.handler

import com.welnolin.idcheckio.sdk.bean.message.EnumMsg

/**
 * A listener of the SDK's internal messages (see [IMsgHandler.registerListenerForMsgType]).
 */
interface IAbstractMsgSender {
    fun onMsg(msg: EnumMsg, data: Any?)
}
