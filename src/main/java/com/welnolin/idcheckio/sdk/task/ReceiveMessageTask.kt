/*
 * Listens on a named SdkPipe in the background and forwards each non-empty message to a MsgHandler
 * on the main thread. doInBackground finds the pipe by this task's name in the handler's
 * sdkPipeMap. It then loops while the handler is started, the task is not cancelled and no
 * NativeException occurs. Each message is published through publishProgress, and onProgressUpdate
 * passes it to processMessage.
 */
package com.welnolin.idcheckio.sdk.task

import android.os.AsyncTask
import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.android.sdkapi.SdkPipe
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.handler.MsgHandler
import com.welnolin.idcheckio.sdk.service.log.LoggingService

class ReceiveMessageTask(name: String?) : AsyncTask<MsgHandler, IMsgHandler.MsgWithMetadata, Void>() {

    var sdkPipe: SdkPipe? = null
    lateinit var msgHandler: MsgHandler
    /**
     * Falls back to the literal text "javaClass" when null; this name both keys the pipe lookup
     * and labels the logs.
     */
    val name: String = name ?: "javaClass"

    override fun doInBackground(vararg msgHandler: MsgHandler): Void? {
        val nameBeforeExecution = Thread.currentThread().name
        // Only the first handler passed to execute is used; msgHandler is lateinit, so
        // onProgressUpdate depends on this assignment having run first.
        this.msgHandler = msgHandler[0]
        this.sdkPipe = this.msgHandler.sdkPipeMap[name]

        if (sdkPipe != null) {
            // The thread is renamed only while listening and restored at the end, because
            // AsyncTask threads are pooled and reused.
            Thread.currentThread().name = "$name ReceiveMessageTask"

            LoggingService.writeLog(name,"listen to message.", EnumLogLevel.DEBUG, null)
            while (this.msgHandler.isStarted) {
                try {
                    if (!isCancelled) {
                        val message = sdkPipe!!.receive()
                        val data = message.data
                        val sendDate = message.sendDate

                        if (data == null || data.isEmpty()) {
                            LoggingService.writeLog(name,"Received empty msg", EnumLogLevel.DEBUG, null)
                        } else {
                            LoggingService.writeLog(name,"Received msg with size ${data.size}", EnumLogLevel.DEBUG, null)
                            // publishProgress delivers to onProgressUpdate on the main thread, so
                            // processMessage runs there and not on this listening thread.
                            publishProgress(IMsgHandler.MsgWithMetadata(data, sendDate))
                        }
                        message.close()
                    } else {
                        break
                    }

                } catch (e: NativeException) {
                    // A receive failure ends listening for good; nothing retries the loop.
                    LoggingService.writeLog(name,"Failed to receive message", EnumLogLevel.ERROR, e)
                    break
                }
            }

            LoggingService.writeLog(name,"Stop to receive message.", EnumLogLevel.DEBUG, null)
        } else {
            LoggingService.writeLog(name,"The pipe $name is null", EnumLogLevel.WARN, null)
        }

        Thread.currentThread().name = nameBeforeExecution
        return null
    }

    override fun onCancelled() {
        super.onCancelled()

        val now = System.currentTimeMillis()
        LoggingService.writeLog("Module", "Stopping $name in : ${System.currentTimeMillis() - now} ms", EnumLogLevel.DEBUG, null)
    }

    override fun onProgressUpdate(vararg dataArray: IMsgHandler.MsgWithMetadata?) {
        val data: IMsgHandler.MsgWithMetadata? = dataArray[0]

        if (data?.data != null && data.data.isNotEmpty()) {
            msgHandler.processMessage(data)
        } else {
            LoggingService.writeLog("Module", "$name empty msg", EnumLogLevel.VERBOSE, null)
        }
    }
}
