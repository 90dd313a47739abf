// Stand-in for timehop's sticky headers (com.timehop:stickyheadersrecyclerview): the served 0.4.3 is
// built on the old support RecyclerView, so this one is written on androidx RecyclerView.
// Draws a header above the first row of each group of a vertical list, and keeps the current
// group's header pinned at the top until the next one pushes it away.
package com.timehop.stickyheadersrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    @SuppressWarnings("rawtypes")
    private final StickyRecyclerHeadersAdapter mAdapter;
    private final LongSparseArray<RecyclerView.ViewHolder> mHeaders = new LongSparseArray<>();
    /** Where each header was last drawn, by the adapter position of the row it belongs to. */
    private final SparseArray<Rect> mHeaderRects = new SparseArray<>();

    @SuppressWarnings("rawtypes")
    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter pAdapter) {
        this.mAdapter = pAdapter;
    }

    /** Forgets the header views made so far, so they are made and bound again. */
    public void invalidateHeaders() {
        mHeaders.clear();
        mHeaderRects.clear();
    }

    @Override
    public void getItemOffsets(Rect pOutRect, View pView, RecyclerView pParent, RecyclerView.State pState) {
        int position = pParent.getChildAdapterPosition(pView);
        pOutRect.set(0, 0, 0, 0);
        if (position != RecyclerView.NO_POSITION && startsGroup(position)) {
            pOutRect.top = getHeaderView(pParent, position).getHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas pCanvas, RecyclerView pParent, RecyclerView.State pState) {
        mHeaderRects.clear();
        int count = pParent.getChildCount();
        int left = pParent.getPaddingLeft();
        int top = pParent.getPaddingTop();
        for (int i = 0; i < count; i++) {
            View child = pParent.getChildAt(i);
            int position = pParent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !hasHeader(position)) {
                continue;
            }
            boolean first = mHeaderRects.size() == 0;
            if (!first && !startsGroup(position)) {
                continue;
            }
            View header = getHeaderView(pParent, position);
            int y = child.getTop() - header.getHeight();
            if (first) {
                // Pinned: never above the list's top, pushed up by the next group's header.
                y = Math.max(top, y);
                int next = nextGroupTop(pParent, i);
                if (next != Integer.MAX_VALUE) {
                    y = Math.min(y, next - header.getHeight());
                }
            }
            Rect rect = new Rect(left, y, left + header.getWidth(), y + header.getHeight());
            mHeaderRects.put(position, rect);
            pCanvas.save();
            pCanvas.translate(rect.left, rect.top);
            header.draw(pCanvas);
            pCanvas.restore();
        }
    }

    /** The adapter position of the row whose header is drawn at (x, y), or -1. */
    public int findHeaderPositionUnder(int pX, int pY) {
        for (int i = 0; i < mHeaderRects.size(); i++) {
            if (mHeaderRects.valueAt(i).contains(pX, pY)) {
                return mHeaderRects.keyAt(i);
            }
        }
        return -1;
    }

    /** The header view of the row at this position, bound and laid out to the list's width. */
    @SuppressWarnings("unchecked")
    public View getHeaderView(RecyclerView pParent, int pPosition) {
        long id = mAdapter.getHeaderId(pPosition);
        RecyclerView.ViewHolder holder = mHeaders.get(id);
        if (holder == null) {
            holder = mAdapter.onCreateHeaderViewHolder(pParent);
            mAdapter.onBindHeaderViewHolder(holder, pPosition);
            if (holder.itemView.getLayoutParams() == null) {
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            mHeaders.put(id, holder);
        }
        View header = holder.itemView;
        // Measured again whenever the list's width has changed (it is 0 before the first layout).
        if (header.isLayoutRequested() || header.getWidth() != pParent.getWidth() - pParent.getPaddingLeft() - pParent.getPaddingRight()) {
            int width = View.MeasureSpec.makeMeasureSpec(pParent.getWidth(), View.MeasureSpec.EXACTLY);
            int height = View.MeasureSpec.makeMeasureSpec(pParent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            header.measure(
                    ViewGroup.getChildMeasureSpec(width, pParent.getPaddingLeft() + pParent.getPaddingRight(), header.getLayoutParams().width),
                    ViewGroup.getChildMeasureSpec(height, pParent.getPaddingTop() + pParent.getPaddingBottom(), header.getLayoutParams().height));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
        return header;
    }

    private boolean hasHeader(int pPosition) {
        return mAdapter.getHeaderId(pPosition) >= 0;
    }

    private boolean startsGroup(int pPosition) {
        if (!hasHeader(pPosition)) {
            return false;
        }
        return pPosition == 0 || mAdapter.getHeaderId(pPosition - 1) != mAdapter.getHeaderId(pPosition);
    }

    /** The top of the next header drawn below child i, or MAX_VALUE. */
    private int nextGroupTop(RecyclerView pParent, int pIndex) {
        for (int j = pIndex + 1; j < pParent.getChildCount(); j++) {
            View child = pParent.getChildAt(j);
            int position = pParent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && startsGroup(position)) {
                return child.getTop() - getHeaderView(pParent, position).getHeight();
            }
        }
        return Integer.MAX_VALUE;
    }
}
