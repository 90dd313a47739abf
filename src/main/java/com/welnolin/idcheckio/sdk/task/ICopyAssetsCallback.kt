package com.welnolin.idcheckio.sdk.task

import android.app.Activity

/**
 * Told when [CopyAssetsTask] is done.
 */
interface ICopyAssetsCallback {
    fun onCopyDone(activity: Activity)
}
