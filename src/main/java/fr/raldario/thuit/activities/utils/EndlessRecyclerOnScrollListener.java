package fr.raldario.thuit.activities.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled to within a threshold of its last row. The
 * first page is the one already shown, so the first call asks for page 2. When the list gets
 * shorter (a new search), counting starts again from page 1.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager mLayoutManager;
    private final int mVisibleThreshold;
    private int mCurrentPage = 1;
    private int mPreviousTotal;
    private boolean mLoading;

    /**
     * @param pLayoutManager the list's layout manager
     * @param pVisibleThreshold how many rows may remain below the last visible one before the next page is asked for
     */
    public EndlessRecyclerOnScrollListener(LinearLayoutManager pLayoutManager, int pVisibleThreshold) {
        mLayoutManager = pLayoutManager;
        mVisibleThreshold = pVisibleThreshold;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView pRecyclerView, int pDx, int pDy) {
        int total = mLayoutManager.getItemCount();
        if (total < mPreviousTotal) {
            mCurrentPage = 1;
            mPreviousTotal = total;
            mLoading = false;
        } else if (mLoading && total > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = total;
        }
        if (!mLoading && total > 0 && mLayoutManager.findLastVisibleItemPosition() + mVisibleThreshold >= total) {
            mPreviousTotal = total;
            mCurrentPage++;
            mLoading = true;
            onLoadMore(mCurrentPage);
        }
    }

    /**
     * @param pPage the page to load, from 2 on
     */
    public abstract void onLoadMore(int pPage);
}
