package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The root layout of a screen that resizes for the system keyboard: a drop in height of more
 * than a quarter of the screen means the keyboard was shown, the same rise that it was hidden.
 */
public class KeyboardListenerRelativeLayout extends RelativeLayout {

    /**
     * Shows and hides of the system keyboard.
     */
    public interface SoftKeyboardVisibilityChangeListener {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }

    private SoftKeyboardVisibilityChangeListener mListener;

    public KeyboardListenerRelativeLayout(Context pContext) {
        super(pContext);
    }

    public KeyboardListenerRelativeLayout(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public KeyboardListenerRelativeLayout(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener pListener) {
        mListener = pListener;
    }

    @Override
    protected void onSizeChanged(int pWidth, int pHeight, int pOldWidth, int pOldHeight) {
        super.onSizeChanged(pWidth, pHeight, pOldWidth, pOldHeight);
        // A change of width is a rotation, not the keyboard.
        if (mListener == null || pOldHeight == 0 || pWidth != pOldWidth) {
            return;
        }
        int threshold = getResources().getDisplayMetrics().heightPixels / 4;
        if (pOldHeight - pHeight > threshold) {
            mListener.onSoftKeyboardShow();
        } else if (pHeight - pOldHeight > threshold) {
            mListener.onSoftKeyboardHide();
        }
    }
}
