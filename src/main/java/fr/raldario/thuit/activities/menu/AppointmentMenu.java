/*
 * Builds the context menu for an appointment's patient and runs the action the user picks. Entries
 * are gated by a bit mask fixed at construction, and a patient with a death date gets only a
 * header title. fill must run before onSelectedItem, because fill stores the context, environment
 * and appointment that every action reads. onSelectedItem dispatches on the item id, which equals
 * the option flag, and then always reports the id to the optional close callback. Unlock saves the
 * appointment locally and then pushes it through a background REST task, while other actions start
 * activities, dial, open navigation or store the current position on the patient.
 */
package fr.raldario.thuit.activities.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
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
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.slc_med_core.util.GeocodingUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.AesActivity;
import fr.raldario.thuit.activities.AnalysisResultsActivity;
import fr.raldario.thuit.activities.AppointmentActivity;
import fr.raldario.thuit.activities.BookingActivity;
import fr.raldario.thuit.activities.PermissionRequest;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import pl.tajchert.nammu.PermissionCallback;

public class AppointmentMenu implements ThuitMenu<AppointmentBeans> {

    /**
     * Each option is a distinct power of two, so options combine with | into one mask and are
     * tested with &. Each value is also the menu item id that onSelectedItem switches on. For
     * example, NEW_SAMPLE | PHONE = 9 shows only those two entries.
     */
    public static final int NEW_SAMPLE = 1;
    public static final int NEW_APPOINTMENT = 2;
    public static final int UNLOCK = 4;
    public static final int PHONE = 8;
    public static final int MOBILE = 16;
    public static final int NAVIGATION = 32;
    public static final int LOCATION = 64;
    public static final int ANALYSIS_RESULT = 128;
    public static final int AES = 256;

    private static final String TAG = "fr.raldario";

    /**
     * Fixed at construction, so the menu is filled from the same set of options every time.
     */
    private final int mMenuOption;

    /**
     * Set by fill and read by every action method, so actions require fill to have run first.
     */
    private AppointmentBeans mAppointment;

    private Context mContext;
    private Environment mEnvironment;

    private AppointmentMenuCallBack mCallback;

    public void setCallback(AppointmentMenuCallBack pCallback) {
        this.mCallback = pCallback;
    }

    // All menu options enabled
    public AppointmentMenu() {
        // The mask here is 1+2+4+8+16+32+64+128+256 = 511.
        this(NEW_SAMPLE | NEW_APPOINTMENT | PHONE | MOBILE | NAVIGATION | LOCATION | UNLOCK | ANALYSIS_RESULT | AES);
    }

    public AppointmentMenu(int pMenuOption) {
        mMenuOption = pMenuOption;
    }

