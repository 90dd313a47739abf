/*
 * Scheduled job that synchronizes the unsynchronized appointments one after another. When at least
 * one succeeded and the app is not in the foreground, it posts a notification carrying that count.
 * onRunJob takes the Environment from ThuitApplication and calls synchronizeRecords, which starts
 * a SampleRecordSync for the first appointment. A shared callback then starts each next one after
 * a success or failure, and whichever callback finds the iterator empty decides on the
 * notification. Records flagged in error are skipped and counted as failures.
 */
package fr.raldario.thuit.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evernote.android.job.Job;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordCallback;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RecordService extends Job {

    public static final String TAG = "job_record_tag";

    /**
     * A fixed id, so each new notification replaces the previous one instead of adding another.
     */
    private static final int RECORD_NOTIFICATION = -2;
    /**
     * Channel id used both when creating the channel and when building the notification.
     */
    private static final String RECORD_CHANNEL = "records";

    @Override
    protected Result onRunJob(Params params) {
        Log.wtf("SLC_SERVICE", "onStartJob RecordService");
        // Stays FAILURE without a ThuitApplication or an environment, and also when
        // synchronizeRecords throws.
        Result result = Result.FAILURE;
        if (getContext().getApplicationContext() instanceof ThuitApplication) {
            Environment environment = ((ThuitApplication) getContext().getApplicationContext()).getEnvironment();

            if (environment != null) {
                Logger.log(LogLevel.DEBUG, getContext(), environment, "Synchronisation automatique executée", getClass(), "onRunJob");
                try {
                    synchronizeRecords(environment);
                    // SUCCESS means the unsynchronized list was read without error; a record that
                    // fails to sync is reported through the callback's fail method.
                    result = Result.SUCCESS;
                } catch (Exception e) {
                    result = Result.FAILURE;
                }
            }
        }

        return result;
    }

    /**
     * Synchronise les dossiers non synchronisés l'un après l'autre et notifie le nombre de dossiers synchronisés
     * si l'application n'est pas au premier plan.
     *
     * @param pEnvironment environnement courant
     */
    public void synchronizeRecords(final Environment pEnvironment) {
        AppointmentDaoImpl dao;
        List<AppointmentBeans> appointments = null;
        try {
            dao = new AppointmentDaoImpl(getContext());
            appointments = dao.findNotSync(pEnvironment);
        } catch (DaoException e) {
            // Unlike SampleRecordsSync, a read failure is rethrown here, and onRunJob turns it
            // into FAILURE.
            throw new IllegalStateException(e);
        }

        if (appointments != null && !appointments.isEmpty()) {

            // Counts successful syncs across the whole chain; it is read only once the iterator is
            // exhausted.
            final AtomicInteger success = new AtomicInteger(0);
            Iterator<AppointmentBeans> iterator = appointments.iterator();

            final SampleRecordCallback o = new SampleRecordCallback() {
                @Override
                public void success(SampleRecord pSampleRecord) {
                    Logger.log(LogLevel.INFO, getContext(), pEnvironment, "Synchro auto réussi pour le dossier du patient " + pSampleRecord.getAppointment().getPatient().getExternalPk(), getClass(), "save");

                    success.incrementAndGet();

                    if (iterator.hasNext()) {
                        AppointmentBeans appointment = iterator.next();

                        AppointmentDaoImpl dao = new AppointmentDaoImpl(getContext());
                        // Each next record is re-read by primary key so its sync starts from the
                        // stored state, whereas the first record is built straight from the list.
                        AppointmentBeans appointmentBeans = dao.find(pEnvironment, appointment.getPK());

                        SampleRecordFactory factory = new SampleRecordFactory(getContext(), pEnvironment);
                        factory.withAppointment(appointmentBeans);
                        synchronizeRecord(pEnvironment, factory.build(), this);
                    } else {
                        // Fin de la synchro : notification si des dossiers ont été synchronisés hors premier plan
                        if (success.get() > 0 && !ThuitActivity.isInForeground(getContext())) {
                            // Example: five records with three successes and two failures give a
                            // notification numbered 3, posted by whichever callback handles the
                            // last record; if the app is in the foreground at that moment, nothing
                            // is posted.
                            Notification n = createAppointmentSyncNotification(success.get());
                            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null) {
                                notificationManager.notify(RECORD_NOTIFICATION, n);
                            }
                        }
                    }
                }

                @Override
                public void fail(Exception e) {
                    // e is null when synchronizeRecord skipped an error-flagged record.
                    String message = e != null ? e.getMessage() : "no message";

                    Logger.log(LogLevel.INFO, getContext(), pEnvironment, "Synchro auto échoué " + message, getClass(), "save");

                    if (iterator.hasNext()) {
                        AppointmentBeans appointment = iterator.next();
                        AppointmentDaoImpl dao = new AppointmentDaoImpl(getContext());
                        AppointmentBeans appointmentBeans = dao.find(pEnvironment, appointment.getPK());

                        SampleRecordFactory factory = new SampleRecordFactory(getContext(), pEnvironment);
                        factory.withAppointment(appointmentBeans);
                        synchronizeRecord(pEnvironment, factory.build(), this);
                    } else {
                        // Fin de la synchro : notification si des dossiers ont été synchronisés hors premier plan
                        if (success.get() > 0 && !ThuitActivity.isInForeground(getContext())) {
                            Notification n = createAppointmentSyncNotification(success.get());
                            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null) {
                                notificationManager.notify(RECORD_NOTIFICATION, n);
                            }
                        }
                    }
                }
            };

            if (iterator.hasNext()) {
                AppointmentBeans appointment = iterator.next();
                SampleRecordFactory factory = new SampleRecordFactory(getContext(), pEnvironment);
                factory.withAppointment(appointment);
                synchronizeRecord(pEnvironment, factory.build(), o);
            }
        }

    }

    private void synchronizeRecord(Environment pEnvironment, SampleRecord pSampleRecord, SampleRecordCallback pCallback) {
        // An error-flagged record calls fail(null) right away on the same thread, so consecutive
        // ones are walked through nested fail calls and can still end the chain and trigger the
        // notification.
        if (!pSampleRecord.getAppointment().isError()) {
            SampleRecordSync sampleRecordSync = new SampleRecordSync(getContext(), pEnvironment, pSampleRecord, pCallback);
            sampleRecordSync.execute();
        } else {
            pCallback.fail(null);
        }

    }

    private Notification createAppointmentSyncNotification(int pCount) {
        // Since Android 8 a notification shows only on a channel; creating it again changes nothing.
        NotificationManagerCompat.from(getContext()).createNotificationChannel(new NotificationChannelCompat.Builder(RECORD_CHANNEL,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(getContext().getString(R.string.notification_appointment_title)).build());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), RECORD_CHANNEL);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(getContext().getString(R.string.notification_appointment_title));
        builder.setContentText(getContext().getString(R.string.notification_label_appointment));
        // The count shows only through setNumber; the title and text are fixed resource strings.
        builder.setNumber(pCount);

        return builder.build();
    }

    private void sendBroadcast(String pAction) {
        Intent intent = new Intent(pAction);
        // The extra is keyed by the action string itself, and the intent has no package
        // restriction.
        intent.putExtra(pAction, Activity.RESULT_OK);
        getContext().sendBroadcast(intent);
    }
}
