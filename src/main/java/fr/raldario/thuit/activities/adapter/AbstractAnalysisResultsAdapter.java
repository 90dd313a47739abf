/*
 * Holds the list of analysis result headers shared by the sectioned result adapters. Subclasses
 * read it for counting, binding and header ids, and each subclass supplies its own selection
 * listener.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;

import java.util.List;

public abstract class AbstractAnalysisResultsAdapter<H extends RecyclerView.ViewHolder, C extends RecyclerView.ViewHolder> extends RecyclerSectionAdapter<H, C> {

    private static final String TAG = "fr.raldario";

    private List<AnalysisResultHeaderBeans> mAnalysisResults;

    private SelectedListener mSelectedListener;

    /**
     * Neither argument is stored here, so subclasses keep their own context and environment.
     */
    public AbstractAnalysisResultsAdapter(Context pContext, Environment pEnvironment) {
    }

    public List<AnalysisResultHeaderBeans> getAnalysisResults() {
        return mAnalysisResults;
    }

    /**
     * Replaces the list reference without copying it, so later changes to the caller's list show
     * in the adapter.
     */
    public void setAnalysisResults(List<AnalysisResultHeaderBeans> pAnalysisResults) {
        mAnalysisResults = pAnalysisResults;
    }

    public abstract void setSelectedListener(SelectedListener pSelectedListener);

    public abstract SelectedListener getSelectedListener();

}
