/*
 * Shows renewable prescriptions from appointments as previews grouped under each patient's full
 * name. setAppointments sorts the list by "name firstName", which puts one patient's appointments
 * next to each other, and getHeaderId derives its id from that same string. Binding first clears
 * whatever a recycled holder showed. It then loads the first page of a PDF, or an image through
 * Glide, from the app's files directory, or shows a placeholder when the enclosure isn't uploaded.
 * A tap hands the prescription to the RenewablCallback.
 */
package fr.raldario.thuit.activities.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.barteksc.pdfviewer.PDFView;

import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;

import java.io.File;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RenewablesPrescriptionsAdapter extends RecyclerSectionAdapter<RenewablesPrescriptionsAdapter.RenewablePatientHeaderViewHolder, RenewablesPrescriptionsAdapter.RenewableViewHolder> {

    protected Context mContext;
    protected Environment mEnvironment;
    /**
     * Set only by setAppointments, which must run before the RecyclerView asks for the count or
     * binds a row.
     */
    protected List<AppointmentBeans> mAppointments;
    /**
     * Receives the prescription of a tapped row.
     */
    protected RenewablCallback mRenewableCallback;

    public RenewablesPrescriptionsAdapter(Context pContext, Environment pEnvironment, RenewablCallback pRenewablCallback) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        mRenewableCallback = pRenewablCallback;
    }

    public void setAppointments(List<AppointmentBeans> pAppointments) {
        mAppointments = pAppointments;

        // Sorts the caller's list in place, since mAppointments refers to that same list.
        Collections.sort(pAppointments, new RenewableComparator());

        notifyDataSetChanged();
    }

    public AppointmentBeans getItem(int pPosition) {
        return mAppointments.get(pPosition);
    }

    @Override
    public int getItemCount() {
        return mAppointments.size();
    }

    @NonNull
    @Override
    public RenewableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewResult = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_renewables_prescriptions, parent, false);
        return new RenewableViewHolder(viewResult);
    }

    /**
     * Orders by String.compareTo on "name firstName", which is case-sensitive, so "Zola Ann" sorts
     * before "dupont Jean" because upper-case letters come first. Each appointment needs a
     * non-null patient.
     */
    class RenewableComparator implements Comparator<AppointmentBeans> {
        @Override
        public int compare(AppointmentBeans appointment1, AppointmentBeans appointment2) {
            String patient1 = appointment1.getPatient().getName() + " " + appointment1.getPatient().getFirstName();
            String patient2 = appointment2.getPatient().getName() + " " + appointment2.getPatient().getFirstName();
            return patient1.compareTo(patient2);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RenewableViewHolder holder, int position) {
        AppointmentBeans appointment = mAppointments.get(position);

        PrescriptionBeans prescription = appointment.getPrescription();

        // Uses the short date format of the device locale.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext.getApplicationContext());

        holder.validity.setText(mContext.getResources().getString(R.string.appointment_label_attachment_prescription_validity_date, dateFormat.format(prescription.getDateRenewal())));
        // Resets the recycled holder first. It zeroes the image view's layout, cancels any pending
        // Glide load into it, drops its drawable and releases the PDF view, so no trace of the
        // previous prescription stays in the row.
        holder.renewableImg.layout(0, 0, 0, 0);
        Glide.with(mContext.getApplicationContext()).clear(holder.renewableImg);
        holder.renewableImg.setImageDrawable(null);
        holder.renewablePdf.recycle();

        if (appointment.getEnclosure().isUploaded()) {
            File prescrpitionFile = new File(mContext.getFilesDir(), prescription.getLink());
            String extension;
            // The file name comes from the original prescription when there is one, otherwise from
            // this prescription itself.
            if (prescription.getOriginal() != null) {
                extension = prescription.getOriginal().getOriginalFileName();
            } else {
                extension = prescription.getOriginalFileName();
            }
            // Keeps only the text after the last dot, so "scan.PDF" gives "PDF", which matches
            // case-insensitively. A name without a dot is kept whole.
            extension = extension.substring(extension.lastIndexOf('.') + 1);
            if (extension.equalsIgnoreCase("pdf")) {
                // Only page index 0 is rendered.
                holder.renewablePdf.fromFile(prescrpitionFile).pages(0).load();
            } else {
                // Requires mContext to be an Activity. Loading is skipped once the Activity is
                // destroyed, and Glide is given the application context.
                if (!((Activity) mContext).isDestroyed()) {
                    Glide.with(mContext.getApplicationContext())
                            .load(prescrpitionFile)
                            .into(holder.renewableImg);
                }
            }
        } else {
            holder.renewableImg.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_placeholder));
        }
        holder.itemView.setOnClickListener(view -> mRenewableCallback.fullScreen(prescription));
    }

    /**
     * Hashes the same full name used for sorting and makes it non-negative with Math.abs. Equal
     * names always give equal ids, while different names can collide in rare cases.
     */
    @Override
    public long getHeaderId(int i) {
        PatientBeans patient = mAppointments.get(i).getPatient();
        return Math.abs((patient.getName() + " " + patient.getFirstName()).hashCode());
    }

    @NonNull
    @Override
    public RenewablePatientHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View viewResult = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_renewables_patient_header, parent, false);
        return new RenewablePatientHeaderViewHolder(viewResult);
    }

    @Override
    public void onBindHeaderViewHolder(RenewablePatientHeaderViewHolder viewholder, int i) {
        PatientBeans patient = mAppointments.get(i).getPatient();
        String fullName = patient.getName() + " " + patient.getFirstName();
        viewholder.name.setText(fullName);
    }

    class RenewableViewHolder extends RecyclerView.ViewHolder {

        ImageView renewableImg;
        PDFView renewablePdf;
        TextView validity;

        RenewableViewHolder(View itemView) {
            super(itemView);
            renewableImg = itemView.findViewById(R.id.row_renewable_img);
            renewablePdf = itemView.findViewById(R.id.row_renewable_pdf);
            validity = itemView.findViewById(R.id.row_validity);
        }
    }

    class RenewablePatientHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView name;

        RenewablePatientHeaderViewHolder(View pItemView) {
            super(pItemView);
            name = pItemView.findViewById(R.id.row_renewables_header_sampler);
        }
    }

    /**
     * Implemented by the screen that shows a prescription in full.
     */
    public interface RenewablCallback {
        void fullScreen(PrescriptionBeans pPrescription);
    }
}
