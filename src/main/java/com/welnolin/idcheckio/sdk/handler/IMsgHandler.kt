package com.welnolin.idcheckio.sdk.handler

import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.protobuf.zmqpb.ZmqMessage
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * The message bus between the SDK's modules and its document engine.
 */
interface IMsgHandler {

    /**
     * A message from the engine, as received, with the time it was sent.
     */
    class MsgWithMetadata(val data: ByteArray, val sendDate: Long)

    fun registerListenerForMsgType(listener: IAbstractMsgSender, type: MsgType)

    fun removeListenerForMsgList(listener: IAbstractMsgSender, msgList: List<EnumMsg>)

    /**
     * Sends [message] to the engine on behalf of [module].
     */
    fun sendMessage(module: String, message: ZmqMessage)

    /**
     * Answers the engine's [request] with [status].
     */
    fun sendCtrlMsgResponse(module: String, request: EnumMsg, status: ZmqProtobuf.Response.Status)
}
