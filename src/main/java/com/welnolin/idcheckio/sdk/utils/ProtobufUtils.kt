package com.welnolin.idcheckio.sdk.utils

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.interfaces.result.ImageResult
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * Results of the engine as the SDK hands them on.
 */
object ProtobufUtils {

    /**
     * The pictures of an analysis, one a side.
     */
    @Suppress("UNUSED_PARAMETER")
    fun parseSyncApiResults(results: ZmqProtobuf.SyncAPIResults, captureParams: CaptureParams): IdcheckioResult =
        IdcheckioResult(images = results.croppedList.map { ImageResult(it) }.toMutableList())
}
