/*
 * Wraps one WebSocket client that connects to a URL with a token query parameter and passes its
 * lifecycle and binary traffic to the INetworkCallback as ZmqProtobuf events and messages. connect
 * builds the client through init on first use and starts it, and sendMessage pushes bytes over it.
 * disconnect closes and drops the client so the next connect builds a fresh one, and close does
 * the same after reporting ABORTED when the socket is connecting or open. The nullable client
 * field is the only shared state, and the socket's own onError also clears it.
 */
package com.welnolin.idcheckio.sdk.service.network

import android.net.Uri
import android.util.Log
import com.welnolin.idcheckio.sdk.BuildConfig
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel.DEBUG
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel.ERROR
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel.WARN
import com.welnolin.idcheckio.sdk.module.network.INetworkCallback
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.google.protobuf.ByteString
import java.net.URI
import java.net.URISyntaxException
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ServerHandshake

class NetworkService(private var iNetworkCallback: INetworkCallback) {

    /**
     * Null before the first connect and after disconnect. A client closed through onClose stays
     * here, and starting it again is what the IllegalStateException handler in connect reports.
     */
    private var mWebSocketClient: WebSocketClient? = null

    companion object {
        private const val TAG = "NetworkService"
    }

    fun connect(url: String, token: String?) {
        try {
            with(token) {
                if (token != null) {
                    if (mWebSocketClient == null) {
                        init(url, token)
                    }
                    // Skipping the start while open or connecting keeps the same client from being
                    // started twice.
                    if (mWebSocketClient?.connection?.isOpen == true || mWebSocketClient?.connection?.isConnecting == true) {
                        LoggingService.writeLog(TAG, "connect() called when WebSocket client already connected", WARN)
                    } else {
                        mWebSocketClient?.connect()
                    }
                } else {
                    // With no token nothing is created and no event is sent, so the caller only
                    // sees the log.
                    LoggingService.writeLog(TAG,"Failed to create URI for falcon : no token provided", ERROR)
                }
            }
        } catch (e: IllegalStateException){
            // A failed restart of an already used client is reported as DISCONNECTED with code -1,
            // and a null exception message becomes an empty message.
            LoggingService.writeLog(TAG, "Trying to reuse the webSocket ! It must be recreated", ERROR, e)
            iNetworkCallback.onNetworkEvent(ZmqProtobuf.NetworkEvent
                .newBuilder().setKind(ZmqProtobuf.NetworkEvent.Kind.DISCONNECTED)
                .setCode(-1)
                .setMessage(e.message?:"").build()
            )
        }
    }

    private fun init(url: String, token: String) {

        val uri: URI

        try {
            uri = URI(
                Uri.parse(url)
                    .buildUpon()
                    .appendQueryParameter("token", token)
                    .build()
                    .toString()
            ).also {
                LoggingService.writeLog(TAG, "Opening connection for LIVENESS to uri : '$url'", DEBUG)
            }
        } catch (e: URISyntaxException) {
            LoggingService.writeLog(TAG, "Failed to create URI for falcon.", ERROR, e)
            // The field stays null, so the following connect call starts nothing.
            return
        }

        mWebSocketClient = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                LoggingService.writeLog(TAG, "The connection has been opened successfully with $url", DEBUG)
                iNetworkCallback.onNetworkEvent(ZmqProtobuf.NetworkEvent.newBuilder().setKind(ZmqProtobuf.NetworkEvent.Kind.CONNECTED).setMessage("Success").build())
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                // Code 1000 is the WebSocket normal closure, and any other code is logged as an
                // error. Both paths report DISCONNECTED with the code and reason.
                if (code != 1000) {
                    LoggingService.writeLog(TAG, "Something happened and the connection has been closed : code : " +
                            "$code, reason : $reason, remote : $remote.", ERROR, Exception(reason)
                    )
                } else {
                    LoggingService.writeLog(TAG, "The connection has been closed successfully.", DEBUG)
                }
                iNetworkCallback.onNetworkEvent(ZmqProtobuf.NetworkEvent.newBuilder()
                    .setKind(ZmqProtobuf.NetworkEvent.Kind.DISCONNECTED)
                    .setCode(code)
                    .setMessage(reason).build())
            }

