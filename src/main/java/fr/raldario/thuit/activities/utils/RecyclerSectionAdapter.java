package fr.raldario.thuit.activities.utils;

import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

/**
 * A RecyclerView adapter whose rows (C) fall in sections, each drawn under a sticky header (H) by
 * a StickyRecyclerHeadersDecoration.
 *
 * @param <H> the header's view holder
 * @param <C> the row's view holder
 */
public abstract class RecyclerSectionAdapter<H extends RecyclerView.ViewHolder, C extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<C> implements StickyRecyclerHeadersAdapter<H> {
}
