package com.welnolin.idcheckio.sdk.interfaces.result

import java.io.Serializable

/**
 * One captured side of a document: [cropped] is the path of its picture cropped to the document.
 */
data class ImageResult(val cropped: String) : Serializable
