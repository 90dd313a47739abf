/*
 * Binds appointments to rows of the row_appointments layout, each row showing the patient's sex
 * icon, name, a subtitle, and urgent and fasting markers. The subtitle is chosen on every bind
 * from the current user's keys in the Environment, and shows either the patient's address or the
 * appointment time. Text colour follows the appointment's error, sync and over flags.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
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
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.text.DateFormat;
import java.util.LinkedList;
import java.util.List;

public class SynchronizeAdapter  extends RecyclerView.Adapter<SynchronizeAdapter.AppointmentViewHolder> {


	/**
	 * Used as given, not copied; getItemCount and onBindViewHolder need it non-null.
	 */
	private List<AppointmentBeans> mAppointments;
    protected Context mContext;
	protected Environment mEnvironment;

	public SynchronizeAdapter(Context pContext, Environment pEnvironment, List<AppointmentBeans> pAppointments) {
		this.mContext=pContext;
		this.mEnvironment = pEnvironment;
		this.mAppointments = pAppointments;
	}

	/**
	 * Redraws every row, since the new list may differ in length and order.
	 */
	public void setAppointments(List<AppointmentBeans> pAppointments) {
		this.mAppointments = pAppointments;
		notifyDataSetChanged();
	}

	class AppointmentViewHolder extends RecyclerView.ViewHolder {

		ImageView urgent;
		ImageView sex;
		TextView name;
		ImageView fasting;
		TextView schedule;

		AppointmentViewHolder(View itemView) {
			super(itemView);
			urgent = itemView.findViewById(R.id.row_appointment_urgent);
			sex = itemView.findViewById(R.id.row_appointment_sex);
			name = itemView.findViewById(R.id.row_appointment_name);
			fasting = itemView.findViewById(R.id.row_appointment_fasting);
			schedule = itemView.findViewById(R.id.row_appointment_schedule);
		}
	}

	@Override
	public SynchronizeAdapter.AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_appointments, parent, false);
		return new SynchronizeAdapter.AppointmentViewHolder(view);
	}

	@Override
	public void onBindViewHolder(SynchronizeAdapter.AppointmentViewHolder holder, int position) {
		
		 AppointmentBeans beans = mAppointments.get(position);
		
		PatientBeans patientBeans = beans.getPatient();

		//sex 
		String sex = patientBeans != null ? patientBeans.getSex() : null;
		// A null patient or null sex reaches the default case through the empty string. Clearing
		// the drawable there keeps a recycled row from showing the previous patient's icon.
		switch (sex != null ? sex : "") {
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
		
		// Name 
		 if(beans.getPatient() != null){
			 // Shown as the name, one space, then the first name.
			 String name = patientBeans.getName() + " " + patientBeans.getFirstName();
			holder.name.setText(name);
		}

		// Subtitle
		List<UserKeyBeans> keys = new LinkedList<>(this.mEnvironment.getUser().getKeys());
		// Takes the first key whose type is APPOINTMENT_SUBTITLE and ignores any later ones; key
		// stays null if the user has none.
		UserKeyBeans key = null;
		for(UserKeyBeans beans1 : keys) {
			if(beans1.getTypeId().equals(UserKeyBeans.APPOINTMENT_SUBTITLE)) {
				key = beans1;
				break;
			}
		}

		
		 // The address is shown only when a subtitle key exists and its data differs from
		 // APPOINTMENT_SUBTITLE_HOUR. With no key, or with that value, the time is shown in the
		 // system time format, so the device's 12- or 24-hour setting applies.
		 if(key != null && !UserKeyBeans.APPOINTMENT_SUBTITLE_HOUR.equals(key.getDataId())) {
			holder.schedule.setText(GeocodingUtils.getAddress(beans.getPatient()));
		} else {
			DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(mContext.getApplicationContext());
			holder.schedule.setText(dateFormat.format(beans.getDate()));
		}

		 // Color  --> que le name et le schedule change
		if (beans.isError()) {
			// Checks run in priority order: an error wins over any sync state, then
			// over-and-synced is green and over-but-unsynced is blue. Every branch sets both
			// views, so a recycled row never keeps an old colour.
			holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_red_light));
			holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_red_light));
		} else if (beans.isSync() && beans.isOver()) {
			holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
			holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
		} else if (!beans.isSync() && beans.isOver()) {
			holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
			holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
		} else {
			holder.name.setTextColor(mContext.getResources().getColor(android.R.color.black));
			holder.schedule.setTextColor(mContext.getResources().getColor(android.R.color.black));
		}

		// Urgent
		if(CatalogDao.APPOINTMENT_MODE_URGENT.equals(beans.getModeId()) 
				|| CatalogDao.APPOINTMENT_MODE_URGENT_AND_FASTING.equals(beans.getModeId())) {
			// The combined urgent-and-fasting mode passes both this check and the fasting check
			// below, so it shows both markers.
			holder.urgent.setVisibility(View.VISIBLE);
		} else {
			holder.urgent.setVisibility(View.GONE);
		}
		// Fasting 
		 if(CatalogDao.APPOINTMENT_MODE_FASTING.equals(beans.getModeId()) 
				|| CatalogDao.APPOINTMENT_MODE_URGENT_AND_FASTING.equals(beans.getModeId())) {
			 holder.fasting.setVisibility(View.VISIBLE);
		} else {
			 holder.fasting.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		// Throws if the list given to the constructor or setter is null.
		return mAppointments.size();
	} 
}