    @Override
    public void fill(Context pContext, Environment pEnvironment, Menu pMenu, AppointmentBeans pAppointment) {
        // The cast throws ClassCastException if a plain Menu rather than a ContextMenu is passed.
        ContextMenu contextMenu = (ContextMenu) pMenu;
        mAppointment = pAppointment;
        mContext = pContext;
        mEnvironment = pEnvironment;
        // With no office set, a null key is passed as is to the results count below.
        String officePk = mEnvironment.getOffice() != null ? mEnvironment.getOffice().getServerPK() : null;
        PatientBeans patient = mAppointment.getPatient();
        contextMenu.setHeaderTitle(patient.getName() + " " + patient.getFirstName());
        // Only a patient with no death date gets entries; otherwise the menu has just the name
        // header.
        if (patient.getDeathday() == null) {
            if ((mMenuOption & NEW_SAMPLE) != 0) {
                contextMenu.add(Menu.NONE, NEW_SAMPLE, Menu.NONE, mContext.getString(R.string.patient_menu_label_new_sample));
            }

            if ((mMenuOption & NEW_APPOINTMENT) != 0) {
                contextMenu.add(Menu.NONE, NEW_APPOINTMENT, Menu.NONE, mContext.getString(R.string.patient_menu_label_new_appointment));
            }

            if ((mMenuOption & UNLOCK) != 0 && pAppointment.getStatus().equals(AppointmentBeans.Status.TODO_SAMPLER)) {
                contextMenu.add(Menu.NONE, UNLOCK, Menu.NONE, mContext.getString(R.string.patient_menu_label_unlock));
            }

            // The phone number itself becomes the item title, and the entry is skipped when the
            // number is null.
            if ((mMenuOption & PHONE) != 0) {
                if (patient.getPhone() != null) {
                    contextMenu.add(Menu.NONE, PHONE, Menu.NONE, patient.getPhone());
                }
            }

            if ((mMenuOption & MOBILE) != 0) {
                if (patient.getPortablePhone() != null) {
                    contextMenu.add(Menu.NONE, MOBILE, Menu.NONE, patient.getPortablePhone());
                }
            }

            if ((mMenuOption & NAVIGATION) != 0) {
                // An empty address hides the entry. navigation() separately handles a null URI.
                String address = GeocodingUtils.getAddress(patient);
                if (!address.isEmpty()) {
                    contextMenu.add(Menu.NONE, NAVIGATION, Menu.NONE, mContext.getString(R.string.patient_menu_label_gps));
                }
            }

            if ((mMenuOption & LOCATION) != 0) {
                contextMenu.add(Menu.NONE, LOCATION, Menu.NONE, mContext.getString(R.string.patient_menu_label_latlng));
            }

            if ((mMenuOption & ANALYSIS_RESULT) != 0) {
                // If the DAO fails, the count stays 0 and the entry still appears. nb selects the
                // plural form and is also the format argument, so 3 unreviewed results produce the
                // plural text formatted with 3.
                Long nb = 0L;
                try {
                    AnalysisResultHeaderDaoImpl dao = new AnalysisResultHeaderDaoImpl(pContext);
                    nb = dao.count(mEnvironment, mEnvironment.getSampler().getServerPK(), patient.getServerPK(), officePk, Boolean.FALSE);
                } catch (DaoException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                contextMenu.add(Menu.NONE, ANALYSIS_RESULT, Menu.NONE, mContext.getResources().getQuantityString(R.plurals.patient_menu_label_analysis_result, nb.intValue(), nb.intValue()));
            }

            if ((mMenuOption & AES) != 0) {
                contextMenu.add(Menu.NONE, AES, Menu.NONE, mContext.getString(R.string.patient_menu_label_aes));
            }

        }
    }

    @Override
    public boolean onSelectedItem(MenuItem pItem) {
        // Reads the appointment stored by fill, so calling this before fill throws
        // NullPointerException.
        PatientBeans patient = mAppointment.getPatient();
        Intent intent;
        switch (pItem.getItemId()) {
            case NEW_SAMPLE:
                newSample();
                break;

            case NEW_APPOINTMENT:
                newAppointment();
                break;

            case UNLOCK:
                unlock();
                break;

            case PHONE:
                call(patient.getPhone());
                break;

            case MOBILE:
                call(patient.getPortablePhone());
                break;

            case NAVIGATION:
                navigation();
                break;

            case LOCATION:
                location();
                break;

            case ANALYSIS_RESULT:
                intent = AnalysisResultsActivity.newInstance(mContext, patient);
                mContext.startActivity(intent);
                break;

            case AES:
                intent = AesActivity.newInstance(mContext, patient);
                mContext.startActivity(intent);
                break;
        }

        // The callback gets the item id even for ids the switch does not handle, and returning
        // true consumes the selection.
        closeMenu(pItem.getItemId());

        return true;
    }

    private void newSample() {
        PatientBeans patient = mAppointment.getPatient();
        // Builds a sample record for the current sampler and this patient and opens it in
        // AppointmentActivity.
        SampleRecordFactory pFactory = new SampleRecordFactory(mContext, mEnvironment);
        pFactory.withSampler(mEnvironment.getSampler()).withPatient(patient);
        SampleRecord sample = pFactory.build();
        mContext.startActivity(AppointmentActivity.newInstance(mContext, sample));
    }

    private void newAppointment() {
        PatientBeans patient = mAppointment.getPatient();
        Intent intent = BookingActivity.newInstance(mContext, patient);
        mContext.startActivity(intent);
    }

    /**
     * Sends one appointment to the REST appointment DAO off the UI thread and returns the bean
     * produced by the update.
     */
    class AppointmentSave extends PadAsyncTask<AppointmentBeans, Void, AppointmentBeans> {

        public AppointmentSave(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected AppointmentBeans doIt(AppointmentBeans... params) throws DaoException, LoginException, UpdateException, ResetException {
            // Only the first argument is used.
            AppointmentBeans appointment = params[0];
            fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl dao = new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(AppointmentMenu.this.mContext);
            return dao.update(AppointmentMenu.this.mEnvironment, appointment);
        }
    }

    private void unlock() {
        mAppointment.setSamplerPK(null);
        mAppointment.setStatus(AppointmentBeans.Status.TODO_ESTABLISHMENT);
        mAppointment.setSync(false);
        AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(mContext);
        appointmentDao.update(mEnvironment, mAppointment);
        AppointmentSave task = new AppointmentSave(mContext, mEnvironment);
        task.execute(mAppointment);
        Logger.log(LogLevel.INFO, mContext, mEnvironment, "Synchro après transfert réussi pour le dossier du patient " + mAppointment.getPatient().getExternalPk(), getClass(), "unlock");
    }

    /**
     * Logs an analytics event, then checks the call permission. The context must be an Activity,
     * or the cast throws ClassCastException.
     */
    private void call(final String pPhone) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "patient call");
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        PermissionRequest.checkCallPermission((Activity) mContext, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                Intent intent = new Intent(Intent.ACTION_CALL);
                // ACTION_CALL dials the number directly, which is why the call permission is
                // checked first.
                intent.setData(Uri.parse(String.format("tel:%s", pPhone)));
                mContext.startActivity(intent);
            }

            @Override
            public void permissionRefused() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string._error))
                    .setMessage(mContext.getString(R.string.permission_error_phone))
                    .setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }
        });
    }

    private void navigation() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "patient gps");
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        // A null URI means no usable destination, so the user is told and nothing is launched.
        String url = GeocodingUtils.getNavigationUri(mAppointment.getPatient());
        if (url == null) {
            Toast.makeText(mContext, mContext.getString(R.string.patient_menu_error_destination), Toast.LENGTH_LONG).show();
            return;
        }
        Uri gmmIntentUri = Uri.parse(url);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Restricts the intent to that package. If resolveActivity returns null, that app is
        // absent and nothing happens.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(mapIntent);
        }
    }

    private void location() {
        // Asks for confirmation, and savePosition runs only on the positive button.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.patient_menu_label_location_title))
            .setMessage(mContext.getString(R.string.patient_menu_label_location))
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.yes, (dialog, which) -> savePosition());
        builder.create().show();
    }

    private void savePosition() {
        // A null location stops here with a toast, and no patient data is changed.
        LatLng pos = GeocodingUtils.getMyLocation((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE), mContext);
        if (pos == null) {
            Toast.makeText(mContext, mContext.getString(R.string.patient_menu_error_location), Toast.LENGTH_LONG).show();
            return;
        }
        PatientBeans patient = mAppointment.getPatient();
        try {
            PatientDaoImpl dao = new PatientDaoImpl(mContext);
            // The patient is reloaded from the database and that copy is updated. The patient
            // object held by mAppointment is given the same coordinates.
            PatientBeans db = dao.find(mEnvironment, patient.getPK());
            db.setLatitude(pos.latitude);
            db.setLongitude(pos.longitude);
            dao.update(mEnvironment, db);
            // The in-memory patient is changed only after the database update succeeds. A
            // DaoException from find or update leaves it unchanged.
            patient.setLatitude(pos.latitude);
            patient.setLongitude(pos.longitude);
        } catch (DaoException e) {
            Log.e(TAG, "error", e);
            Toast.makeText(mContext, mContext.getString(R.string._error), Toast.LENGTH_LONG).show();
        }
    }

    private void closeMenu(int pAction) {
        if (mCallback != null) {
            mCallback.onClose(this, mAppointment, pAction);
        }
    }

    /**
     * Called after every selection with the menu, its appointment and the chosen item id.
     */
    public interface AppointmentMenuCallBack {

        void onClose(AppointmentMenu pAppointmentMenu, AppointmentBeans pAppointment, int pAction);
    }
}
