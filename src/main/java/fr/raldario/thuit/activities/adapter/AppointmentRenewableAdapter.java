/*
 * Shows a list of renewable appointments, one row per appointment, each with a preview of its
 * prescription file, a checkbox, a validity-date label and a fullscreen button. Binding compares
 * each row with the appointment held by the SampleRecord passed to setSampleRecord, so that record
 * must be set before any row is bound. Each bind starts a PrescriptionFileSync task that downloads
 * the prescription file when it has no local link yet, then draws it into the row's PDF view or
 * image view. Taps are passed to the SelectedListener only while the sample appointment is not
 * over and has no prescription file of its own.
 */
package fr.raldario.thuit.activities.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.barteksc.pdfviewer.PDFView;

import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

public class AppointmentRenewableAdapter extends RecyclerView.Adapter<AppointmentRenewableAdapter.RenewableViewHolder> {

    private SelectedListener selectedListener;
    private Context mContext;
    private Environment mEnvironment;
    /**
     * Backing list of rows; setRenewable replaces it by reference and redraws every row.
     */
    private List<AppointmentBeans> mRenewable;
    /**
     * Supplies the appointment being worked on; onBindViewHolder reads it without a null check, so
     * it must be set before the first bind.
     */
    private SampleRecord mSampleRecord;

    public AppointmentRenewableAdapter(Context pContext, Environment pEnvironment) {
        mContext = pContext;
        mEnvironment = pEnvironment;
        mRenewable = new ArrayList<>();
    }

    public void setSampleRecord(SampleRecord pSampleRecord) {
        mSampleRecord = pSampleRecord;
        notifyDataSetChanged();
    }

    public void setRenewable(List<AppointmentBeans> pRenewable) {
        mRenewable = pRenewable;
        notifyDataSetChanged();
    }

