// Stand-in for the ID-scan SDK's message bus to its native document engine (not served): it opens
// one pipe stand-in a module while started, sends the modules' messages down them, reads the
// engine's messages that reach it and hands the SDK's internal messages to the listeners of their
// group.
package com.welnolin.idcheckio.sdk.handler

import android.content.Context
import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.android.sdkapi.SdkPipe
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.protobuf.zmqpb.ZmqMessage
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.google.protobuf.InvalidProtocolBufferException

class MsgHandler : IMsgHandler {

    var isStarted = false
        private set

    /**
     * The open pipes, by module name.
     */
    val sdkPipeMap = HashMap<String, SdkPipe>()

    private val listeners = HashMap<EnumMsg, MutableSet<IAbstractMsgSender>>()

    @Suppress("UNUSED_PARAMETER")
    fun start(context: Context, extractData: Boolean) {
        EnumModule.values().forEach { module -> sdkPipeMap[module.seqModule] = SdkPipe(module.seqModule) }
        isStarted = true
    }

    fun stop() {
        isStarted = false
        sdkPipeMap.values.forEach { it.close() }
        sdkPipeMap.clear()
    }

    override fun registerListenerForMsgType(listener: IAbstractMsgSender, type: MsgType) {
        EnumMsg.groupBy(type).forEach { msg -> listeners.getOrPut(msg) { LinkedHashSet() }.add(listener) }
    }

    override fun removeListenerForMsgList(listener: IAbstractMsgSender, msgList: List<EnumMsg>) {
        msgList.forEach { msg -> listeners[msg]?.remove(listener) }
    }

    /**
     * Hands [msg] to each listener of its group.
     */
    fun raiseMsg(msg: EnumMsg, data: Any?) {
        listeners[msg]?.toList()?.forEach { it.onMsg(msg, data) }
    }

    override fun sendMessage(module: String, message: ZmqMessage) {
        val pipe = sdkPipeMap[module]
        if (pipe == null) {
            LoggingService.writeLog(TAG, "No pipe for $module: ${message.javaClass.simpleName} dropped", EnumLogLevel.WARN)
            return
        }
        try {
            pipe.send(message.toByteArray())
        } catch (e: NativeException) {
            LoggingService.writeLog(TAG, "Failed to send to $module", EnumLogLevel.ERROR, e)
        }
    }

    override fun sendCtrlMsgResponse(module: String, request: EnumMsg, status: ZmqProtobuf.Response.Status) {
        sendMessage(module, ZmqProtobuf.Response.newBuilder()
            .setRequest(ZmqProtobuf.Request.Kind.valueOf(request.name))
            .setStatus(status)
            .build())
    }

    /**
     * Reads a message of the engine and raises it to the listeners of its kind.
     */
    fun processMessage(message: IMsgHandler.MsgWithMetadata) {
        val zmqMsg = try {
            ZmqProtobuf.ZMQMsg.parseFrom(message.data)
        } catch (e: InvalidProtocolBufferException) {
            LoggingService.writeLog(TAG, "Unreadable message", EnumLogLevel.ERROR, e)
            return
        }
        when {
            zmqMsg.hasUiCustom() -> raiseMsg(EnumMsg.UI_CUSTOM_MESSAGE, zmqMsg.uiCustom)
            zmqMsg.hasUiMessage() -> raiseMsg(EnumMsg.UI_MESSAGE, zmqMsg.uiMessage)
            else -> LoggingService.writeLog(TAG, "Unhandled message $zmqMsg", EnumLogLevel.WARN)
        }
    }

    companion object {
        private const val TAG = "MsgHandler"
    }
}
