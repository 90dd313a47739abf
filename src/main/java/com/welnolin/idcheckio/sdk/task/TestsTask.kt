/*
 * Simulates incoming socket traffic by feeding a fixed series of six serialized ZMQMsg protobuf
 * messages to the MsgHandler. The background thread sleeps between messages and hands each one to
 * publishProgress, wrapped in MsgWithMetadata with 0L as its second argument. AsyncTask then runs
 * onProgressUpdate on the UI thread, which passes each message to msgHandler.processMessage in the
 * order it was published. The first five messages carry UICustomMessage text and the last is a
 * UIMessage of kind CLEAR.
 */
package com.welnolin.idcheckio.sdk.task

import android.os.AsyncTask
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.handler.IMsgHandler.MsgWithMetadata
import com.welnolin.idcheckio.sdk.handler.MsgHandler
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UICustomMessage
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.UIMessage
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ZMQMsg

/**
 * TestsTask to simulate a zmq result
 */
internal class TestsTask(private val msgHandler: MsgHandler) : AsyncTask<Void, MsgWithMetadata, Unit>() {

    override fun doInBackground(vararg voidParam: Void?) {
        LoggingService.writeLog(TAG, "Starting TestTasks !", EnumLogLevel.DEBUG)

        // The first message waits 5000 ms and each later one waits 1500 ms, so the whole sequence
        // takes about 5 + 5 × 1.5 = 12.5 s.
        Thread.sleep(5000)
        publishProgress(
            MsgWithMetadata(
                ZMQMsg.newBuilder()
                    .setUiCustom(UICustomMessage.newBuilder().setText("ffee00 incoming !"))
                    .build()
                    .toByteArray(),
                0L
            )
        )

        Thread.sleep(1500)
        publishProgress(
            MsgWithMetadata(
                ZMQMsg.newBuilder()
                    .setUiCustom(UICustomMessage.newBuilder().setText("0055ff incoming !"))
                    .build()
                    .toByteArray(),
                0L
            )
        )

        Thread.sleep(1500)
        publishProgress(
            MsgWithMetadata(
                ZMQMsg.newBuilder()
                    .setUiCustom(UICustomMessage.newBuilder().setText("f44242 incoming !"))
                    .build()
                    .toByteArray(),
                0L
            )
        )

        Thread.sleep(1500)
        publishProgress(
            MsgWithMetadata(
                ZMQMsg.newBuilder()
                    .setUiCustom(UICustomMessage.newBuilder().setText("ffee00 incoming !"))
                    .build()
                    .toByteArray(),
                0L
            )
        )

        Thread.sleep(1500)
        publishProgress(
            MsgWithMetadata(
                ZMQMsg.newBuilder()
                    .setUiCustom(UICustomMessage.newBuilder().setText("0055ff incoming !"))
                    .build()
                    .toByteArray(),
                0L
            )
        )

        Thread.sleep(1500)
        // Unlike the earlier messages, which use setUiCustom, this last one uses setUiMessage with
        // Kind.CLEAR.
        publishProgress(
            MsgWithMetadata(
                ZMQMsg.newBuilder()
                    .setUiMessage(UIMessage.newBuilder().setKind(UIMessage.Kind.CLEAR).build())
                    .build().toByteArray(),
                0L
            )
        )
    }

    override fun onProgressUpdate(vararg progress: MsgWithMetadata?) {
        // Each publishProgress call passes exactly one message, so only index 0 is read, and the
        // !! throws if it is null.
        msgHandler.processMessage(progress[0]!!)
    }

    companion object {
        private const val TAG = "TestsTask"
    }
}