    public SelectedListener getSelectedListener() {
        return selectedListener;
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    @Override
    public RenewableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bottom_detail, parent, false);
        return new RenewableViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RenewableViewHolder holder, final int position) {
        // The appointment of the current sample, against which each row's prescription is
        // compared.
        AppointmentBeans sampleAppointment = mSampleRecord.getAppointment();
        AppointmentBeans current = mRenewable.get(position);

        // Views are cleared first, so a background file load starts for every bind.
        holder.imgView.setImageDrawable(null);
        holder.pdfView.recycle();
        if (holder.imgView.getDrawable() == null || !holder.pdfView.isRecycled()) {
            // The task gets this row's appointment and views, and its result is drawn straight
            // into those views.
            new PrescriptionFileSync(mContext, mEnvironment, holder.imgView, holder.pdfView).execute(current);
        }
        // Rows without a current file name show the checkbox unchecked.
        if (current.getPrescription().getCurrentFileName() != null) {
            // The row is checked only when the sample's prescription has an original whose current
            // file name equals this row's; for example, original "a.jpg" against row "a.jpg" is
            // checked, and any null along the chain gives unchecked.
            if (sampleAppointment.getPrescription() != null
                    && sampleAppointment.getPrescription().getOriginal() != null
                    && sampleAppointment.getPrescription().getOriginal().getCurrentFileName() != null
                    && sampleAppointment.getPrescription().getOriginal().getCurrentFileName().equals(current.getPrescription().getCurrentFileName())) {
                holder.checkbox.setImageResource(R.drawable.ic_checkbox_checked);
            } else {
                holder.checkbox.setImageResource(R.drawable.ic_checkbox_uncheck);
            }
        } else {
            holder.checkbox.setImageResource(R.drawable.ic_checkbox_uncheck);
        }
        if (current.getPrescription().getDateRenewal() != null) {
            // Uses the device's locale-dependent short date format for the validity date in the
            // label.
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getDateFormat(mContext.getApplicationContext());
            holder.label.setText(mContext.getResources().getString(R.string.appointment_label_attachment_prescription_validity_date, timeFormat.format(current.getPrescription().getDateRenewal())));
        } else {
            holder.label.setText(null);
        }

        // Linking list item with actions (menu)
        if (!sampleAppointment.isOver() && (sampleAppointment.getPrescription() == null || sampleAppointment.getPrescription().getCurrentFileName() == null)) {

            // The click passes the position captured at bind time, not a live adapter position.
            holder.itemView.setOnClickListener(v -> {
                if (selectedListener != null) {
                    selectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, position);
                }
            });
            // Fullscreen button triggers the long-press action
            holder.fullscreen.setOnClickListener(v -> selectedListener.onLongPressItem(mContext, mEnvironment, holder.itemView, position));
        } else {
            // Listeners are cleared so a recycled row does not keep actions from an earlier bind.
            holder.itemView.setOnClickListener(null);
            holder.fullscreen.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mRenewable.size();
    }

    public AppointmentBeans getItem(int position) {
        return mRenewable.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches the five row views, looked up once per inflated row_bottom_detail layout.
     */
    class RenewableViewHolder extends RecyclerView.ViewHolder {

        ImageView checkbox;
        ImageView imgView;
        PDFView pdfView;
        TextView label;
        ImageView fullscreen;

        RenewableViewHolder(View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.row_checkbox);
            imgView = itemView.findViewById(R.id.row_image);
            pdfView = itemView.findViewById(R.id.row_pdf);
            label = itemView.findViewById(R.id.row_label);
            fullscreen = itemView.findViewById(R.id.row_fullscreen);
        }
    }

    /**
     * Makes sure a row's prescription file is present locally and then shows it: doIt prepares the
     * appointment and onSuccessExecute draws it.
     */
    private static class PrescriptionFileSync extends PadAsyncTask<AppointmentBeans, Void, AppointmentBeans> {
        /**
         * The image view is held weakly, while the PDF view is held strongly.
         */
        private WeakReference<ImageView> mImageView;
        private PDFView mPdfView;

        PrescriptionFileSync(Context pContext, Environment pEnvironment, ImageView pImageView, PDFView pPdfView) {
            super(pContext, pEnvironment);
            mImageView = new WeakReference<>(pImageView);
            mPdfView = pPdfView;
        }

        @Override
        protected AppointmentBeans doIt(AppointmentBeans... params) throws DaoException, LoginException, UpdateException, ResetException {
            // Only the first parameter is used.
            AppointmentBeans appointmentBeans = params[0];
            // Returns null when the prescription has no current file, so nothing is drawn.
            if (appointmentBeans.getPrescription().getCurrentFileName() != null) {
                // A set link is taken as a file under the app's files directory and is used
                // without downloading.
                if (appointmentBeans.getPrescription().getLink() != null) {
                    return appointmentBeans;
                } else {
                    try {
                        EnclosureDaoImpl enclosureDao = new EnclosureDaoImpl(getContext());
                        // download works on the prescription object itself; onSuccessExecute
                        // checks its link again, since only a set link leads to drawing.
                        enclosureDao.download(getEnvironment(), appointmentBeans.getPrescription());
                        return appointmentBeans;

                    } catch (HttpStatusCodeException ex) {
                        // An HTTP error status gives no preview instead of failing the task; the
                        // other declared exceptions leave doIt.
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(AppointmentBeans appointmentBeans) {
            if (appointmentBeans != null && appointmentBeans.getPrescription().getLink() != null) {
                PrescriptionBeans prescriptionBeans = appointmentBeans.getPrescription();
                // The link is a path relative to the app's private files directory.
                File file = new File(getContext().getFilesDir(), prescriptionBeans.getLink());
                // The extension comes from the original prescription's file name when there is
                // one, and otherwise from this prescription's own name.
                String tmpFileName = (prescriptionBeans.getOriginal() != null) ?
                        prescriptionBeans.getOriginal().getOriginalFileName() : prescriptionBeans.getOriginalFileName();
                // Takes the text after the last dot: "scan.PDF" gives "PDF", which matches
                // case-insensitively, while a name without a dot gives the whole name.
                String extension = tmpFileName.substring(tmpFileName.lastIndexOf(".") + 1);
                if (extension.equalsIgnoreCase("pdf")) {
                    // Only the first page is rendered as the row preview.
                    mPdfView.fromFile(file).pages(0).load();
                } else {
                    // compute default size
                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                    // Converts 44dp to pixels for this screen, for example 132 px at density 3.0;
                    // Glide resizes the bitmap to a square of that size.
                    int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0F, getContext().getResources().getDisplayMetrics());
                    RequestOptions options = new RequestOptions().override(pixels, pixels);

                    // only load while the activity is still alive and active
                    if (!((Activity) getContext()).isDestroyed() && AppointmentActivity.isActive()) {
                        // Glide gets the already decoded bitmap, with the size override as its
                        // default options, through the application context; the check above needs
                        // the task's context to be an Activity.
                        Glide.with(getContext().getApplicationContext()).applyDefaultRequestOptions(options).load(b).into(mImageView.get());
                    }
                }
            }
        }
    }
}
