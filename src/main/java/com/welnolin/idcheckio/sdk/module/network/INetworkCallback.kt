package com.welnolin.idcheckio.sdk.module.network

import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * Told of a server connection's events and of the messages that the server sends.
 */
interface INetworkCallback {
    fun onNetworkEvent(event: ZmqProtobuf.NetworkEvent)
    fun onServerMessage(message: ZmqProtobuf.NetworkMessage)
}
