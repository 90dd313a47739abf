/*
 * Reports a recorded video file through a camera callback as a StopAudioVideoCaptureResponse. In
 * the background it checks that the path given to execute exists. It then builds a response
 * carrying the absolute path, MPEG-4 format, the in-view orientation flag and this task's
 * actionId, and passes it to sendCallbackMessage.
 */
package com.welnolin.idcheckio.sdk.task

import android.os.AsyncTask
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import java.io.File

class SendVideoTask(private val cameraCallback: ICameraCallback, val actionId: Int) : AsyncTask<String, Void, String>() {

    override fun doInBackground(vararg params: String?): String? {
        LoggingService.writeLog(this::class.java.simpleName, "doInBackground: start", EnumLogLevel.DEBUG)

        // Only the first path is used; with no path or a null one nothing is sent.
        if (params.isNotEmpty() && params[0] != null) {
            val video = File(params[0])
            if (video.exists()) {
                LoggingService.writeLog(this::class.java.simpleName, "Video Size= " + video.length() + " bytes", EnumLogLevel.DEBUG)

                val response = ZmqProtobuf.StopAudioVideoCaptureResponse.newBuilder()
                        .setVideo(ZmqProtobuf.CapturedAudioVideo.newBuilder().setPath(video.absolutePath).setFormat(ZmqProtobuf.eVideoFormat.VideoFormat.MPEG_4)
                                .setVideoInViewOrientation(true)
                                .build())
                        .setVideoActionId(actionId)
                        .build()
                // The callback runs on this background thread, not the main thread.
                cameraCallback.sendCallbackMessage(response)
            } else {
                LoggingService.writeLog(this::class.java.simpleName, "doInBackground: file does not exists! '" + params[0] + "'", EnumLogLevel.ERROR)
            }
        }
        // This return value is the fileName that onPostExecute receives.
        return null
    }

    override fun onPostExecute(fileName: String?) {
        LoggingService.writeLog(this::class.java.simpleName, "onPostExecute: file sent '" + fileName + "'", EnumLogLevel.DEBUG)
        // Deletes the file named by the task result when it still exists, after doInBackground has
        // finished.
        if (fileName != null) {
            val videofile = File(fileName)
            if (videofile.exists()) {
                videofile.delete()
            } else {
                LoggingService.writeLog(this::class.java.simpleName, "onPostExecute: file does not exists! '" + fileName + "'", EnumLogLevel.ERROR)
            }
        } else {
            LoggingService.writeLog(this::class.java.simpleName, "onPostExecute: fileName is NULL!", EnumLogLevel.WARN)
        }
    }
}
