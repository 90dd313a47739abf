package fr.raldario.thuit.activities.utils;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

/**
 * Reports taps on the headers that a StickyRecyclerHeadersDecoration draws. A touch that starts on
 * a header is kept from the row below it.
 */
public class StickyRecyclerHeadersTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * A tap on a header.
     */
    public interface OnHeaderClickListener {
        /**
         * @param pHeader the header's view
         * @param pPosition adapter position of the row the header belongs to
         * @param pHeaderId the header's id
         */
        void onHeaderClick(View pHeader, int pPosition, long pHeaderId);
    }

    private final RecyclerView mRecyclerView;
    private final StickyRecyclerHeadersDecoration mDecoration;
    private OnHeaderClickListener mOnHeaderClickListener;
    private int mDownPosition = -1;

    public StickyRecyclerHeadersTouchListener(RecyclerView pRecyclerView, StickyRecyclerHeadersDecoration pDecoration) {
        mRecyclerView = pRecyclerView;
        mDecoration = pDecoration;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener pListener) {
        mOnHeaderClickListener = pListener;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView pView, @NonNull MotionEvent pEvent) {
        if (mOnHeaderClickListener == null || pEvent.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        mDownPosition = mDecoration.findHeaderPositionUnder((int) pEvent.getX(), (int) pEvent.getY());
        return mDownPosition != -1;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView pView, @NonNull MotionEvent pEvent) {
        if (pEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mDownPosition = -1;
        } else if (pEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            int position = mDecoration.findHeaderPositionUnder((int) pEvent.getX(), (int) pEvent.getY());
            if (position != -1 && position == mDownPosition && mOnHeaderClickListener != null) {
                View header = mDecoration.getHeaderView(mRecyclerView, position);
                long headerId = ((StickyRecyclerHeadersAdapter<?>) mRecyclerView.getAdapter()).getHeaderId(position);
                mOnHeaderClickListener.onHeaderClick(header, position, headerId);
                mRecyclerView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            }
            mDownPosition = -1;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean pDisallowIntercept) {
        // nothing: headers take only the touches that start on them
    }
}
