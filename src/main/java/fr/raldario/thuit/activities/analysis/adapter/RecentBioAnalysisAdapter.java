/*
 * Builds one list from the analyses of several appointments for a header-grouped view. Each
 * appointment's analyses are kept in order, and missing biology records are looked up in the local
 * DAO. Unlike the patient adapter, this adapter also keeps analyses whose lookup fails. Rows are
 * grouped by appointment id. Each header names the appointment's patient and gives the sample
 * date, so analyses from different patients can be told apart.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.text.format.DateFormat;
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

import java.util.ArrayList;
import java.util.List;

public class RecentBioAnalysisAdapter extends BioAnalysisAdapter<RecentBioAnalysisAdapter.BiologyHeaderViewHolder> {

    /**
     * Stays null until setPastAppointments is called, and every accessor below reads it without a
     * check.
     */
    private List<AnalysisBeans> mAnalysis;

    public RecentBioAnalysisAdapter(Context pContext, Environment pEnvironment, AppointmentBeans pAppointment) {
        super(pContext, pEnvironment, pAppointment);
    }

    public void setPastAppointments(List<AppointmentBeans> pPastAppointments) {

        mAnalysis = new ArrayList<>();

        for(AppointmentBeans appointment : pPastAppointments) {
            for(AnalysisBeans analysis : appointment.getAnalysisList()) {

                if (analysis.getAnalysis() == null) {
                    try {
                        // The lookup result, which may be null, is written back onto the caller's
                        // AnalysisBeans.
                        analysis.setAnalysis(new BiologyAnalysisDaoImpl(mContext).findByServerPK(mEnvironment, analysis.getAnalysisPK()));
                    } catch (DaoException e) {
                        // analysis stays unresolved
                    }
                }
                // The add is unconditional, so an analysis that could not be resolved still takes
                // a row and getItem returns null for it.
                mAnalysis.add(analysis);
            }
        }

        // Notifies a full data change, because the backing list was swapped out entirely.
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
    public long getHeaderId(int i) {
        // Consecutive rows that share an appointment id are drawn under one header.
        return mAnalysis.get(i).getAppointment().getId();
    }

    @Override
    public BiologyHeaderViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(
                viewGroup.getContext()).inflate(R.layout.row_header, viewGroup, false);
        return new RecentBioAnalysisAdapter.BiologyHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(BiologyHeaderViewHolder biologyHeaderViewHolder, int i) {
        AppointmentBeans appointment = mAnalysis.get(i).getAppointment();
        // The header text is built in this order: name plus a space, then first name plus " - ",
        // then the long-format sample date. For example, if the first name is null, the result is
        // "Name " followed directly by the date, with no dash.
        StringBuilder strBuff = new StringBuilder();
        // getPatient() is dereferenced without a check, so every appointment reaching this adapter
        // needs a patient.
        if (appointment.getPatient().getName() != null) {
            strBuff.append(appointment.getPatient().getName() + " ");
        }
        if (appointment.getPatient().getFirstName() != null) {
            strBuff.append(appointment.getPatient().getFirstName() + " - ");
        }

        if (appointment.getDate() != null) {
            // Uses the device locale's long date style, taken from the application context.
            java.text.DateFormat df = DateFormat.getLongDateFormat(mContext.getApplicationContext());
            strBuff.append(df.format(appointment.getDateSample()));

        }
        biologyHeaderViewHolder.label.setText(strBuff.toString());

    }

    /**
     * Holds the header's single label, found once in row_header when the holder is created.
     */
    class BiologyHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        public BiologyHeaderViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.row_header_label);
        }

    }
}
