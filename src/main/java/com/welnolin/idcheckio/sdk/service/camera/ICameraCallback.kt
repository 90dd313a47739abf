package com.welnolin.idcheckio.sdk.service.camera

import android.media.Image
import com.welnolin.protobuf.zmqpb.ZmqMessage

/**
 * Takes what the camera produces to the engine: its answers and pictures, and the preview frames.
 */
interface ICameraCallback {
    fun sendCallbackMessage(message: ZmqMessage)
    fun sendNativePreview(image: Image)
}
