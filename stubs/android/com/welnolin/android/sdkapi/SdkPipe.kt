// Stand-in for the ID-scan SDK's message pipe (JNI) to its native document engine, which is not
// served: what the SDK sends is queued for an engine that never reads it, and a receive waits
// until the pipe is closed, as no engine ever answers.
package com.welnolin.android.sdkapi

import com.welnolin.android.etrace.utils.exceptions.NativeException
import java.util.concurrent.LinkedBlockingQueue

class SdkPipe(val name: String) {

    /**
     * A message received from the engine, with the time it was sent.
     */
    class Message(val data: ByteArray?, val sendDate: Long) {
        fun close() {
        }
    }

    private val toEngine = LinkedBlockingQueue<ByteArray>()
    private val fromEngine = LinkedBlockingQueue<Message>()

    @Volatile
    private var closed = false

    @Throws(NativeException::class)
    fun send(data: ByteArray) {
        if (closed) {
            throw NativeException("The pipe $name is closed")
        }
        toEngine.add(data)
    }

    /**
     * Waits for the engine's next message; fails once the pipe is closed.
     */
    @Throws(NativeException::class)
    fun receive(): Message {
        val message = fromEngine.take()
        if (closed) {
            throw NativeException("The pipe $name is closed")
        }
        return message
    }

    fun close() {
        closed = true
        toEngine.clear()
        fromEngine.add(Message(null, 0L))
    }
}
