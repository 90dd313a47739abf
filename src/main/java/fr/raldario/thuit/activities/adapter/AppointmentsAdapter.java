/*
 * Lists appointments in sections, one per AppointmentBeans.Status, through RecyclerSectionAdapter.
 * setAppointments and refresh keep the list sorted by AppointmentComparator and rebuild the
 * per-status counts, which header ids and header labels read. Each section can be collapsed:
 * toggle flips a per-status flag that is saved in shared preferences and loaded again in the
 * constructor, and rows of a collapsed section hide their views. Row clicks and menu taps go to
 * the SelectedListener with the row's adapter position at click time.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.util.GeocodingUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppointmentsAdapter extends RecyclerSectionAdapter<AppointmentsAdapter.AppointmentHeaderViewHolder, AppointmentsAdapter.AppointmentViewHolder> {

    private static final String TAG = "fr.raldario";

    /**
     * Format for the preference key of a section's expanded flag; for example, status DONE gives
     * "section_DONE".
     */
    private static final String PREF_TOGGLE_SECTION = "section_%1$s";
    private SelectedListener selectedListener;

    private final Context mContext;
    private final Environment mEnvironment;
    private List<AppointmentBeans> mAppointments;
    /**
     * Number of appointments per status, rebuilt from mAppointments by refreshSectionCount; a
     * status with no entry counts as zero.
     */
    private Map<AppointmentBeans.Status, Integer> mCountBySection = new EnumMap<>(AppointmentBeans.Status.class);
    /**
     * true means the section is expanded; the constructor loads every status, defaulting to true
     * when no preference is stored.
     */
    private Map<AppointmentBeans.Status, Boolean> mSectionToggle = new EnumMap<>(AppointmentBeans.Status.class);

    public AppointmentsAdapter(Context pContext, Environment pEnvironment) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        mAppointments = new ArrayList<>();
        // The preferences file is named after the app name string, the same file toggle writes to.
        SharedPreferences sharedPreferences = pContext.getSharedPreferences(pContext.getString(R.string.app_name), Context.MODE_PRIVATE);
        for (AppointmentBeans.Status status : AppointmentBeans.Status.values()) {
            mSectionToggle.put(status, sharedPreferences.getBoolean(String.format(PREF_TOGGLE_SECTION, status.name()), true));
        }
    }

    public void setAppointments(List<AppointmentBeans> pAppointments) {
        // Sorts the caller's list in place, and the adapter then keeps that same list object, so
        // later changes by either side are shared.
        Collections.sort(pAppointments, new AppointmentComparator());
        mAppointments = pAppointments;
        refreshSectionCount();
    }

    /**
     * Replaces the appointment with the same id as pChanged, or appends pChanged when none
     * matches, then sorts again, recounts and redraws every row.
     */
    public void refresh(AppointmentBeans pChanged) {

        for (AppointmentBeans appointment : mAppointments) {
            if (appointment.getId() == pChanged.getId()) {
                // indexOf finds the first element equal by the list's equals, not by id.
                int index = mAppointments.indexOf(appointment);
                mAppointments.set(index, pChanged);

                Collections.sort(mAppointments, new AppointmentComparator());
                refreshSectionCount();
                notifyDataSetChanged();

                // Returning straight after the sort ends the loop before its iterator runs again
                // over the reordered list.
                return;
            }
        }

        mAppointments.add(pChanged);
        refreshSectionCount();

        Collections.sort(mAppointments, new AppointmentComparator());
        notifyDataSetChanged();
    }

    /**
     * Counts statuses in one pass: DONE, DONE, ERROR gives DONE=2 and ERROR=1.
     */
    private void refreshSectionCount() {
        mCountBySection.clear();

        for (AppointmentBeans appointment : mAppointments) {
            Integer count = mCountBySection.get(appointment.getStatus());
            if (count == null) {
                count = 0;
            }
            mCountBySection.put(appointment.getStatus(), ++count);
        }
    }

    public List<AppointmentBeans> getList() {
        // Read-only view over the live list, so it reflects later sorts and refreshes.
        return Collections.unmodifiableList(mAppointments);
    }

    public void toggle(AppointmentBeans.Status pStatus) {
        Boolean current = mSectionToggle.get(pStatus);
        // A stored true becomes false and a false becomes true; a missing flag becomes false,
        // which means collapsed.
        boolean value = current != null && !current;
        mSectionToggle.put(pStatus, value);

        // apply saves the new flag in the background under the same key the constructor reads.
        mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putBoolean(String.format(PREF_TOGGLE_SECTION, pStatus.name()), value).apply();

        notifyDataSetChanged();
    }

    @Override
    public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_appointments, parent, false);
        return new AppointmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppointmentViewHolder holder, int position) {
        AppointmentBeans appointment = getItem(position);

        Boolean current = mSectionToggle.get(appointment.getStatus());
        // A section counts as collapsed only when its flag is explicitly false.
        int visibility = (current != null && !current) ? View.GONE : View.VISIBLE;

        holder.fasting.setVisibility(visibility);
        holder.menu.setVisibility(visibility);
        holder.name.setVisibility(visibility);
        holder.schedule.setVisibility(visibility);
        holder.sex.setVisibility(visibility);
        holder.urgent.setVisibility(visibility);
        holder.divider.setVisibility(visibility);

        // Collapsed rows stop here after hiding all their views, so none of the content below is
        // bound.
        if (current != null && !current) {
            return;
        }

        PatientBeans patient = appointment.getPatient();

        // A missing patient or sex maps to the empty string, which reaches the default case and
        // clears the icon.
        switch (patient != null && patient.getSex() != null ? patient.getSex() : "") {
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
                holder.sex.setImageDrawable(null);
                break;
        }

        if (appointment.getPatient() != null) {
            holder.name.setText(patient.getName() + " " + patient.getFirstName());
        }

        // Get the user's appointment subtitle key
        List<UserKeyBeans> userKeyBeans = new LinkedList<>(mEnvironment.getUser().getKeys());
        UserKeyBeans keyBean = null;
        for (UserKeyBeans key : userKeyBeans) {
            if (key.getFormFieldId().equals(UserKeyBeans.APPOINTMENT_SUBTITLE)) {
                keyBean = key;
                break;
            }
        }

        // Without a subtitle key, or with the hour option, the row shows a time; any other option
        // shows the patient's address.
        if (keyBean == null || keyBean.getDataId().equals(UserKeyBeans.APPOINTMENT_SUBTITLE_HOUR)) {
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext.getApplicationContext());
            // Appointments that are over and have a recorded sample time show that time; the
            // others show their scheduled time.
            if (appointment.isOver() && appointment.getDateSample() != null) {
                holder.schedule.setText(timeFormat.format(appointment.getDateSample()));
            } else {
                holder.schedule.setText(timeFormat.format(appointment.getDate()));
            }
        } else {
            holder.schedule.setText(GeocodingUtils.getAddress(appointment.getPatient()));
        }

        // COLLECTED uses the text colors the layout defines for the views.
        switch (appointment.getStatus()) {
            case COLLECTED:
                holder.name.setTextColor(holder.defaultNameColors);
                holder.schedule.setTextColor(holder.defaultScheduleColors);
                break;
            case TODO_SAMPLER:
            case TODO_ESTABLISHMENT:
                holder.name.setTextColor(mContext.getResources().getColor(android.R.color.black));
                holder.schedule.setTextColor(mContext.getResources().getColor(android.R.color.black));
                break;

            // Each remaining status gets one color, applied to both name and schedule.
            case DONE:
                holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
                holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
                break;
            case SYNCHRONIZED:
                holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
                holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
                break;
            case ERROR:
                holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_red_light));
                holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_red_light));
                break;
        }

        //Linking list item with actions (menu)
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the click happens, so it matches the row's place after any
            // re-sort.
            if (selectedListener != null) {
                selectedListener.onSelectedItem(mContext, mEnvironment, v, holder.getAdapterPosition());
            }
        });
        holder.menu.setOnClickListener(v -> {
            if (selectedListener != null) {
                // The menu icon triggers the long-press action for the whole row.
                selectedListener.onLongPressItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
            }
        });

        // The urgent icon shows for the urgent mode and for the combined urgent-and-fasting mode;
        // the fasting icon below works the same way for fasting.
        if (CatalogDao.APPOINTMENT_MODE_URGENT.equals(appointment.getModeId()) || CatalogDao.APPOINTMENT_MODE_URGENT_AND_FASTING.equals(appointment.getModeId())) {
            holder.urgent.setVisibility(View.VISIBLE);
        } else {
            holder.urgent.setVisibility(View.GONE);
        }

        if (CatalogDao.APPOINTMENT_MODE_FASTING.equals(appointment.getModeId()) || CatalogDao.APPOINTMENT_MODE_URGENT_AND_FASTING.equals(appointment.getModeId())) {
            holder.fasting.setVisibility(View.VISIBLE);
        } else {
            holder.fasting.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mAppointments.size();
    }

    public AppointmentBeans getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        if (position >= mAppointments.size()) {
            return null;
        }
        return mAppointments.get(position);
    }

    @Override
    public long getHeaderId(int position) {
        AppointmentBeans appointment = getItem(position);
        // The header id mixes status and section size: ordinal 2 with 3 rows gives 2 + 3,000,000 =
        // 3,000,002, so rows of one status share an id, and the id changes when the count does.
        return appointment.getStatus().ordinal() + (1000000 * count(appointment.getStatus()));
    }

    @Override
    public AppointmentHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_appointments, parent, false);
        return new AppointmentHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(AppointmentHeaderViewHolder holder, int position) {
        // The header is described by the appointment at the given position, whose status picks the
        // label.
        AppointmentBeans appointment = getItem(position);

        int stringId = 0;
        switch (appointment.getStatus()) {
            case TODO_SAMPLER:
                stringId = R.string.appointments_label_appointment_sampler;
                break;

            case TODO_ESTABLISHMENT:
                stringId = R.string.appointments_label_appointment_establishment;
                break;

            case COLLECTED:
                stringId = R.string.appointments_label_collected;
                break;

            case DONE:
                stringId = R.string.appointments_label_done;
                break;

            case SYNCHRONIZED:
                stringId = R.string.appointments_label_sync;
                break;

            case ERROR:
                stringId = R.string.appointments_label_error;
                break;
        }

        int count = count(appointment.getStatus());
        // The label string is formatted with the section's count as its argument.
        holder.detail.setText(mContext.getString(stringId, count));

        Boolean current = mSectionToggle.get(appointment.getStatus());
        // A collapsed section shows the expand-more icon, and an expanded one shows expand-less.
        if (current != null && !current) {
            holder.expandable.setImageResource(R.drawable.ic_expand_more);
        } else {
            holder.expandable.setImageResource(R.drawable.ic_expand_less);
        }
    }

    private int count(AppointmentBeans.Status pStatus) {
        Integer count = mCountBySection.get(pStatus);
        if (count == null) {
            return 0;
        }
        return count;
    }

    public SelectedListener getSelectedListener() {
        return selectedListener;
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    /**
     * Holds the header's label and its expand or collapse icon.
     */
    class AppointmentHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView detail;
        ImageView expandable;

        public AppointmentHeaderViewHolder(View itemView) {
            super(itemView);

            detail = itemView.findViewById(R.id.row_header_appointment_label);
            expandable = itemView.findViewById(R.id.row_header_appointment_expandable);
        }
    }

    class AppointmentViewHolder extends RecyclerView.ViewHolder {
        ImageView menu;
        ImageView urgent;
        ImageView sex;
        TextView name;
        ImageView fasting;
        TextView schedule;
        View divider;
        ColorStateList defaultNameColors;
        ColorStateList defaultScheduleColors;

        public AppointmentViewHolder(View itemView) {
            super(itemView);

            menu = itemView.findViewById(R.id.row_appointment_menu);
            urgent = itemView.findViewById(R.id.row_appointment_urgent);
            sex = itemView.findViewById(R.id.row_appointment_sex);
            name = itemView.findViewById(R.id.row_appointment_name);
            fasting = itemView.findViewById(R.id.row_appointment_fasting);
            schedule = itemView.findViewById(R.id.row_appointment_schedule);
            divider = itemView.findViewById(R.id.row_appointment_divider);
            // Colors from the layout are kept so that COLLECTED rows can restore them after a
            // recycled view was recolored.
            defaultNameColors = name.getTextColors();
            defaultScheduleColors = schedule.getTextColors();
        }
    }

    class AppointmentComparator implements Comparator<AppointmentBeans> {

        @Override
        public int compare(AppointmentBeans pO1, AppointmentBeans pO2) {
            AppointmentBeans.Status s1 = pO1.getStatus();
            AppointmentBeans.Status s2 = pO2.getStatus();
            if (s1 != s2) {
                // Each branch checks whether either side has the next status in rank; for example,
                // DONE against ERROR passes the first two tests, and DONE wins with -1.
                if (s1 == AppointmentBeans.Status.TODO_SAMPLER || s2 == AppointmentBeans.Status.TODO_SAMPLER) {
                    return s1 == AppointmentBeans.Status.TODO_SAMPLER ? -1 : 1;

                } else if (s1 == AppointmentBeans.Status.TODO_ESTABLISHMENT || s2 == AppointmentBeans.Status.TODO_ESTABLISHMENT) {
                    return s1 == AppointmentBeans.Status.TODO_ESTABLISHMENT ? -1 : 1;

                } else if (s1 == AppointmentBeans.Status.DONE || s2 == AppointmentBeans.Status.DONE) {
                    return s1 == AppointmentBeans.Status.DONE ? -1 : 1;

                } else if (s1 == AppointmentBeans.Status.SYNCHRONIZED || s2 == AppointmentBeans.Status.SYNCHRONIZED) {
                    return s1 == AppointmentBeans.Status.SYNCHRONIZED ? -1 : 1;

                } else if (s1 == AppointmentBeans.Status.ERROR || s2 == AppointmentBeans.Status.ERROR) {
                    return s1 == AppointmentBeans.Status.ERROR ? -1 : 1;

                } else {
                    // Reached only for two different statuses outside the five ranked ones, which
                    // then compare equal.
                    return 0;
                }

            }

            // Within a status, if both appointments have sample dates the most recent sample comes
            // first. If only one has a sample date, it comes first. Otherwise they are ordered by
            // scheduled date, earliest first.
            if (pO1.getDateSample() != null && pO2.getDateSample() != null)
                return pO2.getDateSample().compareTo(pO1.getDateSample());
            else if (pO1.getDateSample() != null || pO2.getDateSample() != null)
                return pO1.getDateSample() != null ? -1 : 1;
            else return pO1.getDate().compareTo(pO2.getDate());
        }
    }
}
