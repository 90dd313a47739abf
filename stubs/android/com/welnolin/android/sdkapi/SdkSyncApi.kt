// Stand-in for the ID-scan SDK's synchronous bridge (JNI) to its native document engine, which is not
// served, and for the licence server that the engine's activation asks: that server's stand-in
// refuses every licence.
package com.welnolin.android.sdkapi

import com.welnolin.android.etrace.utils.exceptions.NativeException

object SdkSyncApi {

    /**
     * Asks the licence server to accept [licence]; it never does.
     */
    @Throws(NativeException::class)
    fun activate(licence: String) {
        throw NativeException("The licence server refused the licence")
    }
}
