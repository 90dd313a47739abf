package com.welnolin.idcheckio.sdk.utils

import android.os.SystemClock

/**
 * The clocks of the capture.
 */
object Timer {

    /**
     * Milliseconds since boot.
     */
    fun getTime(): Long = SystemClock.elapsedRealtime()

    /**
     * Nanoseconds since boot, the clock of the camera's frame timestamps.
     */
    fun getCameraNanoTime(): Long = SystemClock.elapsedRealtimeNanos()
}
