package com.welnolin.idcheckio.sdk.utils

import android.util.Size

/**
 * Sizes as the SDK keeps them.
 */
object SizeUtils {

    /**
     * The sizes, largest area first; none when the camera reports none.
     */
    fun convertToAXTSize(sizes: Array<Size>?): List<Size> =
        sizes?.sortedByDescending { it.width.toLong() * it.height } ?: emptyList()
}
