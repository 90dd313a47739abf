/*
 * Lists one patient's analysis result headers in a sectioned RecyclerView under a single header
 * that shows the patient's name. Each row shows the result date and time, a comment built from the
 * record number, sampling date, laboratory and free comment, and one view per shown result line.
 * The result list comes from the base class, while the patient is passed in at construction or
 * through setPatient. Clicks go to the selection listener with the row's current position.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.dao.sql.ThuitEnterpriseDaoImpl;

import java.text.DateFormat;

public class AnalysisResultsPatientAdapter extends AbstractAnalysisResultsAdapter<AnalysisResultsPatientAdapter.AnalysisResultPatientHeaderViewHolder, AnalysisResultsPatientAdapter.AnalysisResultPatientViewHolder> {

    private static final String TAG = "fr.raldario";

    private final Context mContext;
    private final Environment mEnvironment;

    /**
     * Read only when the header is bound.
     */
    private PatientBeans mPatient;

    private SelectedListener mSelectedListener;

    public AnalysisResultsPatientAdapter(Context pContext, Environment pEnvironment, PatientBeans pPatient) {
        super(pContext, pEnvironment);
        mContext = pContext;
        mEnvironment = pEnvironment;
        mPatient = pPatient;
    }

    @Override
    public void setSelectedListener(SelectedListener pSelectedListener) {
        mSelectedListener = pSelectedListener;
    }

    @Override
    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    /**
     * Only headers bound after this call show the new patient; nothing here triggers a refresh.
     */
    public void setPatient(PatientBeans pPatient) {
        mPatient = pPatient;
    }

    @Override
    public AnalysisResultPatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_analysis_results_patient, parent, false);
        return new AnalysisResultPatientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AnalysisResultPatientViewHolder holder, int position) {
        AnalysisResultHeaderBeans result = getAnalysisResults().get(position);

        // Full date plus short time, since this list has no per-day header to carry the date.
        DateFormat dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.FULL, java.text.DateFormat.SHORT);
        holder.date.setText(dateFormat.format(result.getResultDate()));
        // If the laboratory lookup fails, the comment is cleared.
        // The rest of the row is still bound.
        try {
            holder.comment.setText(createComment(result), TextView.BufferType.SPANNABLE);
        } catch (DaoException e) {
            holder.comment.setText("");
        }

        // Clears line views left over from the row this holder showed before.
        holder.resultLines.removeAllViews();
        for (AnalysisResultBeans r: result.getResultLines()) {
            if (r.getDateO() == null) {
                View view = getResultLineView(r);
                holder.resultLines.addView(view);
            }
        }

        // Both branches restyle the date and background, so a recycled holder does not keep the
        // previous row's look.
        if (result.isRead()) {
            holder.date.setTypeface(null, Typeface.NORMAL);
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.read));
        }
        else {
            holder.date.setTypeface(null, Typeface.BOLD);
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.unread));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mSelectedListener != null) {
                    // The position is read when the click happens, so it follows the row after
                    // moves.
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Uses fixed French labels instead of string resources. The laboratory lookup runs for every
     * result with whatever key the result holds, and the name is added only when a match is found.
     * A DaoException goes to the caller, which clears the comment.
     */
    private String createComment(AnalysisResultHeaderBeans pResult) throws DaoException {
        StringBuilder comment = new StringBuilder();
        comment.append("Numéro de dossier : ");
        comment.append(pResult.getResultSglPk());
        comment.append('\n');
        if (pResult.getAppointmentDate() != null) {
            comment.append("Prélevé le ");
            comment.append(android.text.format.DateFormat.getMediumDateFormat(mContext.getApplicationContext()).format(pResult.getAppointmentDate()));
            comment.append('\n');
        }
        ThuitEnterpriseDaoImpl dao = new ThuitEnterpriseDaoImpl(mContext);
        EnterpriseBeans enterprise = dao.findByServerPK(mEnvironment, pResult.getLaboratoryCarePK());
        if (enterprise != null) {
            comment.append("Laboratoire : ");
            comment.append(enterprise.getName());
        }
        if (pResult.getComment() != null) {
            comment.append('\n');
            comment.append(pResult.getComment());
        }
        return comment.toString();
    }

    private View getResultLineView(AnalysisResultBeans pResult) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(getSeparator());
        layout.addView(getResultLineText(pResult));

        return layout;
    }

    /**
     * Same layout as the line text in the other adapter, but with fixed French labels and the
     * result date in medium date format without a time.
     */
    private View getResultLineText(AnalysisResultBeans pResult) {
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        StringBuilder text = new StringBuilder();
        if (pResult.getAnalysisLabel() != null)
            text.append(pResult.getAnalysisLabel());
        else
            text.append(pResult.getAnalysisCode());
        text.append(" = ");
        text.append(pResult.getValue());
        if (pResult.getUnity() != null) {
            text.append(' ');
            text.append(pResult.getUnity());
        }
        if (pResult.getNormalValue() != null) {
            text.append(" (Norme = ");
            text.append(pResult.getNormalValue());
            text.append(')');
        }
        if (pResult.getBiologistName() != null) {
            text.append(" validé par ");
            text.append(pResult.getBiologistName());
        }
        text.append(" le ");
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(mContext.getApplicationContext());
        text.append(dateFormat.format(pResult.getResultDate()));
        textView.setText(text.toString());
        // The new TextView starts with its default colour, so only corrected results are changed.
        if (CatalogDao.ANALYSIS_RESULT_CORRECTED.equals(pResult.getStatusPK())) {
            textView.setTextColor(Color.RED);
        }
        return textView;
    }

    /**
     * Three centred dot images with weight 1 and 5 px side margins.
     */
    private View getSeparator() {
        LinearLayout layout = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        int nb = 3;
        for (int i = 0; i < nb; i++) {
            ImageView imageView = new ImageView(mContext);
            LinearLayout.LayoutParams im = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            im.weight = 1.0f;
            im.setMargins(5, 0, 5, 0);
            imageView.setLayoutParams(im);
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_information_dot));
            layout.addView(imageView);
        }
        return layout;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound before the list is set.
        if (getAnalysisResults() == null)
            return 0;
        return getAnalysisResults().size();
    }

    class AnalysisResultPatientViewHolder extends RecyclerView.ViewHolder {

        TextView date;
        TextView comment;
        LinearLayout resultLines;

        public AnalysisResultPatientViewHolder(View itemView) {
            super(itemView);

            this.date = itemView.findViewById(R.id.row_analysis_results_date);
            this.comment = itemView.findViewById(R.id.row_analysis_results_comment);
            this.resultLines = itemView.findViewById(R.id.row_analysis_results_lines);
        }

    }

    @Override
    public long getHeaderId(int pPosition) {
        return 0;
    }

    /**
     * The header holds only the patient name view.
     */
    class AnalysisResultPatientHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView name;

        public AnalysisResultPatientHeaderViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.row_analysis_results_header_sampler);
        }
    }

    @Override
    public AnalysisResultPatientHeaderViewHolder onCreateHeaderViewHolder(ViewGroup pParent) {
        LayoutInflater inflater = LayoutInflater.from(pParent.getContext());
        View view = inflater.inflate(R.layout.row_analysis_results_patient_header, pParent, false);
        return new AnalysisResultPatientHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(AnalysisResultPatientHeaderViewHolder pViewHolder, int pPosition) {
        String name = mPatient.getName() + " " + mPatient.getFirstName();
        pViewHolder.name.setText(name);
    }

}
