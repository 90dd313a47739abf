/*
 * Feeds a right-aligned spinner of establishments. The count, getItem and getPosition all use
 * mSamplerEstablishments, while getView takes the label of row i from mEstablishmentSamples at the
 * same index. Both setters must therefore be called with lists in matching order and of matching
 * length before the spinner draws.
 */
package fr.raldario.thuit.activities.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;

import java.util.ArrayList;
import java.util.List;

public class SamplerEstablishmentAdapter extends BaseAdapter {

    private static final String TAG = "fr.raldario";

    private Context mContext;
    /**
     * Replaced by reference without notifying the spinner.
     */
    private List<SamplerEstablishmentBeans> mSamplerEstablishments;
    /**
     * Null until setEstablishmentSamples is called, and getView reads it on every draw.
     */
    private List<EstablishmentSampleBeans> mEstablishmentSamples;

    public SamplerEstablishmentAdapter(Context pContext, Environment pEnvironment) {
        mContext = pContext;
        mSamplerEstablishments = new ArrayList<>();
    }

    public void setSamplerEstablishments(List<SamplerEstablishmentBeans> pSamplerEstablishments) {
        mSamplerEstablishments = pSamplerEstablishments;
    }

    public void setEstablishmentSamples(List<EstablishmentSampleBeans> pEstablishmentSamples) {
        mEstablishmentSamples = pEstablishmentSamples;
    }

    @Override
    public int getCount() {
        return mSamplerEstablishments.size();
    }

    @Override
    public Object getItem(int pPosition) {
        return mSamplerEstablishments.get(pPosition);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Compares pPK with the decimal text of each establishment-sample id, so "42" matches an id of
     * 42, and returns the first match's index. It returns 0 when nothing matches, which is also
     * the first entry's index, so a miss looks like a match at 0. pPK must be non-null.
     */
    public int getPosition(String pPK) {
        for (SamplerEstablishmentBeans pharmacie : mSamplerEstablishments) {
            if (pPK.equals(Long.toString(pharmacie.getEstablishmentSampleId()))) {
                return mSamplerEstablishments.indexOf(pharmacie);
            }
        }

        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup spinnerLabel = (ViewGroup) view;

        // Inflates a new row only when the spinner supplies no recycled one.
        if (spinnerLabel == null) {
            spinnerLabel = (ViewGroup) inflater.inflate(R.layout.spinner_right_align, viewgroup, false);
        }

        TextView spinnerText = spinnerLabel.findViewById(R.id.spinner_label);

        spinnerText.setText(mEstablishmentSamples.get(i).getName());

        return spinnerLabel;
    }

}
