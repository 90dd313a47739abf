/*
 * Lists analysis result headers in a sectioned RecyclerView, one row per header, grouped under one
 * section header per local calendar day. Binding a row looks up its patient by server key to fill
 * the sex icon, name, birthday and address. It builds a comment from the record number,
 * appointment date, laboratory name and free comment, and adds one view per shown result line. The
 * base class list feeds getItemCount, onBindViewHolder, getHeaderId and onBindHeaderViewHolder, so
 * it must be set before rows are bound. Clicks go to the selection listener with the row's current
 * position.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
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
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.dao.sql.ThuitEnterpriseDaoImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AnalysisResultsAdapter extends AbstractAnalysisResultsAdapter<AnalysisResultsAdapter.AnalysisResultHeaderViewHolder, AnalysisResultsAdapter.AnalysisResultViewHolder> {

    private static final String TAG = "fr.raldario";

    private final Context mContext;
    private final Environment mEnvironment;

    /**
     * Read at click time rather than bind time, so a listener set after rows are bound still
     * receives their clicks.
     */
    private SelectedListener mSelectedListener;

    /**
     * Context and environment are kept here for DAO lookups, resource access and listener calls.
     */
    public AnalysisResultsAdapter(Context pContext, Environment pEnvironment) {
        super(pContext, pEnvironment);
        mContext = pContext;
        mEnvironment = pEnvironment;
    }

    @Override
    public void setSelectedListener(SelectedListener pSelectedListener) {
        mSelectedListener = pSelectedListener;
    }

    @Override
    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    @Override
    public AnalysisResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false: the row takes the parent's layout params, but RecyclerView
        // attaches it itself.
        View view = inflater.inflate(R.layout.row_analysis_results, parent, false);
        return new AnalysisResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AnalysisResultViewHolder holder, int position) {
        AnalysisResultHeaderBeans result = getAnalysisResults().get(position);
        // If a DAO lookup fails, the error is logged and the rest of the row is still bound:
        // result lines, read state, hour and click handler. The patient views are cleared first, so
        // a failed lookup leaves none of the previous row's patient.
        holder.sex.setImageResource(R.drawable.ic_patient_sex_i);
        holder.name.setText("");
        holder.birthday.setText("");
        holder.address.setText("");
        holder.comment.setText("");
        try {
            // A new DAO is built on every bind and queried by the result's patient server key. A
            // null patient takes the else branch, which clears the patient views.
            PatientBeans patient = new PatientDaoImpl(mContext).findByServerPK(mEnvironment, result.getPatientPK());
            if (patient != null) {
                // A null sex is mapped to "" because switching on a null String throws
                // NullPointerException. That empty value, and any code other than M or F, falls
                // back to the same icon as "I".
                switch (patient.getSex() != null ? patient.getSex() : "") {
                case "M":
                    holder.sex.setImageResource(R.drawable.ic_patient_sex_m);
                    break;
                case "F":
                    holder.sex.setImageResource(R.drawable.ic_patient_sex_f);
                    break;
                case "I":
                    holder.sex.setImageResource(R.drawable.ic_patient_sex_i);
                    break;
                default:
                    holder.sex.setImageResource(R.drawable.ic_patient_sex_i);
                    break;
                }

                holder.name.setText(patient.getName()+" "+patient.getFirstName());

                // The string is read as yyyyMMdd and must hold at least 8 characters. For example,
                // "19840523" becomes "23/05/1984".
                if (patient.getBirthdayString() != null) {
                    String birthdayString = patient.getBirthdayString();
                    String year = birthdayString.substring(0, 4);
                    String month = birthdayString.substring(4, 6);
                    String day = birthdayString.substring(6, 8);
                    String birthdayComplete = day + "/" + month + "/" + year;
                    holder.birthday.setText(birthdayComplete);
                } else if (patient.getBirthday() != null) {
                    DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(mContext.getApplicationContext());
                    // The Date is formatted in UTC, so the day shown is the instant's UTC calendar
                    // day rather than one shifted by the device time zone.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    holder.birthday.setText(dateFormat.format(patient.getBirthday()));
                } else {
                    holder.birthday.setText("");
                }

                holder.address.setText(address(patient));
            } else {
                holder.sex.setImageResource(R.drawable.ic_patient_sex_i);
                holder.name.setText("");
                holder.birthday.setText("");
                holder.address.setText("");
            }
            // createComment runs its own laboratory lookup. If it throws, the comment keeps the
            // empty text set before the try.
            holder.comment.setText(createComment(result));
        } catch (DaoException pE) {
            Log.e(TAG, "DAOException", pE);
        }
        // Holders are recycled, so without this the line views of earlier rows would pile up under
        // the new ones.
        holder.resultLines.removeAllViews();
        for (AnalysisResultBeans r: result.getResultLines()) {
            // Lines with a non-null getDateO value are skipped. Each line that is kept gets a
            // dotted separator above its text.
            if (r.getDateO() == null) {
                View view = getResultLineView(r);
                holder.resultLines.addView(view);
            }
        }

        // Both branches set the typeface and background, so a recycled holder never keeps the
        // previous row's read styling.
        if (result.isRead()) {
            holder.name.setTypeface(null, Typeface.NORMAL);
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.read));
        } else {
            holder.name.setTypeface(null, Typeface.BOLD);
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.unread));
        }

        // Shows only the time, in short style with the default locale and time zone. The day
        // appears in the section header.
        DateFormat dateFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        holder.hour.setText(dateFormat.format(result.getResultDate()));
        holder.itemView.setOnClickListener(pView -> {
            if (mSelectedListener != null) {
                // getAdapterPosition is read at click time, so it reflects moves since binding. It
                // can be RecyclerView.NO_POSITION if the row is not currently bound.
                mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
            }
        });
    }

    /**
     * Joins the non-null parts in the order adr1, adr2, town, post code, each followed by a space
     * except the post code. All null gives "".
     */
    private String address(PatientBeans pPatient) {
        StringBuilder address = new StringBuilder();
        if (pPatient.getAdr1() != null) {
            address.append(pPatient.getAdr1());
            address.append(" ");
        }
        if (pPatient.getAdr2() != null) {
            address.append(pPatient.getAdr2());
            address.append(" ");
        }
        if (pPatient.getTown() != null) {
            address.append(pPatient.getTown());
            address.append(" ");
        }
        if (pPatient.getPostCodeNumber() != null) {
            address.append(pPatient.getPostCodeNumber());
        }
        return address.toString();
    }

    /**
     * Builds the record number line, then the appointment date line if one is present. The
     * laboratory name is added only when the key is non-null and the enterprise DAO finds it, and
     * the free comment goes last on its own line. A DaoException from the lookup reaches the
     * caller.
     */
    private String createComment(AnalysisResultHeaderBeans pResult) throws DaoException {
        StringBuilder comment = new StringBuilder();
        comment.append(mContext.getString(R.string.analysis_label_comment_record_number));
        comment.append(pResult.getResultSglPk());
        comment.append('\n');
        if (pResult.getAppointmentDate() != null) {
            comment.append(mContext.getString(R.string.analysis_label_comment_appointment_date));
            comment.append(android.text.format.DateFormat.getMediumDateFormat(mContext.getApplicationContext()).format(pResult.getAppointmentDate()));
            comment.append('\n');
        }
        if (pResult.getLaboratoryCarePK() != null) {
            ThuitEnterpriseDaoImpl dao = new ThuitEnterpriseDaoImpl(mContext);
            EnterpriseBeans enterprise = dao.findByServerPK(mEnvironment, pResult.getLaboratoryCarePK());
            if (enterprise != null) {
                comment.append(mContext.getString(R.string.analysis_label_comment_laboratory));
                comment.append(enterprise.getName());
            }
        }
        if (pResult.getComment() != null) {
            comment.append('\n');
            comment.append(pResult.getComment());
        }
        return comment.toString();
    }

    /**
     * Vertical wrapper holding the separator above the line text, filling the row width.
     */
    private View getResultLineView(AnalysisResultBeans pResult) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(getSeparator());
        layout.addView(getResultLineText(pResult));

        return layout;
    }

    /**
     * Uses the label, or the code when the label is null, then "= value", plus the unit, the norm,
     * the validating biologist when present, and the result date and time.
     */
    private View getResultLineText(AnalysisResultBeans pResult) {
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        StringBuilder text = new StringBuilder();
        if (pResult.getAnalysisLabel() != null) {
            text.append(pResult.getAnalysisLabel());
        } else {
            text.append(pResult.getAnalysisCode());
        }
        text.append(" = ");
        text.append(pResult.getValue());
        if (pResult.getUnity() != null) {
            text.append(' ');
            text.append(pResult.getUnity());
        }
        if (pResult.getNormalValue() != null) {
            text.append(" (");
            text.append(mContext.getString(R.string.analysis_label_comment_norm));
            text.append(" = ");
            text.append(pResult.getNormalValue());
            text.append(')');
        }
        if (pResult.getBiologistName() != null) {
            text.append(' ');
            text.append(mContext.getString(R.string.analysis_label_comment_validate_by));
            text.append(' ');
            text.append(pResult.getBiologistName());
        }
        text.append(' ').append(mContext.getString(R.string.analysis_label_comment_date)).append(' ');

        // The skeleton asks for day, month, year, hours and minutes, and the platform reorders
        // them for the default locale.
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMyyyyHHmm");

        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        text.append(dateFormat.format(pResult.getResultDate()));
        textView.setText(text.toString());
        // Each TextView is new, so only corrected results need a colour set and there is nothing
        // to reset.
        if (CatalogDao.ANALYSIS_RESULT_CORRECTED.equals(pResult.getStatusPK())) {
            textView.setTextColor(Color.RED);
        }
        return textView;
    }

    /**
     * Three dot images centred horizontally, each with weight 1 and 5 px margins on both sides.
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
        // Returns 0 while no list is set, so the adapter can be attached before setAnalysisResults
        // is called.
        if (getAnalysisResults() == null)
            return 0;
        return getAnalysisResults().size();
    }

    class AnalysisResultHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView date;

        public AnalysisResultHeaderViewHolder(View itemView) {
            super(itemView);

            date = itemView.findViewById(R.id.row_analysis_results_header_date);
        }
    }

    /**
     * Caches the row's child views once per holder so binding skips repeated findViewById calls.
     */
    class AnalysisResultViewHolder extends RecyclerView.ViewHolder {

        ImageView sex;
        TextView name;
        TextView hour;
        TextView address;
        TextView birthday;
        TextView comment;
        LinearLayout resultLines;

        public AnalysisResultViewHolder(View itemView) {
            super(itemView);

            this.sex = itemView.findViewById(R.id.row_analysis_results_sex);
            this.name = itemView.findViewById(R.id.row_analysis_results_name);
            this.hour = itemView.findViewById(R.id.row_analysis_results_hour);
            this.address = itemView.findViewById(R.id.row_analysis_results_address);
            this.birthday = itemView.findViewById(R.id.row_analysis_results_birthday);
            this.comment = itemView.findViewById(R.id.row_analysis_results_comment);
            this.resultLines = itemView.findViewById(R.id.row_analysis_results_lines);
        }

    }

    @Override
    public long getHeaderId(int position) {
        AnalysisResultHeaderBeans result = getAnalysisResults().get(position);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(result.getResultDate());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public AnalysisResultHeaderViewHolder onCreateHeaderViewHolder(ViewGroup pParent) {
        LayoutInflater inflater = LayoutInflater.from(pParent.getContext());
        View view = inflater.inflate(R.layout.row_analysis_results_header, pParent, false);
        return new AnalysisResultHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(AnalysisResultHeaderViewHolder pViewHolder, int pPosition) {
        AnalysisResultHeaderBeans beans = getAnalysisResults().get(pPosition);
        DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL);
        pViewHolder.date.setText(dateFormat.format(beans.getResultDate()));
    }

}
