/*
 * Feeds a spinner of pharmacies in which position 0 is an extra entry placed before the list. That
 * entry shows a blank label, or an empty-list message when there are no pharmacies, and getItem
 * returns null for it. Every other position p maps to element p - 1 of mPharmacies, and
 * getPosition turns a server key back into such a position.
 */
package fr.raldario.thuit.activities.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class PharmacyAdapter extends BaseAdapter {

    private static final String TAG = "fr.raldario";

    private Context mContext;
    private List<EnterpriseBeans> mPharmacies;

    public PharmacyAdapter(Context pContext, Environment pEnvironment) {
        mContext = pContext;
        mPharmacies = new ArrayList<>();
    }

    public List<EnterpriseBeans> getPharmacies() {
        return mPharmacies;
    }

    public void setPharmacies(Collection<EnterpriseBeans> pCollectors) {
        // Copies the collection into a new LinkedList, so later changes to the caller's collection
        // don't show here. It does not notify the spinner.
        mPharmacies = new LinkedList<>(pCollectors);
    }

    @Override
    public boolean isEmpty() {
        return mPharmacies.isEmpty();
    }

    /**
     * The count is always the list size plus one: 1 for an empty list, 4 for three pharmacies.
     */
    @Override
    public int getCount() {
        if (mPharmacies.isEmpty()) {
            return 1;
        } else {
            return mPharmacies.size() + 1;
        }
    }

    @Override
    public Object getItem(int pPosition) {
        if (pPosition == 0) {
            return null;
        }
        return mPharmacies.get(pPosition - 1);
    }

    /**
     * Returns the index plus one of the first pharmacy whose server key equals pPK, or 0 (the
     * leading entry) when none matches. Every pharmacy needs a non-null server key.
     */
    public int getPosition(String pPK) {
        for (EnterpriseBeans pharmacie : mPharmacies) {
            if (pharmacie.getServerPK().equals(pPK)) {
                return mPharmacies.indexOf(pharmacie) + 1;
            }
        }

        return 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView spinnerLabel = (TextView) view;

        // Reuses the recycled label when the spinner passes one in.
        if (spinnerLabel == null) {
            spinnerLabel = (TextView) inflater.inflate(R.layout.row_spinner_label_left, viewgroup, false);
        }

        // With no pharmacies, the single position shows the empty message instead of a blank.
        if (mPharmacies.isEmpty()) {
            spinnerLabel.setText(R.string.appointment_label_transmission_pharmacy_empty);
        } else {
            if (i == 0) {
                spinnerLabel.setText(null);
            } else {
                spinnerLabel.setText(mPharmacies.get(i - 1).getName());
            }
        }

        return spinnerLabel;
    }
}
