// Stand-in for the ID-scan SDK's message bus to its native document engine (not served): it only
// keeps whether the engine is started.
package com.welnolin.idcheckio.sdk.handler

import android.content.Context

class MsgHandler {

    var isStarted = false
        private set

    @Suppress("UNUSED_PARAMETER")
    fun start(context: Context, extractData: Boolean) {
        isStarted = true
    }

    fun stop() {
        isStarted = false
    }
}
