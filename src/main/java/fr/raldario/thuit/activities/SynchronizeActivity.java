/*
 * Lists the appointments not yet synchronized and uploads them one at a time when the user
 * triggers synchronize. onCreate loads the pending list from AppointmentDaoImpl into the adapter.
 * synchronize walks that same list with an iterator shared by a callback: each success or failure
 * starts the next record through synchronizeRecord, and once the iterator is exhausted
 * onSynchronized closes the progress dialog. onSynchronized then stamps the sampler's
 * last-download key and returns the list to the caller. A broadcast receiver, registered while the
 * activity is resumed, refreshes the adapter from the database when a record sync broadcast
 * arrives.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.SynchronizeAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordCallback;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit.services.SyncService;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerDaoImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchronizeActivity extends ThuitActivity {

    /**
     * Key of the result extra set by onSynchronized; it carries the whole list iterated by
     * synchronize, whatever the outcome of each record.
     */
    public final static String EXTRA_APPOINTMENTS = "fr.raldario.thuit.activities.AppointmentSyncActivity.appointments";

    private SynchronizeAdapter mAdapter;

    /**
     * Pending appointments loaded once in onCreate; synchronize iterates this list, and the
     * receiver refreshes only the adapter, so this field keeps its onCreate contents.
     */
    private List<AppointmentBeans> appointments;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts carrying extras trigger a reload; the adapter gets a fresh
            // not-synced query, so records that finished syncing drop out of the displayed list.
            if (intent.getExtras() != null) {
                try {
                    AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(SynchronizeActivity.this);
                    List<AppointmentBeans> appointmentBeans = appointmentDao.findNotSync(mEnvironment);
                    mAdapter.setAppointments(appointmentBeans);
                } catch (DaoException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronize);
        RecyclerView recycler = findViewById(R.id.synchronize_list);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        try {
            AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(this);
            appointments = appointmentDao.findNotSync(mEnvironment);
            mAdapter = new SynchronizeAdapter(this, mEnvironment, appointments);
        } catch (DaoException e) {
            // On a DAO failure the list falls back to empty so the adapter and synchronize still
            // get a non-null list; synchronize then just dismisses its dialog.
            FirebaseCrashlytics.getInstance().recordException(e);
            appointments = new ArrayList<>();
            mAdapter = new SynchronizeAdapter(this, mEnvironment, appointments);
        }
        recycler.setAdapter(mAdapter);
        registerReceiver(receiver, new IntentFilter("fr.raldario.thuit.record.RecordSync.Synchronize"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_appointment_sync, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here pairs with unregisterReceiver in onPause, so the list is only
        // refreshed while the activity is in the foreground.
        registerReceiver(receiver, new IntentFilter("fr.raldario.thuit.record.RecordSync.Synchronize"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * Click handler bound from the layout; it needs an active, connected network, otherwise it
     * only shows a toast.
     */
    public void synchronize(View pView) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            // 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(this, R.string.sync_error_no_network, 1).show();
        } else {
            final ProgressDialog dialog = new ProgressDialog(this);
            // The dialog cannot be cancelled and stays up until onSynchronized or the DaoException
            // branch dismisses it, blocking other input during the chain.
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
            try {
                AppointmentBeans appointmentBeans = null;
                final int size = appointments.size();
                if (size == 0) {
                    dialog.dismiss();
                } else {
                    final AtomicInteger synced = new AtomicInteger(0);
                    final Iterator<AppointmentBeans> it = appointments.iterator();
                    // The dialog shows "synced / size". With size 3 it reads 0 / 3, then 1 / 3 and
                    // 2 / 3 as records finish, and it closes after the third without showing 3 /
                    // 3.
                    dialog.setMessage(synced + " / " + size);
                    // Les dossiers sont synchronisés l'un après l'autre, chaque fin de synchro lance la suivante
                    SampleRecordCallback callback = new SampleRecordCallback() {

                        @Override
                        public void success(SampleRecord pSampleRecord) {
                            Logger.log(LogLevel.INFO, SynchronizeActivity.this, mEnvironment, "Synchro manuel réussi pour le dossier du patient " + pSampleRecord.getAppointment().getPatient().getExternalPk(), getClass(), "save");
                            // The count rises on both success and failure, so the progress counts
                            // records processed, not records uploaded.
                            synced.incrementAndGet();
                            if (it.hasNext()) {
                                // Dialog updates go through runOnUiThread so they reach the UI
                                // thread whichever thread invokes the callback.
                                runOnUiThread(() -> dialog.setMessage(synced + " / " + size));
                                AppointmentBeans appointment = it.next();
                                AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(SynchronizeActivity.this);
                                // Each following appointment is re-read by primary key before its
                                // record is built, so the record reflects the current database row
                                // rather than the object loaded in onCreate.
                                appointment = appointmentDao.find(mEnvironment, appointment.getPK());
                                SampleRecordFactory recordFactory = new SampleRecordFactory(SynchronizeActivity.this, mEnvironment);
                                recordFactory.withAppointment(appointment);
                                SampleRecord record = recordFactory.build();
                                // Passing this same callback keeps the chain going: each finished
                                // record starts the next one.
                                synchronizeRecord(record, this);
                            } else {
                                // Completion is also posted to the UI thread, because it dismisses
                                // the dialog and sets the activity result.
                                runOnUiThread(() -> onSynchronized(dialog));
                            }
                        }

                        @Override
                        public void fail(Exception pException) {
                            // synchronizeRecord passes null for an appointment flagged as error,
                            // hence the fallback text.
                            String msg = pException != null ? pException.getMessage() : "no message";
                            Logger.log(LogLevel.INFO, SynchronizeActivity.this, mEnvironment, "Synchro manuel échoué " + msg, getClass(), "save");
                            synced.incrementAndGet();
                            // The same continuation as in success, so one failed record does not
                            // stop the remaining ones.
                            if (it.hasNext()) {
                                runOnUiThread(() -> dialog.setMessage(synced + " / " + size));
                                AppointmentBeans appointment = it.next();
                                AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(SynchronizeActivity.this);
                                appointment = appointmentDao.find(mEnvironment, appointment.getPK());
                                SampleRecordFactory recordFactory = new SampleRecordFactory(SynchronizeActivity.this, mEnvironment);
                                recordFactory.withAppointment(appointment);
                                SampleRecord record = recordFactory.build();
                                synchronizeRecord(record, this);
                            } else {
                                runOnUiThread(() -> onSynchronized(dialog));
                            }
                        }
                    };
                    if (it.hasNext()) {
                        // The first appointment is used as loaded in onCreate, without the by-key
                        // re-read applied to the later ones.
                        appointmentBeans = it.next();
                        SampleRecordFactory recordFactory = new SampleRecordFactory(SynchronizeActivity.this, mEnvironment);
                        recordFactory.withAppointment(appointmentBeans);
                        SampleRecord record = recordFactory.build();
                        synchronizeRecord(record, callback);
                    }

                    // The analytics event is logged right after the first record is started, not
                    // when the chain ends.
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "synhcronize_upload");
                    FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            } catch (DaoException e) {
                // A DaoException raised while building the first record is recorded and the dialog
                // is closed, so no chain starts.
                FirebaseCrashlytics.getInstance().recordException(e);
                dialog.dismiss();
            }
        }
    }

    /**
     * Starts the upload of one record; the callback receives the outcome and decides what runs
     * next.
     */
    private void synchronizeRecord(SampleRecord pSampleRecord, SampleRecordCallback pCallback) {
        // For an appointment flagged as error, fail runs synchronously on the current stack, so a
        // run of such appointments is handled by nested fail calls before this method returns.
        if (!pSampleRecord.getAppointment().isError()) {
            // Synchronisation du dossier
            new SampleRecordSync(this, mEnvironment, pSampleRecord, pCallback).execute();
        } else {
            // Dossier en erreur : on passe directement par le callback d'échec
            pCallback.fail(null);
        }
    }

    /**
     * Ends a manual sync: sets the last-sync key and gives the caller the appointments sent.
     */
    private void onSynchronized(ProgressDialog pDialog) {
        pDialog.dismiss();
        // Runs before setResult; both happen at the end of every chain, however many records
        // failed.
        updateLastSync();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_APPOINTMENTS, new ArrayList<>(appointments)));
    }

    /**
     * Finds the sampler key whose form field id is KEY_LAST_DOWNLOAD and creates it when absent.
     * It sets that key's date to now, then persists the sampler and hands it to
     * SyncService.sampler.
     */
    private void updateLastSync() {
        UserKeyBeans key = null;
        for (UserKeyBeans userKey : mEnvironment.getSampler().getKeys()) {
            if (userKey.getFormFieldId().equals(UserKeyBeans.KEY_LAST_DOWNLOAD)) {
                key = userKey;
                break;
            }
        }
        // The new key is added to the sampler's key list before its fields are set; it is the same
        // object, so the later setters still reach the list that gets saved.
        if (key == null) {
            key = new UserKeyBeans();
            mEnvironment.getSampler().getKeys().add(key);
            key.setUser(mEnvironment.getUser());
            key.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
            key.setTypeId(UserKeyBeans.KEY_TYP_DATE);
            key.setFormFieldId(UserKeyBeans.KEY_LAST_DOWNLOAD);
        }
        key.setDataDate(new Date());
        try {
            SamplerDaoImpl samplerDao = new SamplerDaoImpl(this);
            // The local save comes first; a DaoException there skips the SyncService call and is
            // only recorded.
            samplerDao.save(mEnvironment, mEnvironment.getSampler());
            SyncService.sampler(mEnvironment.getSampler());
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds the explicit intent that opens this activity.
     */
    public static Intent newInstance(Context pContext) {
        return new Intent(pContext, SynchronizeActivity.class);
    }
}