            override fun onMessage(message: String?) {
                // Text frames are only logged and never reach the callback.
                LoggingService.writeLog(TAG, "A message has been received from server : $message", DEBUG)
            }

            override fun onMessage(bytes: ByteBuffer?) {
                LoggingService.writeLog(TAG, "A message has been received from server", DEBUG)
                // The buffer's remaining bytes are copied into the message, so the callback does
                // not share the socket's buffer.
                iNetworkCallback.onServerMessage(ZmqProtobuf.NetworkMessage.newBuilder()
                    .setData(ByteString.copyFrom(bytes)).build())
            }

            override fun onError(ex: Exception?) {
                LoggingService.writeLog(TAG, "An error happened with the websocket", ERROR, ex)
                iNetworkCallback.onNetworkEvent(ZmqProtobuf.NetworkEvent.newBuilder()
                    .setCode(-1)
                    .setKind(ZmqProtobuf.NetworkEvent.Kind.DISCONNECTED)
                    .setMessage(ex?.message ?: "")
                    .build())
                // Clearing the field here lets the next connect build a new client.
                disconnect()
            }
        }

        // Only dev builds accept any certificate and any host name.
        if ("dev" == BuildConfig.BUILD_TYPE) {
            Log.d(TAG, "BuildConfig == DEBUG => ignore SSL errors")

            // This trust manager accepts every client and server chain and lists no accepted
            // issuers.
            val trustAllCerts: Array<TrustManager> = arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                }

                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            })

            // Only wss URIs get the custom socket, and ws connections are left as they are.
            if (uri.scheme == "wss") {
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(arrayOf<KeyManager>(), trustAllCerts, SecureRandom())
                // The socket is set in init, before connect starts the client.
                mWebSocketClient?.setSocket(sslContext?.socketFactory?.createSocket())

                try {
                    // These calls change process-wide defaults, so later HttpsURLConnection and
                    // default SSLContext users in the app get the same trust-all context and
                    // accept any host name.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
                    HttpsURLConnection.setDefaultHostnameVerifier(HostnameVerifier { _, _ -> true })
                    SSLContext.setDefault(sslContext)
                } catch (e: Exception) {
                    LoggingService.writeLog(TAG, "Failed to trust all certs.", ERROR, e)
                }
            }
        }
    }

    fun sendMessage(byteArray: ByteArray) {
        try {
            mWebSocketClient?.send(byteArray)
            LoggingService.writeLog(TAG, "Network message send", DEBUG)
        } catch (e: WebsocketNotConnectedException) {
            LoggingService.writeLog(TAG, "Network message not send", ERROR, e)
            // This event carries no code and no message, unlike the other DISCONNECTED events.
            iNetworkCallback.onNetworkEvent(ZmqProtobuf.NetworkEvent.newBuilder()
                .setKind(ZmqProtobuf.NetworkEvent.Kind.DISCONNECTED)
                .build())
        }
    }

    fun disconnect() {
        mWebSocketClient?.close()
        // Dropping the reference means the next connect builds a new client rather than restarting
        // the closed one.
        mWebSocketClient = null
    }

    fun close() {
        // When the client is missing, closing or closed, nothing is reported and the field is left
        // as it is.
        if ( mWebSocketClient?.readyState == WebSocket.READYSTATE.CONNECTING
            || mWebSocketClient?.readyState == WebSocket.READYSTATE.OPEN ) {

            iNetworkCallback.onNetworkEvent(ZmqProtobuf.NetworkEvent.newBuilder()
                .setKind(ZmqProtobuf.NetworkEvent.Kind.ABORTED)
                .build())
            disconnect()
        }
    }
}
