/*
 * Builds and handles a patient's context menu, with the items shown chosen by a bit mask of
 * options and by whether the patient has a death date. fill must run before onSelectedItem,
 * because it stores the patient, context and environment in fields that every handler reads. Each
 * item id equals its flag value, so onSelectedItem switches on the same numbers that fill used.
 * The handlers open activities, place calls after a permission check, launch navigation, or store
 * the device position locally. They can also set or clear the death date, which saves the patient
 * locally, sends it through PatientSave and then notifies the optional callback.
 */
package fr.raldario.thuit.activities.menu;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.slc_med_core.util.GeocodingUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AesActivity;
import fr.raldario.thuit.activities.AnalysisResultsActivity;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.BookingActivity;
import fr.raldario.thuit.activities.PermissionRequest;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import pl.tajchert.nammu.PermissionCallback;

/**
 * The context given to fill must be an Activity, since the call and death-date handlers cast it to
 * one.
 */
public class PatientMenu implements ThuitMenu<PatientBeans> {

    private static final String TAG = "fr.raldario";

    /**
     * Each flag is a distinct power of two so options combine with bitwise OR, for example
     * NEW_SAMPLE | PHONE = 5 shows only those two items.
     */
    public static final int NEW_SAMPLE = 1;
    public static final int NEW_APPOINTMENT = 2;
    public static final int PHONE = 4;
    public static final int MOBILE = 8;
    public static final int NAVIGATION = 16;
    public static final int LOCATION = 32;
    public static final int ANALYSIS_RESULT = 64;
    public static final int AES = 128;
    public static final int DCD = 256;

    /**
     * Bit mask tested with & in fill; a cleared bit hides that item whatever the patient data.
     */
    private final int mMenuOption;
    private PatientMenuCallBack mCallback;
    /**
     * These three fields are null until fill assigns them; the handlers and PatientSave rely on
     * them being set.
     */
    private PatientBeans mPatient;
    private Context mContext;
    private Environment mEnvironment;

    public PatientMenu() {
        // 511 is 1+2+4+...+256, every flag set, so the default constructor enables all nine
        // options.
        this(511);
    }

    public PatientMenu(int pMenuOption) {
        mMenuOption = pMenuOption;
    }

    public void setCallback(PatientMenuCallBack pCallback) {
        this.mCallback = pCallback;
    }

