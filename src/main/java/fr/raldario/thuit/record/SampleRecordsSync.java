/*
 * Synchronizes, one record at a time, every appointment that the local database reports as not
 * synchronized. synchronizeRecords reads that list and starts a SampleRecordSync for the first
 * entry. A single shared callback then advances the same iterator on each success or failure to
 * start the next entry, until the iterator is exhausted. Appointments flagged in error are not
 * sent and count as an immediate failure.
 */
package fr.raldario.thuit.record;

import android.content.Context;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SampleRecordsSync {

    /**
     * Held weakly so the caller's context can be collected; the application context is kept as a
     * strong fallback for callbacks that run later.
     */
    private WeakReference<Context> mContextWeakReference;
    private Context mApplicationContext;

    public SampleRecordsSync(Context pContext) {
        this.mContextWeakReference = new WeakReference<>(pContext);
        this.mApplicationContext = pContext.getApplicationContext();
    }

    private Context getContext() {
        return mContextWeakReference.get() != null ? mContextWeakReference.get() : mApplicationContext;
    }

    /**
     * Appel de la synchro des dossiers non synchronisés, l'un après l'autre. Si le contexte n'est plus accessible
     * avec la WeakReference, le contexte applicatif est utilisé.
     *
     * @param pEnvironment environnement courant
     */
    public void synchronizeRecords(final Environment pEnvironment) {
        AppointmentDaoImpl dao;
        // Stays null if the read fails; that failure is only logged at INFO level and nothing is
        // synchronized.
        List<AppointmentBeans> appointments = null;
        try {
            dao = new AppointmentDaoImpl(getContext());
            appointments = dao.findNotSync(pEnvironment);
        } catch (DaoException e) {
            Logger.log(LogLevel.INFO, getContext(), pEnvironment, "Lecture des dossiers non synchronisés échouée " + e.getMessage(), getClass(), "synchronizeRecords");
        }

        if (appointments != null && !appointments.isEmpty()) {

            final AtomicInteger success = new AtomicInteger(0);
            Iterator<AppointmentBeans> iterator = appointments.iterator();

            // Example with [A, B, C]: A starts below, A's success or failure takes B, B's takes C,
            // and C's finds the iterator empty and stops.
            final SampleRecordCallback o = new SampleRecordCallback() {
                @Override
                public void success(SampleRecord pSampleRecord) {
                    Logger.log(LogLevel.INFO, getContext(), pEnvironment, "Synchro réussi pour le dossier du patient " + pSampleRecord.getAppointment().getPatient().getExternalPk(), getClass(), "save");

                    success.incrementAndGet();

                    if (iterator.hasNext()) {
                        AppointmentBeans appointment = iterator.next();

                        AppointmentDaoImpl dao = new AppointmentDaoImpl(getContext());
                        // Later records are re-read by primary key so each sync starts from what
                        // is stored now, whereas the first record is built straight from the list.
                        AppointmentBeans appointmentBeans = dao.find(pEnvironment, appointment.getPK());

                        SampleRecordFactory factory = new SampleRecordFactory(getContext(), pEnvironment);
                        factory.withAppointment(appointmentBeans);
                        synchronizeRecord(pEnvironment, factory.build(), this);
                    }
                }

                @Override
                public void fail(Exception e) {
                    // e is null when synchronizeRecord skipped an error-flagged record, and that
                    // case is not logged.
                    if (e != null) {
                        Logger.log(LogLevel.INFO, getContext(), pEnvironment, "Synchro échoué " + e.getMessage(), getClass(), "save");
                    }

                    if (iterator.hasNext()) {
                        AppointmentBeans appointment = iterator.next();
                        AppointmentDaoImpl dao = new AppointmentDaoImpl(getContext());
                        AppointmentBeans appointmentBeans = dao.find(pEnvironment, appointment.getPK());

                        SampleRecordFactory factory = new SampleRecordFactory(getContext(), pEnvironment);
                        factory.withAppointment(appointmentBeans);
                        synchronizeRecord(pEnvironment, factory.build(), this);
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
        // An error-flagged record calls fail(null) on the same thread, so a run of such records is
        // walked through nested fail calls.
        if (!pSampleRecord.getAppointment().isError()) {
            SampleRecordSync sampleRecordSync = new SampleRecordSync(getContext(), pEnvironment, pSampleRecord, pCallback);
            sampleRecordSync.execute();
        } else {
            pCallback.fail(null);
        }
    }
}
