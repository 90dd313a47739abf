/*
 * Builds the device description sent to the engine. It contains the model (manufacturer and model
 * joined by a space), the Android release (empty when null) and the screen size in pixels from the
 * current display metrics. The builder is returned unbuilt.
 */
package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import android.os.Build
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * What the engine is told of the device.
 */
object DeviceUtils {

    fun getModelName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getDeviceParameters(context: Context): ZmqProtobuf.DeviceParameters.Builder {
        val metrics = context.resources.displayMetrics
        return ZmqProtobuf.DeviceParameters.newBuilder()
            .setModel(getModelName())
            .setOsVersion(Build.VERSION.RELEASE ?: "")
            .setScreenWidth(metrics.widthPixels)
            .setScreenHeight(metrics.heightPixels)
    }
}
