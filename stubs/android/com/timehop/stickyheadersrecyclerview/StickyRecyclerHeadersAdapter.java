// Stand-in for timehop's sticky headers (com.timehop:stickyheadersrecyclerview): the served 0.4.3 is
// built on the old support RecyclerView, so this one is written on androidx RecyclerView.
package com.timehop.stickyheadersrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/** An adapter whose rows fall in groups sharing one header; a negative id means no header. */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {
    long getHeaderId(int pPosition);

    VH onCreateHeaderViewHolder(ViewGroup pParent);

    void onBindHeaderViewHolder(VH pHolder, int pPosition);

    int getItemCount();
}
