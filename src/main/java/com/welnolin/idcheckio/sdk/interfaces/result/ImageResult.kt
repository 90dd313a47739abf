package com.welnolin.idcheckio.sdk.interfaces.result

import java.io.Serializable

/**
 * One captured side of a document: [cropped] is the path of its picture cropped to the document,
 * [source] the whole picture's, [face] the face's; [imageStatus] tells how the picture was judged.
 */
data class ImageResult(
    val cropped: String,
    val source: String? = null,
    val face: String? = null,
    val imageStatus: String? = null
) : Serializable
