/*
 * Supplies rows for a spinner of collectors, with one extra row at position 0 ahead of the stored
 * list. Positions therefore shift by one between the spinner and the list, and getItem, getView
 * and getPosition each subtract or add that one. setCollectors copies the given collection into a
 * new list. When the list is empty, the single row shows a placeholder text instead of a name.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * An adapter for a spinner which hold collectors which have deposit analyses
 */
public class CollectorAdapter extends BaseAdapter {

	private static final String TAG = "fr.raldario";
	private Context mContext;
	private List<EnterpriseBeans> mCollectors;
	/**
	 * When true, getView centers each row's text; the flag is read at each bind.
	 */
	private boolean mCenterText;

	public CollectorAdapter(Context pContext, Environment pEnvironment) {
		mContext = pContext;
		mCollectors = new ArrayList<EnterpriseBeans>();
	}

	public void setCenterText(boolean pCenterText) {
		this.mCenterText = pCenterText;
	}

	public List<EnterpriseBeans> getCollectors() {
		return mCollectors;
	}

	public void setCollectors(Collection<EnterpriseBeans> pCollectors) {
		this.mCollectors = new LinkedList<EnterpriseBeans>(pCollectors);
	}

	@Override
	public boolean isEmpty() {
		return mCollectors.isEmpty();
	}

	@Override
	public int getCount() {
		// Both branches give size + 1. An empty list still yields the one row that getView fills
		// with the placeholder text.
		return mCollectors.isEmpty() ? 1 : mCollectors.size() + 1;
	}

	@Override
	public Object getItem(int pPosition) {
		// Position 0 is the blank leading row, so it maps to no collector.
		if (pPosition == 0) {
			return null;
		}
		else {
			return mCollectors.get(pPosition - 1);
		}
	}

	public int getPosition(String pPK) {
		for(int i = 0; i < mCollectors.size(); i++) {
			if (mCollectors.get(i).getServerPK().equals(pPK)) {
				return i+1; //we add 1 because of the first empty entry
			}
		}
		// An unknown key selects the blank row. Example: with keys "7" and "9", getPosition("9")
		// returns 2 and getPosition("5") returns 0.
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public android.view.View getView(int pPosition, android.view.View pConvertView, android.view.ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView view = (TextView)pConvertView;
		if(view == null) {
			view = (TextView)inflater.inflate(R.layout.row_spinner_label_left, parent, false);
		}

		// The empty check comes before the position check, so the only row shows the placeholder
		// rather than blank text.
		if (mCollectors.isEmpty()) {
			view.setText(R.string.appointment_label_transmission_deposit_empty);
		}
		else if(pPosition == 0) {
			view.setText(null);
		}
		else {
			view.setText(mCollectors.get(pPosition - 1).getName());
		}
		if(this.mCenterText) {
			view.setGravity(Gravity.CENTER);
		}
		return view;
	}
}
