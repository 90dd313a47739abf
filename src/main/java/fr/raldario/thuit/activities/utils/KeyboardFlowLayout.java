/*
 * Places visible children in rows, left to right, and starts a new row when the next child would
 * pass the content width, unless it is first in its row. onMeasure and onLayout apply the same
 * wrap rule, so the drawn rows match the measured height. Margins count in each child's width and
 * in the row height, and gone children take no space. Layout params are kept to MarginLayoutParams
 * so the casts hold.
 */
package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the keys of the custom keyboard from left to right, going on to a new line when a key
 * does not fit in what is left of the width.
 */
public class KeyboardFlowLayout extends ViewGroup {

    public KeyboardFlowLayout(Context pContext) {
        super(pContext);
    }

    public KeyboardFlowLayout(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public KeyboardFlowLayout(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        // Width left after padding; with an UNSPECIFIED width nothing wraps and all children sit
        // on one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(pWidthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int lineHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the whole spec less padding and its margins, not
            // against the space left in the row.
            measureChildWithMargins(child, pWidthMeasureSpec, 0, pHeightMeasureSpec, 0);
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            // The x > 0 test keeps a child wider than the row on a row of its own instead of
            // leaving an empty row. Example: width 100 with children 60 and 50 wide gives 60 + 50
            // = 110 > 100, so the 50 starts row two.
            if (x > 0 && x + childWidth > maxWidth) {
                height += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            x += childWidth;
            widest = Math.max(widest, x);
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // The loop adds a row's height only when it wraps, so the last row is added here.
        height += lineHeight;

        // resolveSize gives the spec's size for EXACTLY and the smaller of the two for AT_MOST.
        setMeasuredDimension(
                resolveSize(widest + getPaddingLeft() + getPaddingRight(), pWidthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), pHeightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
        int maxRight = pRight - pLeft - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            // Same rule as in onMeasure, with x counted from the left padding; if the two differ,
            // rows stop matching the measured height.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            // Margins offset the child inside its slot.
            int left = x + params.leftMargin;
            int top = y + params.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += childWidth;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet pAttrs) {
        return new MarginLayoutParams(getContext(), pAttrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams pParams) {
        return new MarginLayoutParams(pParams);
    }

    /**
     * Returning false makes ViewGroup convert other params through
     * generateLayoutParams(LayoutParams), so the MarginLayoutParams casts hold.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams pParams) {
        return pParams instanceof MarginLayoutParams;
    }
}
