package fr.raldario.thuit.activities.sample;

import android.content.Context;

import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.thuit.activities.adapter.TubeAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;

/**
 * Draws one kind of row of the tube list (TubeAdapter). The adapter builds the row's holder from
 * getViewHolderClass, through its public (View) constructor, then asks configCell to fill it.
 *
 * @param <VH> the row's holder
 */
public abstract class TubeView<VH extends TubeAdapter.TubeViewHolder> {

    private final Context mContext;
    private final Environment mEnvironment;

    public TubeView(Context pContext, Environment pEnvironment) {
        mContext = pContext;
        mEnvironment = pEnvironment;
    }

    public Context getContext() {
        return mContext;
    }

    public Environment getEnvironment() {
        return mEnvironment;
    }

    /**
     * Fills the row of a tube.
     *
     * @param pViewHolder the row
     * @param pTube the tube, null for the row of the sample number
     * @param pSampleRecord the record being sampled
     * @param pSelectedListener the adapter's listener, may be null
     */
    public abstract void configCell(VH pViewHolder, TubeBeans pTube, SampleRecord pSampleRecord, SelectedListener pSelectedListener);

    public abstract Class<VH> getViewHolderClass();
}
