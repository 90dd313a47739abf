/*
 * Flattens the analyses of a list of past appointments into one list for a header-grouped view.
 * setPastAppointments fills in each analysis's biology record from the local DAO when it is
 * missing, and drops any analysis that still has none. The item accessors and header methods all
 * index into that list. Rows sharing an appointment id fall under one header, which shows that
 * appointment's sample date.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class PatientBioAnalysisAdapter extends BioAnalysisAdapter<PatientBioAnalysisAdapter.BiologyHeaderViewHolder> {

    /**
     * Null until setPastAppointments runs, so that method must be called before the list is
     * counted or read.
     */
    private List<AnalysisBeans> mAnalysis;

    public PatientBioAnalysisAdapter(Context pContext, Environment pEnvironment, AppointmentBeans pAppointment) {
        super(pContext, pEnvironment, pAppointment);
    }

    public void setPastAppointments(List<AppointmentBeans> pPastAppointments) {

        // Each call replaces the whole list rather than appending to it.
        mAnalysis = new ArrayList<>();

        for(AppointmentBeans appointment : pPastAppointments) {
            for(AnalysisBeans analysis : appointment.getAnalysisList()) {

                if (analysis.getAnalysis() == null) {
                    try {
                        // The resolved record is stored on the caller's AnalysisBeans, so a later
                        // call with the same appointments skips this query. A new DAO is built for
                        // each unresolved analysis.
                        analysis.setAnalysis(new BiologyAnalysisDaoImpl(mContext).findByServerPK(mEnvironment, analysis.getAnalysisPK()));
                    } catch (DaoException e) {
                        // analysis stays unresolved and is skipped below
                    }
                }

                // Analyses whose lookup threw or returned null are left out, so getItem never
                // yields null for a listed row.
                if (analysis.getAnalysis() != null ) {
                    mAnalysis.add(analysis);
                }
            }
        }

        // A full refresh is used because the list is rebuilt from scratch.
        notifyDataSetChanged();

    }

    @Override
    public BiologyAnalysisBeans getItem(int position) {
        return mAnalysis.get(position).getAnalysis();
    }

    @Override
    protected AnalysisBeans getSourceAnalysis(int position) {
        return mAnalysis.get(position);
    }

    @Override
    public int getItemCount() {
        return mAnalysis.size();
    }

    @Override
    public long getHeaderId(int pos) {
        // The appointment is read from the analysis, not from the loop variable in
        // setPastAppointments. Rows whose ids match are shown under one sticky header.
        return mAnalysis.get(pos).getAppointment().getId();
    }

    @Override
    public BiologyHeaderViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(
                viewGroup.getContext()).inflate(R.layout.row_header, viewGroup, false);
        return new PatientBioAnalysisAdapter.BiologyHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(BiologyHeaderViewHolder viewholder, int pos) {
        AppointmentBeans appointment = mAnalysis.get(pos).getAppointment();
        if(appointment != null) {
            if (appointment.getDate() != null) {
                // The Android helper returns a java.text.DateFormat that follows the device's
                // locale for long dates.
                DateFormat df = android.text.format.DateFormat.getLongDateFormat(mContext.getApplicationContext());
                // The presence check is made on getDate, but the text comes from getDateSample.
                viewholder.label.setText(df.format(appointment.getDateSample()));
            }
        }

    }


    /**
     * Caches the label view of the row_header layout so binding does not search the view tree
     * again.
     */
    class BiologyHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        public BiologyHeaderViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.row_header_label);
        }

    }
}
