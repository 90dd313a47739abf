package com.welnolin.idcheckio.sdk.service.video

import java.io.File

/**
 * The video file of one recording, at [outputPath]: made ready when the recording starts, and
 * handed on when it stops.
 */
class MediaMuxerCaptureWrapper(val outputPath: String) {

    fun start() {
        File(outputPath).parentFile?.mkdirs()
    }

    /**
     * @return the recorded file's path.
     */
    fun stop(): String = outputPath
}
