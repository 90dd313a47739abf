/*
 * Feeds a spinner of medications shown by their label. When optional, getCount adds one,
 * getItem(0) is null, row 0 is blank, and every other position maps to list index minus one. The
 * list starts empty and is replaced whole through setMedications. getPosition maps a server key or
 * id back to a spinner position.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.raldario.slc_med_core.beans.MedicationBeans;
import fr.raldario.thuit.R;

import java.util.ArrayList;
import java.util.List;

public class MedicationAdapter extends BaseAdapter {

    private Context mContext;
    private List<MedicationBeans> mMedications;
    private boolean mOptional;

    public MedicationAdapter(final Context pContext) {
        mContext = pContext;
        // Starting empty lets getCount and getView work before any setMedications call, giving no
        // rows or only the blank row.
        mMedications = new ArrayList<>();
    }

    public void setMedications(final List<MedicationBeans> pMedications) {
        // Keeps the caller's list reference, then notifies so the spinner redraws with the new
        // count.
        mMedications = pMedications;
        notifyDataSetChanged();
    }

    /**
     * Nothing is notified here, so the change only shows through later calls to getCount, getItem
     * or getView.
     */
    public void setOptional(final boolean pOptional) {
        mOptional = pOptional;
    }

    @Override
    public int getCount() {
        if (mOptional) {
            return mMedications.size() + 1;
        } else {
            return mMedications.size();
        }
    }

    @Override
    public Object getItem(final int position) {
        if (mOptional) {
            if (position == 0) {
                return null;
            } else {
                return mMedications.get(position - 1);
            }
        } else {
            return mMedications.get(position);
        }
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    public int getPosition(final String pPK) {
        // A null key selects position 0, which is the blank entry when optional and the first
        // medication otherwise.
        if (pPK == null) {
            // On renvoi 0 pour sélectionner le 1er élément du tableau.
            // S'il s'agit d'un élément null (getItem(0)) la selection sera l'objet ou null
            return 0;
        }
        for (final MedicationBeans medication : mMedications) {
            // The first medication whose server PK matches wins. In optional mode a match at list
            // index 0 returns position 1.
            if (medication.getServerPK().equals(pPK)) {
                if (mOptional) {
                    // On ajoute 1 car le premier index est un null
                    return mMedications.indexOf(medication) + 1;
                }
                return mMedications.indexOf(medication);
            }
        }
        // Unknown keys also fall back to position 0.
        return 0;
    }

    public int getPosition(final Long pId) {
        if (pId == null) {
            // On renvoi 0 pour sélectionner le 1er élément du tableau.
            // S'il s'agit d'un élément null (getItem(0)) la selection sera l'objet ou null
            return 0;
        }
        for (final MedicationBeans medication : mMedications) {
            // The Long server id is matched with equals, so equal values held in distinct Long
            // objects still match.
            if (medication.getServerId().equals(pId)) {
                if (mOptional) {
                    // On ajoute 1 car le premier index est un null
                    return mMedications.indexOf(medication) + 1;
                }
                return mMedications.indexOf(medication);
            }
        }
        return 0;
    }

    @Override
    public View getView(final int pPosition,
            final View pConvertView,
            final ViewGroup pParent) {
        final LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a missing row is inflated; a recycled one is reused.
        TextView item = (TextView) pConvertView;
        if (item == null) {
            item = (TextView) inflater.inflate(
                    R.layout.row_spinner_label_left,
                    pParent, false);
        }
        if (mOptional) {
            if (pPosition == 0) {
                item.setText("");
            } else {
                // In optional mode, position 3 shows the label of list index 2.
                item.setText(mMedications.get(pPosition - 1).getLabel());
            }
        } else {
            item.setText(mMedications.get(pPosition).getLabel());
        }
        return item;
    }
}
