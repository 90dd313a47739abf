package com.welnolin.idcheckio.sdk.bean

/**
 * The largest file size of a captured picture.
 */
enum class FileSize(private val sizeInMB: Float) {
    ;

    fun getFloatSize(): Float = sizeInMB
}
