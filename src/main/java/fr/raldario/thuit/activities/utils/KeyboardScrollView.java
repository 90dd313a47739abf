package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView around the custom keyboard that grows with its keys up to a maximum height, then
 * scrolls.
 */
public class KeyboardScrollView extends ScrollView {

    private int mMaxHeight = -1;

    public KeyboardScrollView(Context pContext) {
        super(pContext);
    }

    public KeyboardScrollView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public KeyboardScrollView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
    }

    /**
     * @param pMaxHeight the maximum height in pixels; negative for none
     */
    public void setMaxHeight(int pMaxHeight) {
        mMaxHeight = pMaxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        if (mMaxHeight >= 0) {
            int size = MeasureSpec.getSize(pHeightMeasureSpec);
            int limit = MeasureSpec.getMode(pHeightMeasureSpec) == MeasureSpec.UNSPECIFIED ? mMaxHeight : Math.min(size, mMaxHeight);
            pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        }
        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
    }
}
