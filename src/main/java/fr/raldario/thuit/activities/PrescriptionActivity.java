/*
 * Shows and edits the prescription of one appointment held in a SampleRecord, which arrives
 * through the intent extras and goes back to the caller as the activity result. onCreate reads the
 * record, starts a download when only a server file name is known, renders the date and renewal
 * controls, and may open the camera at once. A camera result replaces the prescription's file
 * fields, starts FileSync and refreshes every view. The three update methods re-read mSampleRecord
 * each time, so they must run again after any change to the prescription; the inner download task
 * calls updatePreview once it finishes.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.FileSync;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.web.client.HttpStatusCodeException;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class PrescriptionActivity extends ThuitActivity {
    /**
     * Key for the serialized SampleRecord in the launch extras, in the saved instance state and in
     * the result intent built by backAction.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.PrescriptionActivity.record";
    private static final String TAG = "fr.raldario";
    /**
     * The record being edited; every view is drawn from its appointment's prescription, and this
     * same object is returned to the caller.
     */
    private SampleRecord mSampleRecord;
    private ImageView mImgViewPrescription;
    private PDFView mPdfViewPrescription;
    private TextView mDatePrescriptionLabel;
    private EditText mDatePrescriptionValue;
    private CheckBox mCbRenewable;
    private EditText mEtRenewable;
    private ProgressBar mProgress;
    /**
     * Static flag, set in onCreate and cleared in onDestroy; updatePreview does nothing while it
     * is false, so a preview is not loaded after the screen is gone. Being static, one value is
     * shared by all instances.
     */
    private static boolean active;


    @Override protected void onCreate(Bundle savedInstanceState) {
        Bundle extras;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription);

        // After a recreation the saved bundle holds the record stored by onSaveInstanceState, so
        // edits made before it survive; on first launch the extras from newInstance are used.
        extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;

        // Precondition: the bundle must hold a SampleRecord whose appointment has a non-null
        // prescription, since both are dereferenced below without checks.
        mSampleRecord = (SampleRecord) extras.getSerializable(EXTRA_RECORD);
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        PrescriptionBeans prescription = appointment.getPrescription();


        mDatePrescriptionLabel = findViewById(R.id.prescription_date_label);
        mDatePrescriptionValue = findViewById(R.id.prescription_date_value);
        mCbRenewable = findViewById(R.id.prescription_renawable_checkbox);
        mEtRenewable = findViewById(R.id.prescription_renawable_date);

        mImgViewPrescription = findViewById(R.id.prescription_image);
        mPdfViewPrescription = findViewById(R.id.prescription_pdf);
        mProgress = findViewById(R.id.prescription_progressBar);
		
		// Si la prescription possède un nom de fichier mais pas de fichier -> Download
        if(prescription.getLink()==null && prescription.getCurrentFileName() != null) {
            // The download runs asynchronously: the task hides both viewers, shows the progress
            // bar and calls updatePreview when the file is fetched.
            new PrescriptionFileSync(this, mEnvironment, mImgViewPrescription, mPdfViewPrescription, mProgress).execute(appointment);
        }

        // The hint is set before the field is filled so an empty date shows the expected pattern.
        initPrecriptionDate();
        updateRenewable();

        // Si rdv non terminé et pas de fichier valide -> Appareil photo
        if(!appointment.isOver() && prescription.getOriginalFileName() == null && prescription.getCurrentFileName() == null && prescription.getOriginal() == null) {
            // On an ongoing appointment with no file of any kind, the camera opens straight away
            // instead of showing an empty screen.
            takePhoto();
        }

        FloatingActionButton fab = findViewById(R.id.prescription_camera);
        // The camera button is offered only while the appointment is ongoing and no server-side
        // file name exists; otherwise it is removed from the layout.
        if (!appointment.isOver() && prescription.getCurrentFileName() == null) {
            fab.setOnClickListener(v -> takePhoto());
        } else {
            fab.setVisibility(View.GONE);
        }
        // Must be set before updatePreview, which refuses to draw while the flag is false.
        active = true;
        
        //Display a preview of the document
        if(prescription.getLink() != null) {
            updatePreview();
        }

    }


    private void initPrecriptionDate() {
        // Locale-aware numeric pattern used only as a hint, for example dd/MM/yyyy in a French
        // locale.
        String bestDateTimePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMyyyy");

        mDatePrescriptionValue.setHint(bestDateTimePattern);

        updatePrecriptionDate();
    }

    /**
     * The date field is shown only when the prescription has an original file name or a selected
     * original; it is also disabled once the appointment is over, whatever its visibility.
     */
    private void updatePrecriptionDate() {
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        PrescriptionBeans prescription = appointment.getPrescription();

        boolean selected = prescription.getOriginal() != null;
        boolean original = prescription.getOriginalFileName() != null;

        if (original || selected) {
            mDatePrescriptionLabel.setVisibility(View.VISIBLE);
            mDatePrescriptionValue.setVisibility(View.VISIBLE);

            if (prescription.getPrescriptionDate() != null) {
                String bestDateTimePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMMyyyy");
                java.text.DateFormat df = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault());
                // Formatted in UTC because onPrescriptionDateClick stores midnight UTC; a local
                // zone west of UTC would otherwise show the previous day.
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                mDatePrescriptionValue.setText(df.format(prescription.getPrescriptionDate()));
            } else {
                mDatePrescriptionValue.setText(null);
            }

            // The label takes the mandatory colour only when the catalog says this field applies
            // to the record and no date has been entered yet.
            if (mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_PRESCRIPTION_DATE, mEnvironment)
                    && prescription.getPrescriptionDate() == null) {
                mDatePrescriptionLabel.setTextColor(getResources().getColor(R.color.constant_mandatory_gradient));
            } else {
                mDatePrescriptionLabel.setTextColor(getResources().getColor(android.R.color.black));
            }
        } else {
            mDatePrescriptionLabel.setVisibility(View.GONE);
            mDatePrescriptionValue.setVisibility(View.GONE);
            mDatePrescriptionValue.setText(null);
        }


        mDatePrescriptionValue.setEnabled(!appointment.isOver());
    }

    /**
     * Renders the renewal checkbox and date. Traced cases: a selected original gives checked,
     * visible and locked; an original file name with a renewal date gives checked and editable
     * unless the appointment is over or a current file name exists; an original without renewal
     * gives an unchecked visible box unless locked; with neither, the box is invisible.
     */
    private void updateRenewable() {
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        PrescriptionBeans prescription = appointment.getPrescription();

        boolean selected = prescription.getOriginal() != null;
        boolean original = prescription.getOriginalFileName() != null;
        boolean prescriptionrenewal = original && prescription.getDateRenewal() != null;
        // A selected original always locks both controls; the check below adds ended appointments
        // and server-side files.
        boolean locked = selected;
        if (appointment.isOver() || prescription.getCurrentFileName() != null) {
            locked = true;
        }

        if (selected || prescriptionrenewal) {
            mCbRenewable.setChecked(true);
            mCbRenewable.setVisibility(View.VISIBLE);
            mEtRenewable.setVisibility(View.VISIBLE);
            Date renewal;
            // The selected original's renewal date wins; the prescription's own date is the
            // fallback.
            if (selected && prescription.getOriginal().getDateRenewal() != null) {
                renewal = prescription.getOriginal().getDateRenewal();
            } else {
                renewal = prescription.getDateRenewal();
            }
            // The device medium date format; onActivityResult parses this text back with the same
            // format, so the two must stay the same.
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
            mEtRenewable.setText(renewal != null ? dateFormat.format(renewal) : "");
        } else {
            if (locked || !original) {
                // INVISIBLE rather than GONE keeps the box's space in the layout.
                mCbRenewable.setVisibility(View.INVISIBLE);
            } else {
                mCbRenewable.setVisibility(View.VISIBLE);
            }
            mCbRenewable.setChecked(false);
            mEtRenewable.setVisibility(View.GONE);
            mEtRenewable.setText("");
        }

        mCbRenewable.setEnabled(!locked);
        mEtRenewable.setEnabled(!locked);
    }

    /**
     * Picks the PDF viewer or the image viewer from the extension of the original file name and
     * loads the file named by the link from the app's internal files directory.
     */
    private void updatePreview() {

        AppointmentBeans appointment = mSampleRecord.getAppointment();

            // recuperation de l'objet PrescriptionBeans correspondant à la prescription
            // et del'objet File correspondant au fichier
            if (appointment != null
                    && appointment.getPrescription() != null
                    && appointment.getPrescription().getLink() != null
                    && active) {

                PrescriptionBeans prescription = appointment.getPrescription();
                File file = new File(getFilesDir(), prescription.getLink());
                // The selected original's file name is preferred, because the extension must
                // describe the file actually shown.
                String originalFileName = (prescription.getOriginal() != null
                        && prescription.getOriginal().getOriginalFileName() != null) ? prescription.getOriginal().getOriginalFileName() : prescription.getOriginalFileName();
                String extension = null;

                if (originalFileName != null) {
                    // Takes the text after the last dot; with no dot lastIndexOf is -1, so the
                    // whole name is kept, e.g. "scan" stays "scan" and falls to the image branch,
                    // while "scan.PDF" gives "PDF" and matches the case-insensitive test.
                    extension = originalFileName.substring(originalFileName.lastIndexOf('.') + 1);
                }

                if (extension != null && extension.equalsIgnoreCase("pdf")) {
                    mImgViewPrescription.setVisibility(View.GONE);
                    mPdfViewPrescription.setVisibility(View.VISIBLE);
                    mPdfViewPrescription.fromFile(file).load();
                } else {
                    mImgViewPrescription.setVisibility(View.VISIBLE);
                    mPdfViewPrescription.setVisibility(View.GONE);
                    // The placeholder is shown while Glide decodes the file.
                    RequestOptions pad = new RequestOptions()
                            .placeholder(R.drawable.progress_horizontal_thuit);
                    // Glide will not start a load for a destroyed activity, and the download task
                    // can call this after the screen closes.
                    if (!isDestroyed()) {
                        Glide.with(this).setDefaultRequestOptions(pad).
                                load(file)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(mImgViewPrescription);
                    }
                }
            }

    }


    @Override protected void onDestroy() {
        // Cleared before the parent teardown so any later updatePreview call is ignored.
        active = false;
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the outcome to Nammu so the PermissionCallback given to the camera or call
        // check receives it.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the record with its unsaved edits; onCreate prefers this bundle over the launch
        // extras.
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * Builds the launch intent; the caller should use startActivityForResult to receive the edited
     * record from backAction.
     */
    public static Intent newInstance(Context pContext, SampleRecord pSampleRecord) {
        Intent intent = new Intent(pContext, PrescriptionActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_RECORD, pSampleRecord);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Also re-run after a camera result through invalidateOptionsMenu, so the delete entry follows
     * the new file state.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_prescription, menu);

        AppointmentBeans appointment = mSampleRecord.getAppointment();

        // Without a configured emergency number, the call entry is hidden.
        if(mEnvironment.getEmergencyPhone() == null) {
            MenuItem emergencyItem = menu.findItem(R.id.action_apps_call);
            emergencyItem.setVisible(false);
        }

        // Delete is offered only for a local file on an ongoing appointment with no server-side
        // file name.
        boolean remove = (appointment.getPrescription().getLink() != null)
                && (!appointment.isOver())
                && (appointment.getPrescription().getCurrentFileName() == null);


        MenuItem menuRemove = menu.findItem(R.id.action_delete);
        menuRemove.setVisible(remove);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar home button returns the record exactly as the back key does.
        if (id == android.R.id.home) {
            backAction();
            return true;
        }

        if (id == R.id.action_apps_call) {
            Bundle bundle = new Bundle();
            // An analytics select_content event is logged before the permission is even checked,
            // so refused calls are counted too.
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "emergency phone call");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override public void permissionGranted() {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // The number is wrapped in a tel URI, e.g. 112 becomes tel:112; ACTION_CALL
                    // dials at once, hence the permission check.
                    callIntent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(callIntent);
                }

                @Override public void permissionRefused() {
                    AlertDialog alertDialog = new AlertDialog.Builder(PrescriptionActivity.this)
                            .setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null).create();
                    alertDialog.show();
                }
            });

            return true;
        }
        if (id == R.id.action_delete) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(R.string.prescription_label_delete_alert_message)
                    .setPositiveButton(R.string._yes, (dialog, which) -> {
                        // The prescription is replaced by an empty bean and the screen closes at
                        // once, so the caller gets the record without a prescription; no file on
                        // disk is removed here.
                        mSampleRecord.getAppointment().setPrescription(new PrescriptionBeans());
                        backAction();

                    })
                    .setNegativeButton(R.string._no, null);
            builder.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * Both back paths end here and always report RESULT_OK with the record, so edits reach the
     * caller without a separate save step.
     */
    private void backAction() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, mSampleRecord);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Opens the camera with the filter chosen in the environment parameters; request code 2 is the
     * one onActivityResult handles.
     */
    public void takePhoto() {
        PermissionRequest.checkCameraPermission(this, R.string.permission_label_camera_rationale_photo, new PermissionCallback() {
            @Override public void permissionGranted() {
                ThuitParamsBeans.PrescriptionFilter prescriptionFilter;
                FilterActivity.Filter filter;

                prescriptionFilter = mEnvironment.getParams().getPrescriptionFilter();
                // Only GREYSCALE and BLACK_WHITE are mapped; any other value uses the unfiltered
                // image.
                switch (prescriptionFilter) {
                    case GREYSCALE:
                        filter = FilterActivity.Filter.GREYSCALE;
                        break;
                    case BLACK_WHITE:
                        filter = FilterActivity.Filter.BLACK_WHITE;
                        break;
                    default:
                        filter = FilterActivity.Filter.ORIGINAL;
                        break;
                }

                Intent prescriptionActivityIntent = CameraActivity.newInstance(PrescriptionActivity.this, true, filter, FilterActivity.Scale.SCALE4);
                startActivityForResult(prescriptionActivityIntent, 2);
            }

            @Override public void permissionRefused() {
                AlertDialog alertDialog = new AlertDialog.Builder(PrescriptionActivity.this)
                        .setTitle(getString(R.string._error))
                        .setMessage(getString(R.string.permission_error_camera))
                        .setPositiveButton(android.R.string.ok, null).create();
                alertDialog.show();
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppointmentBeans appointment = mSampleRecord.getAppointment();

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                PrescriptionBeans prescription = mSampleRecord.getAppointment().getPrescription();
                // The camera returns a file name under this key; it becomes both the link and the
                // original name, and every upload, sync, server and date field is reset for the
                // new file.
                String filename = data.getStringExtra("fr.raldario.thuit.activities.CameraActivity.filename");

                prescription.setLink(filename);
                prescription.setOriginalFileName(filename);
                prescription.setUploaded(false);
                prescription.setDateO(null);
                prescription.setSync(false);
                prescription.setDateRenewal(null);
                prescription.setCurrentFileName(null);
                prescription.setPrescriptionDate(null);
                // A renewal already ticked is carried over: without a selected original, the
                // displayed text is parsed back into a date; a parse failure is reported to
                // Crashlytics and the renewal stays null.
                if (mCbRenewable.isChecked()) {
                    if (appointment.getPrescription().getOriginal() == null) {
                        String enteredDate = mEtRenewable.getText().toString();
                        if (!enteredDate.isEmpty()) {
                            try {
                                prescription.setDateRenewal(
                                        android.text.format.DateFormat.getMediumDateFormat(getApplicationContext()).parse(enteredDate));
                            } catch (ParseException exc) {
                                FirebaseCrashlytics.getInstance().recordException(exc);
                            }
                        }
                    } else {
                        prescription.setDateRenewal(null);
                    }
                }
                // The new photo replaces any selected original, so it is detached.
                prescription.setOriginal(null);
                appointment.setPrescription(prescription);

                FileSync fileSync = new FileSync(this, mEnvironment);
                // FileSync receives the prescription that was just updated above.
                fileSync.execute(mSampleRecord.getAppointment().getPrescription());

                Logger.log(LogLevel.DEBUG, this, mEnvironment, "New prescription", getClass(), "onActivityResult");
            }

            // The refresh runs for any successful result, not only for request 2.
            updatePrecriptionDate();
            updateRenewable();
            updatePreview();
            invalidateOptionsMenu();
        }
    }

    /**
     * Opens a picker on the stored prescription date, or on the current moment when none is set.
     */
    public void onPrescriptionDateClick(final View v) {
        if (v.getId() == R.id.prescription_date_value) {
            final PrescriptionBeans precription = mSampleRecord.getAppointment().getPrescription();
            Date currentDate;
            if (precription.getPrescriptionDate() == null) {
                Calendar date = Calendar.getInstance();
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                currentDate = new Date();
            } else {
                currentDate = precription.getPrescriptionDate();
            }
            DatePicker datePicker = DatePicker.newInstance(currentDate, null, new Date(), true);

            datePicker.setCallBack(new DatePickerDialog.OnDateSetListener() {
                @Override public void onDateSet(android.widget.DatePicker datePicker, int year, int month, int day) {
                    // A year of 0 is taken as the user clearing the date.
                    if (year == 0) {
                        precription.setPrescriptionDate(null);
                    } else {
                        Calendar date = Calendar.getInstance();
                        date.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // Stored as midnight UTC, matching the UTC formatting in
                        // updatePrecriptionDate so the same calendar day is displayed.
                        date.set(year, month, day, 0, 0, 0);
                        precription.setPrescriptionDate(date.getTime());
                    }
                    updatePrecriptionDate();
                    Logger.log(LogLevel.DEBUG, PrescriptionActivity.this, mEnvironment, "Prescription date : " + precription.getPrescriptionDate(), getClass(), "datePicker");
                }
            });

            datePicker.show(getFragmentManager(), "Date Picker");
        }
    }

    /**
     * Opens a picker on the stored renewal date, or on today at midnight local time when none is
     * set.
     */
    public void onRenewableDateClick(final View v) {
        if (v.getId() == R.id.prescription_renawable_date) {
            final PrescriptionBeans precription = mSampleRecord.getAppointment().getPrescription();
            Date currentDate;
            if (precription.getDateRenewal() == null) {
                Calendar date = Calendar.getInstance();
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                currentDate = date.getTime();
            } else {
                currentDate = precription.getDateRenewal();
            }
            DatePicker datePicker = DatePicker.newInstance(currentDate, new Date(System.currentTimeMillis() - 1000), null, true);

            datePicker.setCallBack(new DatePickerDialog.OnDateSetListener() {
                @Override public void onDateSet(android.widget.DatePicker datePicker, int year, int month, int day) {
                    if (year == 0) {
                        precription.setDateRenewal(null);
                    } else {
                        Calendar date = new GregorianCalendar();
                        // Stored at 23:59:59 local time so the whole chosen day counts as within
                        // the renewal.
                        date.set(year, month, day, 23, 59, 59);
                        precription.setDateRenewal(date.getTime());
                    }
                    updateRenewable();
                    Logger.log(LogLevel.DEBUG, PrescriptionActivity.this, mEnvironment, "Renewable date : " + precription.getDateRenewal(), getClass(), "datePicker");
                }
            });

            datePicker.show(getFragmentManager(), "Date Picker");
        }
    }


    /**
     * Ticking sets renewal to now, refreshes so the date field becomes visible, then opens the
     * picker; unticking clears the date and hides the keyboard.
     */
    public void onRenewablePressed(final View v) {
        AppointmentBeans appointment = mSampleRecord.getAppointment();

        if (mCbRenewable.isChecked()) {
            appointment.getPrescription().setDateRenewal(new Date());
        } else {
            appointment.getPrescription().setDateRenewal(null);
        }
        updateRenewable();

        if (mCbRenewable.isChecked()) {
            onRenewableDateClick(mEtRenewable);
            Logger.log(LogLevel.DEBUG, PrescriptionActivity.this, mEnvironment, "Renewable selected", getClass(), "renewablePressed");
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Logger.log(LogLevel.DEBUG, PrescriptionActivity.this, mEnvironment, "Renewable unselected", getClass(), "renewablePressed");
        }
    }

    /**
     * Inner, non-static task: it reads the activity's environment and calls its updatePreview, so
     * it holds the activity for the length of the download.
     */
    class PrescriptionFileSync extends PadAsyncTask<AppointmentBeans, Void, AppointmentBeans> {
        private PDFView mPdfView;
        private ImageView mImageView;
        private ProgressBar mProgressBar;
        /**
         * Kept by doIt so onSuccessExecute can show the server's message when the result is null.
         */
        private HttpStatusCodeException mHttpError;

        PrescriptionFileSync(Context pContext, Environment pEnvironment, ImageView pImageView, PDFView pPdfView, ProgressBar pProgressBar) {
            super(pContext, pEnvironment);
            this.mImageView = pImageView;
            this.mPdfView = pPdfView;
            this.mProgressBar = pProgressBar;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            // Both viewers are hidden so a stale preview is not shown while the download runs.
            mPdfView.setVisibility(View.GONE);
            mImageView.setVisibility(View.GONE);
            if(mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Downloads only while the link is still null; an HTTP error status is stored and reported
         * as a null result instead of being thrown.
         */
        @Override protected AppointmentBeans doIt(AppointmentBeans... pAppointment) throws DaoException, LoginException, ResetException, UpdateException {

            AppointmentBeans appointment = pAppointment[0];

            if (appointment.getPrescription().getLink() == null) {

                try {
                    (new EnclosureDaoImpl(getContext())).download(PrescriptionActivity.this.mEnvironment, appointment);
                } catch (HttpStatusCodeException exc) {
                    mHttpError = exc;
                    appointment = null; // TODO Synchro qui n'a pas aboutie grace au serveur
                }
            }
            return appointment;
        }

        @Override protected void onSuccessExecute(final AppointmentBeans pResult) {
            // A null result reports the HTTP error. Otherwise the preview is drawn from
            // mSampleRecord, and only when it has a link.
            if (pResult == null) {
                // The error dialog is skipped when the activity is already destroyed, since a
                // dialog cannot be attached to it.
                if (!PrescriptionActivity.this.isDestroyed()) {
                    new AlertDialog.Builder(PrescriptionActivity.this)
                            .setTitle(PrescriptionActivity.this.getString(R.string._error))
                            .setMessage(mHttpError.getMessage())
                            .setPositiveButton(android.R.string.ok, null).create().show();
                }
                return;
            }
            updatePreview();
        }

        @Override protected void onPostExecute(AsyncTaskResult<AppointmentBeans> pAppointmentBeansAsyncTaskResult) {
            super.onPostExecute(pAppointmentBeansAsyncTaskResult);

            // The progress bar is hidden once the base post-execute step has run.
            if(mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

}
