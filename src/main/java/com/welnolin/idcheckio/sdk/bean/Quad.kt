package com.welnolin.idcheckio.sdk.bean

import android.graphics.PointF

/**
 * The four corners of a document in a picture, as the user adjusted them.
 */
class Quad(
    var leftTop: PointF? = null,
    var rightTop: PointF? = null,
    var rightBottom: PointF? = null,
    var leftBottom: PointF? = null
)
