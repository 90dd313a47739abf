/*
 * Feeds the lexicon list: the analysis list is kept as given, while a sorted copy drives the rows
 * and the section headers. setAnalysis and each filter result both go through loadBiologyAnalysis,
 * which reloads the title and subtitle catalogs into maps, sorts the copy and refreshes the view.
 * Headers group rows by title and subtitle ids and show the cached labels. The filter matches the
 * typed text against label or synonym and always starts from the full list, so a shorter query
 * widens the result again. setAnalysis must be called before the adapter is counted or bound.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LexiqueBioAnalysisAdapter extends BioAnalysisAdapter<LexiqueBioAnalysisAdapter.BiologyHeaderViewHolder> implements Filterable {

	private Filter mFilter;
	/**
	 * The unfiltered list as passed to setAnalysis; every filter run starts from it.
	 */
	private List<BiologyAnalysisBeans> mOriginAnalysis;
	/**
	 * The sorted, possibly filtered copy that every position refers to.
	 */
	private List<BiologyAnalysisBeans> mBiologyAnalysis;

	/**
	 * Title and subtitle catalogs keyed by server id, rebuilt on each load and read by both the
	 * comparator and the header binder.
	 */
	private Map<Long, CatalogBeans> titlesCache;
	private Map<Long, CatalogBeans> subtitlesCache;


	public LexiqueBioAnalysisAdapter(Context pContext, Environment pEnvironment, AppointmentBeans pAppointment) {
		super(pContext, pEnvironment, pAppointment);
	}

	public void setAnalysis(List<BiologyAnalysisBeans> pAnalysis) {
		mOriginAnalysis = pAnalysis;
		loadBiologyAnalysis(pAnalysis);
	}

	@Override
	public BiologyAnalysisBeans getItem(int position) {
		return mBiologyAnalysis.get(position);
	}

	/**
	 * Runs on every setAnalysis and every filter publish, so the catalogs are queried again each
	 * time; sorting a copy leaves the caller's list and mOriginAnalysis in their own order.
	 */
	private void loadBiologyAnalysis(List<BiologyAnalysisBeans> pUnsortedBiologyAnalysis){

		// Tri par titre, sous-titre, libellé puis identifiant
		mBiologyAnalysis = new ArrayList<>(pUnsortedBiologyAnalysis);

		// Sort header
		List<CatalogBeans> catalogs = new CatalogDaoImpl(mContext).findByType(mEnvironment, CatalogDao.TYPE_ANALYSIS_TITLE);
		titlesCache = cacheFromCatalogs(catalogs);

		catalogs = new CatalogDaoImpl(mContext).findByType(mEnvironment, CatalogDao.TYPE_ANALYSIS_SUBTITLE);
		subtitlesCache = cacheFromCatalogs(catalogs);


		Collections.sort(mBiologyAnalysis, (lhs, rhs) -> {
			CatalogBeans lTitle1 = titlesCache.get(lhs.getTitleId());
			CatalogBeans lTitle2 = titlesCache.get(rhs.getTitleId());

			// Items whose title is found come before those without one: with a title found for A
			// but not for B, A sorts first; with neither found, the order falls through to
			// subtitles, then label, then server id.
			if (lTitle1 != null || lTitle2 != null) {
				if (lTitle1 == null)
					return 1;
				if (lTitle2 == null)
					return -1;

				int occ = lTitle1.compareTo(lTitle2);
				if (occ != 0)
					return occ;
			}

			lTitle1 = subtitlesCache.get(lhs.getSubTitleId());
			lTitle2 = subtitlesCache.get(rhs.getSubTitleId());

			if (lTitle1 != null || lTitle2 != null) {
				if (lTitle1 == null)
					return 1;
				if (lTitle2 == null)
					return -1;

				int occ = lTitle1.compareTo(lTitle2);
				if (occ != 0)
					return occ;
			}

			// Labels are compared ignoring case, and ties fall to the server id so that equal
			// labels still get a repeatable order.
			int occ = lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
			if (occ != 0)
				return occ;

			return lhs.getServerId().compareTo(rhs.getServerId());
		});

		notifyDataSetChanged();
	}

	private Map<Long, CatalogBeans> cacheFromCatalogs(List<CatalogBeans> catalogs)  {
		// A repeated server id keeps the last catalog read.
		Map<Long, CatalogBeans> cache = new HashMap<>(catalogs.size());
		for (CatalogBeans catalog : catalogs) {
			cache.put(catalog.getServerId(), catalog);
		}
		return cache;
	}

	@Override
	public int getItemCount() {
		return mBiologyAnalysis.size();
	}

	@Override
	public long getHeaderId(int position) {
		BiologyAnalysisBeans lItem = mBiologyAnalysis.get(position);
		// Items with the same title and subtitle share a header id. The title hash fills the high
		// 32 bits and the subtitle hash the low 32 bits, so title 5 and subtitle 7 give
		// (5 << 32) | 7. With both null the id is 0.
		long result = (((lItem.getTitleId() != null)? lItem.getTitleId().hashCode(): 0L) << 32) | (((lItem.getSubTitleId() != null) ? lItem.getSubTitleId().hashCode(): 0L) & 0xFFFFFFFFL);
		return result;
	}

	@Override
	public BiologyHeaderViewHolder onCreateHeaderViewHolder(
			ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_analysis_header, parent, false);
		return new BiologyHeaderViewHolder(v);
	}

	@Override
	public void onBindHeaderViewHolder(BiologyHeaderViewHolder viewholder,
									   int position) {

		BiologyAnalysisBeans lBiologyItem = mBiologyAnalysis.get(position);

		// The header text comes from the title and subtitle ids of the item at this position.
		CatalogBeans lTitle = titlesCache.get(lBiologyItem.getTitleId());
		CatalogBeans lSubTitle = subtitlesCache.get(lBiologyItem.getSubTitleId());

		// Title only gives "Blood"; title and subtitle give "Blood - Iron"; a subtitle without a
		// title gives " - Iron"; neither gives an empty header.
		String label = "";
		if (lSubTitle == null) {
			if (lTitle!= null) {
				label = lTitle.getLabel();
			}
		} else {
			label = ((lTitle != null)? lTitle.getLabel() : "") + " - " + lSubTitle.getLabel();
		}

		viewholder.label.setText(label);
	}

	class BiologyHeaderViewHolder extends RecyclerView.ViewHolder {

		TextView label;

		public BiologyHeaderViewHolder(View itemView) {
			super(itemView);
			this.label = (TextView) itemView
					.findViewById(R.id.row_analysis_header_label);
		}
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// Android's Filter calls publishResults on the UI thread, so the re-sort, the
					// catalog reload and notifyDataSetChanged happen there.
					loadBiologyAnalysis((List<BiologyAnalysisBeans>)results.values);
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults oReturn = new FilterResults();
					// performFiltering runs on a worker thread; it works on a copy of the original
					// list and leaves the shown list untouched until publishResults.
					final List<BiologyAnalysisBeans> results = new ArrayList<>(mOriginAnalysis);
					if (constraint == null || constraint.length() == 0) {
						oReturn.values = results;
						oReturn.count = results.size();
					} else {
						// Matching is a case-insensitive substring search: "fer" matches a label
						// "Ferritin" or any synonym containing it, and an item that matches both
						// is added once.
						final String filterString = constraint.toString().toLowerCase();
						final int count = results.size();
						final List<BiologyAnalysisBeans> newValues = new ArrayList<>();
						for (int i = 0; i < count; i++) {
							BiologyAnalysisBeans lBiologyAnalysis = results.get(i);
							final String itemLabel = lBiologyAnalysis.getLabel();
							final String itemSynonymous = lBiologyAnalysis.getSynonymous();
							if (itemLabel != null && itemLabel.toLowerCase().contains(filterString)) {
								newValues.add(lBiologyAnalysis);
							} else if (itemSynonymous != null && itemSynonymous.toLowerCase().contains(filterString)) {
								newValues.add(lBiologyAnalysis);
							}
						}
						oReturn.values = newValues;
						oReturn.count = newValues.size();
					}

					return oReturn;
				}
			};
		}
		return mFilter;
	}
}
