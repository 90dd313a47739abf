package com.welnolin.idcheckio.sdk.component

import android.app.Activity
import android.app.Application
import android.content.Context
import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.android.sdkapi.SdkSyncApi
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.handler.MsgHandler
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.InitStatus
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import java.io.File

/**
 * The SDK's entry point: it starts the document engine and activates the SDK with a licence.
 * [IdcheckioView] starts a capture only once [initStatus] is [InitStatus.SUCCESS].
 */
object Idcheckio {

    private const val TAG = "Idcheckio"
    private const val VIDEO_DIR = "videos"

    /**
     * Told whether the licence was accepted; [errorMsg] tells why not.
     */
    fun interface ActivationCallback {
        fun onActivationResult(success: Boolean, errorMsg: ErrorMsg?)
    }

    var initStatus = InitStatus.NOT_INITIALIZED
        private set

    /**
     * The message bus between the SDK and the document engine.
     */
    val msgHandler = MsgHandler()

    private var extractData = false

    /**
     * Starts the document engine ahead of the first capture.
     * @param extractData whether the engine reads the documents' data as well as their pictures.
     */
    @JvmStatic
    fun preload(context: Context, extractData: Boolean) {
        this.extractData = extractData
        startOrRestartSdkApi(context, false)
    }

    /**
     * Starts the document engine, or restarts it when [restart] is set; an engine already running
     * is otherwise left as it is.
     */
    fun startOrRestartSdkApi(context: Context, restart: Boolean) {
        if (msgHandler.isStarted && !restart) {
            return
        }
        msgHandler.stop()
        msgHandler.start(context.applicationContext, extractData)
    }

    /**
     * Activates the SDK: the engine checks [licence] with the licence server, and [callback] is told
     * the answer. Only an accepted licence sets [initStatus] to [InitStatus.SUCCESS].
     */
    @JvmStatic
    fun activate(licence: String, callback: ActivationCallback, activity: Activity, restart: Boolean, extractData: Boolean) {
        this.extractData = extractData
        startOrRestartSdkApi(activity, restart)
        try {
            SdkSyncApi.activate(licence)
        } catch (e: NativeException) {
            LoggingService.writeLog(TAG, "Activation refused", EnumLogLevel.WARN, e)
            callback.onActivationResult(false, ErrorMsg(IdcheckioError.NOT_ACTIVATED, e, e.message))
            return
        }
        initStatus = InitStatus.SUCCESS
        callback.onActivationResult(true, null)
    }

    /**
     * Deletes the videos recorded during the captures.
     */
    fun clearVideoDir(context: Context) {
        File(context.cacheDir, VIDEO_DIR).deleteRecursively()
    }

    /**
     * Prepares the SDK's services for [application]: nothing is needed before SdkManager is built.
     */
    @Suppress("UNUSED_PARAMETER")
    fun initDagger(application: Application) {
    }
}
