// Stand-in for TouchImageView (com.ortiz.touchview), which is not served: an ImageView that shows
// its image whole (fit centre); pinch zoom is left out.
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {

    public TouchImageView(Context pContext) {
        this(pContext, null);
    }

    public TouchImageView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
