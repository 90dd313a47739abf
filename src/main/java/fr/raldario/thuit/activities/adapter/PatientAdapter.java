/*
 * Shows patients as rows grouped under headers made from the upper-cased first letter of the
 * surname, and refills its list from a database query run through a Filter. Calling filter() runs
 * performFiltering, which asks ThuitPatientDaoImpl for the patients that match the environment and
 * the PatientFilter given to the constructor. publishResults then replaces mPatients, and addAll
 * redraws the list. Binding reads sex, name, birth date and address from each PatientBeans, and
 * row taps go to the SelectedListener when one is set. getHeaderId and onBindHeaderViewHolder
 * derive the same letter from the same position, so a row's header id and its shown label agree.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.dao.sql.ThuitPatientDaoImpl;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class PatientAdapter extends RecyclerSectionAdapter<PatientAdapter.PatientHeaderViewHolder, PatientAdapter.PatientViewHolder> implements Filterable {

    private static final String TAG = "fr.raldario";

    private final Context mContext;
    private final Environment mEnvironment;
    /**
     * Rows in display order. getItemCount, getItem and every bind index into this list, and
     * publishResults replaces its contents.
     */
    private List<PatientBeans> mPatients;
    /**
     * Passed unchanged to every DAO query the filter makes.
     */
    private final PatientDaoImpl.PatientFilter mPatientFilter;

    /**
     * Created on first use by getFilter and reused afterwards.
     */
    private ArrayFilter mFilter;

    /**
     * Null until setSelectedListener is called, and taps are ignored while it is null.
     */
    private SelectedListener selectedListener;

    public PatientAdapter(Context pContext, Environment pEnvironment, PatientDaoImpl.PatientFilter pPatientFilter) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        mPatients = new ArrayList<>();
        mPatientFilter = pPatientFilter;
    }

    /**
     * Appends without removing duplicates, then redraws the whole list.
     */
    public void addAll(Collection<PatientBeans> pPatients) {
        mPatients.addAll(pPatients);
        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying the RecyclerView. publishResults relies on the addAll
     * call that follows to trigger the redraw.
     */
    public void clear() {
        mPatients.clear();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
     */
    public PatientBeans getItem(int pPosition) {
        return mPatients.get(pPosition);
    }

    @NonNull
    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewResult = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_patient_detail, parent, false);
        return new PatientViewHolder(viewResult);
    }

    @Override
    public void onBindViewHolder(final PatientViewHolder holder, int position) {
        PatientBeans patient = mPatients.get(position);

        // "F", "M" and "I" set an icon. Any other code, or none, clears the icon.
        switch (patient.getSex() != null ? patient.getSex() : "") {
            case "F":
                holder.sex.setImageResource(R.drawable.ic_patient_sex_f);
                break;
            case "M":
                holder.sex.setImageResource(R.drawable.ic_patient_sex_m);
                break;
            case "I":
                holder.sex.setImageResource(R.drawable.ic_patient_sex_i);
                break;
            default:
                holder.sex.setImageDrawable(null);
                break;
        }
        holder.name.setText(patient.getName() + " " + patient.getFirstName());

        // A birthday string takes precedence over a Date. It is read as yyyyMMdd and needs at
        // least eight characters, so "19850312" becomes "12/03/1985". Unlike the Date branch, this
        // branch shows no age.
        if (patient.getBirthdayString() != null) {
            String dateInStringSample = patient.getBirthdayString();
            String year = dateInStringSample.substring(0, 4);
            String month = dateInStringSample.substring(4, 6);
            String day = dateInStringSample.substring(6, 8);

            holder.birthdate.setText(day + "/" + month + "/" + year);
            holder.birthdate.setVisibility(View.VISIBLE);
        } else if (patient.getBirthday() != null) {
            // The Date is formatted with the device's medium date format in UTC, so the day shown
            // is the stored UTC day whatever the phone's time zone. The age from DateUtils is
            // appended after " - ".
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(mContext);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            holder.birthdate.setText(dateFormat.format(patient.getBirthday()) + " - " + DateUtils.getAge(mContext, patient.getBirthday()));
            holder.birthdate.setVisibility(View.VISIBLE);
        } else {
            // Each branch sets visibility because a recycled holder may still carry the previous
            // patient's state.
            holder.birthdate.setVisibility(View.GONE);
        }
        holder.address.setText(address(patient));

        // The position is read at tap time with getAdapterPosition rather than captured at bind
        // time, so it follows later inserts and removals. It is RecyclerView.NO_POSITION while the
        // row is being removed.
        holder.itemView.setOnClickListener(v -> {
            if (selectedListener != null)
                selectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
        });
        // The menu icon reports onLongPressItem, not onSelectedItem, with the same row view and
        // position.
        holder.menu.setOnClickListener(v -> {
            if (selectedListener != null)
                selectedListener.onLongPressItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
        });

    }

    /**
     * Joins the non-null parts in the order adr1, adr2, town, post code, with a space after each
     * of the first three. For example, adr1 "1 rue X", town "Lyon" and post code 69000 give "1 rue
     * X Lyon 69000". With all four null the result is empty, and with only the post code null a
     * trailing space remains.
     */
    private String address(PatientBeans pPatient) {

        StringBuilder addressBuilder = new StringBuilder();
        if (pPatient.getAdr1() != null) {
            addressBuilder.append(pPatient.getAdr1());
            addressBuilder.append(" ");
        }
        if (pPatient.getAdr2() != null) {
            addressBuilder.append(pPatient.getAdr2());
            addressBuilder.append(" ");
        }
        if (pPatient.getTown() != null) {
            addressBuilder.append(pPatient.getTown());
            addressBuilder.append(" ");
        }
        if (pPatient.getPostCodeNumber() != null) {
            addressBuilder.append(pPatient.getPostCodeNumber());
        }
        return addressBuilder.toString();
    }

    @Override
    public int getItemCount() {
        return mPatients.size();
    }

    /**
     * The header id is the character code of the upper-cased first letter of the surname, so
     * "martin" gives 'M', which is 77. The name must be non-null and non-empty, or charAt throws.
     */
    @Override
    public long getHeaderId(int i) {
        return Character.toUpperCase(mPatients.get(i).getName().charAt(0));
    }

    @NonNull
    @Override
    public PatientHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View viewResult = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header, parent, false);
        return new PatientHeaderViewHolder(viewResult);
    }

    @Override
    public void onBindHeaderViewHolder(PatientHeaderViewHolder viewholder, int i) {
        // Recomputes the same letter as getHeaderId for the header's position.
        char className = Character.toUpperCase(mPatients.get(i).getName().charAt(0));
        viewholder.detail.setText(Character.toString(className));
    }

    @Override
    public Filter getFilter() {
        // One ArrayFilter instance is shared by every caller.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    class PatientViewHolder extends RecyclerView.ViewHolder {

        ImageView sex;
        TextView name, birthdate, address;
        ImageView menu;

        PatientViewHolder(View itemView) {
            super(itemView);

            sex = itemView.findViewById(R.id.row_patient_sex);
            name = itemView.findViewById(R.id.row_patient_name);
            birthdate = itemView.findViewById(R.id.row_patient_birthdate);
            address = itemView.findViewById(R.id.row_patient_address);
            menu = itemView.findViewById(R.id.row_patient_menu);
        }
    }

    class PatientHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView detail;

        public PatientHeaderViewHolder(View itemView) {
            super(itemView);
            detail = itemView.findViewById(R.id.row_header_label);
        }

    }

    /**
     * performFiltering runs on the Filter's worker thread and publishResults on the UI thread. The
     * DAO query therefore stays off the main thread, while mPatients is changed only on the UI
     * thread.
     */
    private class ArrayFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence prefix) {

            List<PatientBeans> patientBeans;
            Filter.FilterResults results = new Filter.FilterResults();

            try {
                // The prefix is unused and every run repeats the same query. A DaoException is
                // logged and yields no values, so the old rows are kept.
                patientBeans = new ThuitPatientDaoImpl(mContext).findBySampler(mEnvironment, mPatientFilter);
            } catch (DaoException e) {
                Log.e(TAG, "Patient query failed", e);
                return results;
            }

            // count mirrors the list size, but publishResults reads only values.
            results.values = patientBeans;
            results.count = patientBeans.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Null values come only from the DaoException path, and they leave the current rows in
            // place.
            if (results.values == null) {
                return;
            }
            // Replaces the rows rather than merging them, and addAll triggers the redraw.
            clear();
            addAll((List<PatientBeans>) results.values);
        }
    }

    public SelectedListener getSelectedListener() {
        return selectedListener;
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

}
