/*
 * Reads a content URI fully into memory, throwing FileNotFoundException when the resolver returns
 * no stream. Also flattens a camera Image into a single byte array.
 */
package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import android.net.Uri
import java.io.FileNotFoundException

/**
 * Bytes of pictures.
 */
object ImageUtils {

    @Throws(FileNotFoundException::class)
    fun getByteArrayFromUri(context: Context, uri: Uri): ByteArray =
        (context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())).use { IOUtils.toByteArray(it) }

    /**
     * A JPEG picture's bytes as they are; a YUV_420_888 frame's as NV21 (its Y plane, then its V
     * and U samples interleaved).
     */
    @Suppress("FunctionName")
    fun ImageToBytes(image: Image): ByteArray {
        if (image.format == ImageFormat.JPEG) {
            val buffer = image.planes[0].buffer
            return ByteArray(buffer.remaining()).also { buffer.get(it) }
        }
        val width = image.width
        val height = image.height
        // NV21 holds a full-size Y plane plus V and U at a quarter size each. For example, 640x480
        // gives 307200 + 2 × 76800 = 460800 bytes.
        val nv21 = ByteArray(width * height * 3 / 2)
        val y = image.planes[0]
        var pos = 0
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Indexes through rowStride and pixelStride because a plane's rows may be padded
                // and its samples spaced apart. The absolute get leaves the buffer's position
                // unchanged.
                nv21[pos++] = y.buffer.get(row * y.rowStride + col * y.pixelStride)
            }
        }
        val u = image.planes[1]
        val v = image.planes[2]
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                // Within each pair V comes before U, as NV21 requires. Chroma is halved in both
                // directions, so one pair covers a 2x2 block of pixels.
                nv21[pos++] = v.buffer.get(row * v.rowStride + col * v.pixelStride)
                nv21[pos++] = u.buffer.get(row * u.rowStride + col * u.pixelStride)
            }
        }
        return nv21
    }
}
