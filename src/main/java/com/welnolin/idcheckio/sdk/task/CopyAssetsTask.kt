/*
 * Runs copyAssets for three asset directories on a background thread, then hands the same Activity
 * back to a callback on the main thread. AsyncTask calls onPreExecute, then doInBackground off the
 * UI thread, then onPostExecute with its result, so onCopyDone fires once copying has ended, even
 * when an IOException stopped it.
 */
package com.welnolin.idcheckio.sdk.task

import android.app.Activity
import android.os.AsyncTask
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.ResourcesUtilsKt
import java.io.IOException

/**
 * Background task for copying assets.
 */
 class CopyAssetsTask(private val iCopyAssetsCallback: ICopyAssetsCallback) : AsyncTask<Activity, Activity, Activity>() {

    companion object {
        private val TAG = "CopyAssetsTask"
    }

    override fun onPreExecute() {
        super.onPreExecute()
        LoggingService.writeLog(TAG, "Starting copy tasks.", EnumLogLevel.DEBUG, null)
    }

    override fun doInBackground(vararg activities: Activity): Activity {
        try {
            // The directories are copied in this order, and an IOException in one skips the ones
            // after it.
            ResourcesUtilsKt.copyAssets(ResourcesUtilsKt.LIVENESSQA_DIR, activities[0])
            ResourcesUtilsKt.copyAssets(ResourcesUtilsKt.REIKI_DIR, activities[0])
            ResourcesUtilsKt.copyAssets(ResourcesUtilsKt.IDOCDB_DIR, activities[0])
        } catch (e: IOException) {
            LoggingService.writeLog(TAG, "Error during assets copy.", EnumLogLevel.ERROR, e)
        }
        return activities[0]
    }

    override fun onPostExecute(activity: Activity) {
        super.onPostExecute(activity)
        LoggingService.writeLog(TAG, "Assets copy is done.", EnumLogLevel.INFO, null)
        iCopyAssetsCallback.onCopyDone(activity)
    }

}