    @Override
    public void fill(Context pContext, Environment pEnvironment, Menu pMenu, PatientBeans pPatient) {
        // Only a ContextMenu is accepted; any other Menu passed in makes this cast throw
        // ClassCastException.
        ContextMenu menu = (ContextMenu) pMenu;
        mPatient = pPatient;
        mContext = pContext;
        mEnvironment = pEnvironment;

        // A null office becomes a null filter passed to the analysis result count below.
        String officeServerPK = (pEnvironment.getOffice() != null) ? mEnvironment.getOffice().getServerPK() : null;

        menu.setHeaderTitle(pPatient.getName() + " " + pPatient.getFirstName());
        // A living patient can get every option, while a deceased one gets at most the revive
        // item, which shares id 256 with the kill item.
        if (mPatient.getDeathday() == null) {
            if ((mMenuOption & NEW_SAMPLE) != 0) {
                menu.add(0, 1, 0, mContext.getString(R.string.patient_menu_label_new_sample));
            }
            if ((mMenuOption & NEW_APPOINTMENT) != 0) {
                menu.add(0, 2, 0, mContext.getString(R.string.patient_menu_label_new_appointment));
            }
            // Phone items need a non-null number and use the number itself as the title.
            if ((mMenuOption & PHONE) != 0 && mPatient.getPhone() != null) {
                menu.add(0, 4, 0, mPatient.getPhone());
            }
            if ((mMenuOption & MOBILE) != 0 && mPatient.getPortablePhone() != null) {
                menu.add(0, 8, 0, mPatient.getPortablePhone());
            }
            // Navigation is offered only when the geocoded address text is not empty.
            if ((mMenuOption & NAVIGATION) != 0 && !GeocodingUtils.getAddress(mPatient).isEmpty()) {
                menu.add(0, 16, 0, mContext.getString(R.string.patient_menu_label_gps));
            }
            if ((mMenuOption & LOCATION) != 0) {
                menu.add(0, 32, 0, mContext.getString(R.string.patient_menu_label_latlng));
            }
            if ((mMenuOption & ANALYSIS_RESULT) != 0) {
                // Starts at 0 so the item still appears, with a zero count, when the DAO count
                // fails.
                Long countAnalysisResult = 0L;
                try {
                    countAnalysisResult = new AnalysisResultHeaderDaoImpl(pContext).count(mEnvironment, mEnvironment.getSampler().getServerPK(), mPatient.getServerPK(), officeServerPK, Boolean.FALSE);
                } catch (DaoException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                // The count is both the plural selector and the format argument, so 3 results
                // picks the plural form for 3 and inserts 3.
                menu.add(0, 64, 0, mContext.getResources().getQuantityString(R.plurals.patient_menu_label_analysis_result, countAnalysisResult.intValue(), countAnalysisResult.intValue()));
            }
            if ((mMenuOption & AES) != 0) {
                menu.add(0, 128, 0, mContext.getString(R.string.patient_menu_label_aes));
            }
            if ((mMenuOption & DCD) != 0) {
                MenuItem item = menu.add(0, 256, 0, mContext.getString(R.string.patient_menu_label_kill));
                // The span covers the whole title, from 0 to its length, turning the entire label
                // red.
                SpannableString s = new SpannableString(item.getTitle().toString());
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                item.setTitle(s);
            }
        } else {
            if ((mMenuOption & DCD) != 0) {
                MenuItem item = menu.add(0, 256, 0, mContext.getString(R.string.patient_menu_label_revive));
                SpannableString s = new SpannableString(item.getTitle().toString());
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                item.setTitle(s);
            }
        }
    }

    @Override
    public boolean onSelectedItem(MenuItem pItem) {
        Intent intent;
        // Ids match the flag values used in fill; any id, including unknown ones, returns true and
        // so counts as handled.
        switch (pItem.getItemId()) {
            case 1:
                newSample();
                break;
            case 2:
                newAppointment();
                break;
            case 4:
                call(mPatient.getPhone());
                break;
            case 8:
                call(mPatient.getPortablePhone());
                break;
            case 16:
                navigation();
                break;
            case 32:
                location();
                break;
            case 64:
                intent = AnalysisResultsActivity.newInstance(mContext, mPatient);
                mContext.startActivity(intent);
                break;
            case 128:
                intent = AesActivity.newInstance(mContext, mPatient);
                mContext.startActivity(intent);
                break;
            case 256:
                kill();
                break;
        }
        return true;
    }

    private void newSample() {
        // The sample record is built for the environment's sampler and this patient, then opened
        // in the appointment screen.
        SampleRecordFactory sampleRecordFactory = new SampleRecordFactory(mContext, mEnvironment);
        sampleRecordFactory.withSampler(mEnvironment.getSampler()).withPatient(mPatient);
        SampleRecord sampleRecord = sampleRecordFactory.build();
        mContext.startActivity(AppointmentActivity.newInstance(mContext, sampleRecord));
    }

    private void newAppointment() {
        Intent intent = BookingActivity.newInstance(mContext, mPatient);
        mContext.startActivity(intent);
    }

    private void call(final String pPhone) {
        Bundle bundle = new Bundle();
        // The analytics event is logged before the permission check, so it is recorded even when
        // the call never happens.
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "patient call");
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // The call intent starts only after permission is granted; a refusal shows an error dialog
        // instead.
        PermissionRequest.checkCallPermission((Activity) mContext, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                Intent intent = new Intent(Intent.ACTION_CALL);
                // Builds a tel: URI from the raw number, for example tel:0102030405.
                intent.setData(Uri.parse(String.format("tel:%s", pPhone)));
                mContext.startActivity(intent);
            }

            @Override
            public void permissionRefused() {
                new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string._error))
                        .setMessage(mContext.getString(R.string.permission_error_phone))
                        .setPositiveButton(android.R.string.ok, null).create().show();
            }
        });
    }

    private void navigation() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "patient gps");
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        String uriText = GeocodingUtils.getNavigationUri(mPatient);
        // Without a navigation URI the user gets a toast and nothing is launched.
        if (uriText == null) {
            Toast.makeText(mContext, mContext.getString(R.string.patient_menu_error_destination), Toast.LENGTH_LONG).show();
            return;
        }
        Uri gmmIntentUri = Uri.parse(uriText);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Restricting the intent to the Google Maps package means resolveActivity returns null
        // when Maps is absent, and then nothing starts and no message is shown.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(mapIntent);
        }
    }

    private void location() {
        // savePosition runs only on the yes button; no just closes the dialog.
        new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.patient_menu_label_location_title))
                .setMessage(mContext.getString(R.string.patient_menu_label_location))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> savePosition())
                .create().show();
    }

    private void savePosition() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        LatLng latLng = GeocodingUtils.getMyLocation(locationManager, mContext);
        // A null position means no fix was available, so nothing is written.
        if (latLng == null) {
            Toast.makeText(mContext, mContext.getString(R.string.patient_menu_error_location), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            PatientDaoImpl patientDao = new PatientDaoImpl(mContext);
            // Reloads the stored row so only latitude and longitude change in the database.
            // mPatient is then given the same coordinates.
            PatientBeans patient = patientDao.find(mEnvironment, mPatient.getPK());
            patient.setLatitude(latLng.latitude);
            patient.setLongitude(latLng.longitude);
            patientDao.update(mEnvironment, patient);
            mPatient.setLatitude(latLng.latitude);
            mPatient.setLongitude(latLng.longitude);
        } catch (DaoException ex) {
            Log.e(TAG, "error", ex);
            Toast.makeText(mContext, mContext.getString(R.string._error), Toast.LENGTH_LONG).show();
        }
    }

    private void kill() {
        // A null death date means the item marks the patient dead through a date picker; otherwise
        // it revives them straight away.
        if (mPatient.getDeathday() == null) {
            // The picker opens on today's date.
            DatePicker datePicker = DatePicker.newInstance(null, new Date());
            DatePickerDialog.OnDateSetListener mListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar calendar = new GregorianCalendar();
                    // Stores midnight UTC of the chosen day; monthOfYear is zero-based as Calendar
                    // expects, so 2 means March.
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                    mPatient.setDeathday(calendar.getTime());
                    // Marked unsynced before the local update so the stored row shows it still has
                    // to reach the server.
                    mPatient.setSync(false);
                    try {
                        PatientDaoImpl patientDao = new PatientDaoImpl(mContext);
                        patientDao.update(mEnvironment, mPatient);

                        // The server save starts only after the local update succeeds, because a
                        // DaoException skips it.
                        PatientSave patientSave = new PatientSave(mContext, mEnvironment);
                        patientSave.execute(mPatient);
                    } catch (DaoException e) {
                        Log.e(TAG, "Impossible de sauvegarder le patient", e);
                    }
                    // The callback gets action 256 whether or not the save succeeded.
                    closeMenu(256);
                }
            };
            datePicker.setCallBack(mListener);
            // Uses the Activity's framework fragment manager, so mContext must be an Activity here
            // as well.
            datePicker.show(((Activity) mContext).getFragmentManager(), "Date Picker");
        } else {
            mPatient.setDeathday(null);
            mPatient.setSync(false);
            try {
                PatientDaoImpl patientDao = new PatientDaoImpl(mContext);
                patientDao.update(mEnvironment, mPatient);
                PatientSave patientSave = new PatientSave(mContext, mEnvironment);
                patientSave.execute(mPatient);
            } catch (DaoException e) {
                Log.e(TAG, "Impossible de sauvegarder le patient", e);
            }
            closeMenu(256);
        }
    }

    /**
     * Does nothing when no callback was set.
     */
    private void closeMenu(int pAction) {
        if (mCallback != null) {
            mCallback.onClose(this, mPatient, pAction);
        }
    }

    /**
     * Inner task that saves the patient through the REST DAO, using the context and environment
     * given to its constructor.
     */
    class PatientSave extends PadAsyncTask<PatientBeans, Void, PatientBeans> {

        public PatientSave(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected PatientBeans doIt(PatientBeans... pEntry) throws DaoException, LoginException, UpdateException, ResetException {
            // Only the first argument is used; execute is always called with one patient.
            PatientBeans patient = pEntry[0];
            // A patient with an external key is saved through saveByExternalPK; otherwise the
            // plain REST save is used.
            if (patient.getExternalPk() != null) {
                return new fr.raldario.slc_med_core.dao.rest.PatientDaoImpl(getContext()).saveByExternalPK(getEnvironment(), patient);
            }
            return new fr.raldario.slc_med_core.dao.rest.PatientDaoImpl(getContext()).save(getEnvironment(), patient);
        }

    }

    /**
     * Tells the owner that an action changed the patient, passing the menu, the patient and the
     * action flag.
     */
    public interface PatientMenuCallBack {
        void onClose(PatientMenu pPatientMenu, PatientBeans pPatient, int pAction);
    }


}
