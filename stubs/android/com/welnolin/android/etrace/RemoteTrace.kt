// Stand-in for the ID-scan SDK's remote trace (its native engine's upload of session traces, not
// served): traces are written to the Android log instead.
package com.welnolin.android.etrace

import android.util.Log

object RemoteTrace {

    private const val TAG = "RemoteTrace"

    fun trace(message: String) {
        Log.i(TAG, message)
    }
}
