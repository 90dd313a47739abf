// Stand-in for the ID-scan SDK's synchronous bridge (JNI) to its native document engine, which is not
// served, and for the licence server that the engine's activation asks: that server's stand-in
// refuses every licence, so the engine never analyses anything.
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

    /**
     * Sets the engine up for an analysis; an engine that no licence activated refuses.
     */
    @Suppress("UNUSED_PARAMETER")
    @Throws(NativeException::class)
    fun configure(configuration: ByteArray) {
        throw NativeException("The engine is not activated")
    }

    /**
     * Analyses pictures already taken; an engine that no licence activated refuses.
     */
    @Suppress("UNUSED_PARAMETER")
    @Throws(NativeException::class)
    fun scanImages(images: ByteArray): ByteArray {
        throw NativeException("The engine is not activated")
    }
}
