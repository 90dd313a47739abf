/*
 * Uploads one sample record's appointment to the server in the background and keeps the local
 * database in step with it. doIt first saves the patient and then the appointment locally. It
 * registers the patient through REST, uploads the prescription and the attachments, and stamps the
 * client and API version. It then saves the appointment through REST and writes the server's
 * answer back locally. The outcome reaches the optional callback and an in-app broadcast that
 * carries the record. A failure in onFailExecute also stores an error status, flag and message on
 * the local appointment, while a ResourceAccessException leaves the appointment untouched.
 */
package fr.raldario.thuit.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

/**
 * All three type arguments are Void: results travel through mSampleRecord, the callback and the
 * broadcasts, never through the return value.
 */
public class SampleRecordSync extends PadAsyncTask<Void, Void, Void> {

    /**
     * Replaced by the server-returned appointment at the end of a successful doIt, so the success
     * callback, the broadcast and the log all see the synchronized state.
     */
    private SampleRecord mSampleRecord;

    public static final String ACTION_SYNCHRONIZE = "fr.raldario.thuit.record.RecordSync.Synchronize";
    public static final String NOTIFICATION_RESULT = "result";
    /**
     * Extra key under which sendBroadcast puts the whole SampleRecord.
     */
    public static final String NOTIFICATION_APPOINTMENT = "fr.raldario.thuit.record.RecordSync.Appointment";

    /**
     * Null when the three-argument constructor is used; every use checks for null first.
     */
    private SampleRecordCallback mCallback;
    private static final String TAG = "fr.raldario";

    public SampleRecordSync(Context pContext, Environment pEnvironment, SampleRecord pSampleRecord) {
        super(pContext, pEnvironment);
        this.mSampleRecord = pSampleRecord;
    }

    public SampleRecordSync(Context pContext, Environment pEnvironment, SampleRecord pSampleRecord, SampleRecordCallback pCallback) {
        this(pContext, pEnvironment, pSampleRecord);
        this.mCallback = pCallback;
    }

    @Override
    protected Void doIt(Void... params) throws DaoException, LoginException, UpdateException, ResetException {
        // Sent before the context check; sendBroadcast itself sends nothing when the context is
        // null.
        sendBroadcast();
        if (getContext() == null) {
            return null;
        }

        AppointmentDaoImpl appointmentDao;
        PatientDaoImpl patientDao;
        fr.raldario.slc_med_core.dao.rest.PatientDaoImpl patientDaoRest;
        EnclosureDaoImpl enclosureDao;

        // Local working copy, reassigned after each save; mSampleRecord keeps the original
        // appointment until the end of the try block.
        AppointmentBeans appointmentBeans = mSampleRecord.getAppointment();

        try {
            // Synchronisation du patient
            patientDao = new PatientDaoImpl(getContext());
            // The patient returned by the local save replaces the original, so the appointment
            // saved next and the REST calls use it.
            appointmentBeans.setPatient(patientDao.save(getEnvironment(), appointmentBeans.getPatient()));

            appointmentDao = new AppointmentDaoImpl(getContext());
            appointmentBeans = appointmentDao.save(getEnvironment(), appointmentBeans);

            Log.i(TAG, "Tentative de synchro pour le dossier du patient " + appointmentBeans.getPatient().getExternalPk() + " (" + appointmentBeans.getId() + ")");
            Logger.log(LogLevel.INFO, getContext(), getEnvironment(), "Tentative de synchro pour le dossier du patient " + appointmentBeans.getPatient().getExternalPk() + " (" + appointmentBeans.getId() + ")", getClass(), "doIt");

            // appel au web service d'enregistrement du patient
            patientDaoRest = new fr.raldario.slc_med_core.dao.rest.PatientDaoImpl(getContext());

            // A patient carrying an external key goes through saveByExternalPK, and one without
            // goes through plain save; either way the REST result replaces the patient on the
            // appointment.
            if (appointmentBeans.getPatient().getExternalPk() != null) {
                appointmentBeans.setPatient(patientDaoRest.saveByExternalPK(getEnvironment(), appointmentBeans.getPatient()));
            } else {
                appointmentBeans.setPatient(patientDaoRest.save(getEnvironment(), appointmentBeans.getPatient()));
            }

            // Upload ordonnance
            if (appointmentBeans.getPrescription().getLink() != null) {
                // Runs only when the prescription has a link; the upload result is cast back to
                // PrescriptionBeans and replaces the prescription.
                enclosureDao = new EnclosureDaoImpl(getContext());
                appointmentBeans.setPrescription((PrescriptionBeans) enclosureDao.upload(getEnvironment(), appointmentBeans.getPrescription()));
            }

            // Upload des pièces jointes
            for (AppointmentAttachmentBeans attachmentBeans : mSampleRecord.getAppointment().getAttachmentList()) {
                // Attachments come from the record's original appointment rather than the local
                // copy, a new EnclosureDaoImpl is made for each one, and each upload's return
                // value is not kept.
                enclosureDao = new EnclosureDaoImpl(getContext());
                enclosureDao.upload(getEnvironment(), attachmentBeans.getFact().getEnclosure());
            }

            //Set smartphone version
            if (appointmentBeans.getServerId() == null) {
                // No server id yet means the appointment is being created, so the create fields
                // are set; otherwise the modify fields are set. The text reads "Android <release>
                // (<display version>)".
                appointmentBeans.setSmartphoneVersionCreate("Android " + Build.VERSION.RELEASE + " (" + Environment.VERSION_DISPLAY + ")");
                appointmentBeans.setWsVersionCreate(Environment.API_VERSION);
            } else {
                appointmentBeans.setSmartphoneVersionModify("Android " + Build.VERSION.RELEASE + " (" + Environment.VERSION_DISPLAY + ")");
                appointmentBeans.setWsVersionModify(Environment.API_VERSION);
            }

            // appel au web service d'enregistrement du dossier
            fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl appointmentDaoRest = new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(getContext());
            // The appointment returned by the REST save replaces the local copy, so what the
            // server sent back is what gets stored.
            appointmentBeans = appointmentDaoRest.save(getEnvironment(), appointmentBeans);

            // Only an appointment whose isOver is true becomes SYNCHRONIZED; any other keeps its
            // current status after a successful upload.
            if (appointmentBeans.isOver()) {
                appointmentBeans.setStatus(AppointmentBeans.Status.SYNCHRONIZED);
            }
            appointmentDao = new AppointmentDaoImpl(getContext());
            // Persists the server result locally before the record is updated, so a DaoException
            // here leaves mSampleRecord holding the old appointment.
            appointmentDao.update(getEnvironment(), appointmentBeans);
            mSampleRecord.setAppointment(appointmentBeans);

        } catch (HttpStatusCodeException e) {
            // Only 400 and 500 are rethrown as DaoException, which flags the record in error. Any
            // other status code fails as an unreachable server does: logged as a warning and
            // reported to the callback, with the record left unflagged for a later try.
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST
                    || e.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
                // Bad Request (http status code : 400) / Internal Server Error (http status code : 500)
                throw new DaoException(e);
            } else {
                throw new ResourceAccessException(e.getMessage());
            }
        }

        // Nothing is returned; onSuccessExecute and the failure handlers read mSampleRecord
        // instead.
        return null;
    }

    /**
     * The callback runs before the broadcast and the log, and the list synchronizers start their
     * next record from inside this callback.
     */
    @Override
    protected void onSuccessExecute(Void result) {
        if (mCallback != null) {
            mCallback.success(mSampleRecord);
        }
        sendBroadcast();

        Logger.log(LogLevel.INFO, getContext(), getEnvironment(), "Synchro réussi pour le dossier du patient " + mSampleRecord.getAppointment().getPatient().getExternalPk() + " (" + mSampleRecord.getAppointment().getId() + ")", getClass(), "doIt");
    }

    /**
     * Unlike onFailExecute, nothing is stored locally: the appointment keeps its status and error
     * flag, so the list synchronizers' isError check does not skip it next time.
     */
    @Override
    protected void onResourceAccessException(ResourceAccessException e) {
        Logger.log(LogLevel.WARNING, getContext(), getEnvironment(), "Synchro échoué pour le dossier du patient " + mSampleRecord.getAppointment().getPatient().getExternalPk() + " (" + mSampleRecord.getAppointment().getId() + ")" + " / " + e.getMessage(), getClass(), "doIt");

        if (mCallback != null) {
            mCallback.fail(e);
        }
        sendBroadcast();
    }

    /**
     * Calls super first, then logs at ERROR level and marks the appointment in error locally; that
     * error flag is what makes the list synchronizers skip the record afterwards.
     */
    @Override
    protected void onFailExecute(Exception e) {
        super.onFailExecute(e);

        // The record's own appointment is modified, so the broadcast below carries the error
        // status, flag and message.
        AppointmentBeans appointmentBeans = mSampleRecord.getAppointment();

        Logger.log(LogLevel.ERROR, getContext(), getEnvironment(), "Synchro échoué pour le dossier du patient " + mSampleRecord.getAppointment().getPatient().getExternalPk() + " (" + mSampleRecord.getAppointment().getId() + ")" + " / " + e.getMessage(), getClass(), "doIt");

        try {
            AppointmentDaoImpl dao;
            // May be null when the exception has no message; it is stored as is.
            String erreur = e.getMessage();
            appointmentBeans.setStatus(AppointmentBeans.Status.ERROR);
            appointmentBeans.setError(true);
            appointmentBeans.setErrorMessage(erreur);
            dao = new AppointmentDaoImpl(getContext());
            dao.update(getEnvironment(), appointmentBeans);

            // Sent only after a successful local update; if the update throws, the error is logged
            // through Log.wtf and the callback is still told of the failure.
            sendBroadcast();
        } catch (DaoException e1) {
            Log.wtf(TAG, e1);
        }

        if (mCallback != null) {
            mCallback.fail(e);
        }
    }

    /**
     * Every broadcast carries RESULT_OK whatever the outcome, so receivers must read the attached
     * record's status. setPackage keeps delivery inside this app, and nothing is sent without a
     * context.
     */
    public void sendBroadcast() {
        Intent intent = new Intent(ACTION_SYNCHRONIZE);
        intent.putExtra(NOTIFICATION_RESULT, Activity.RESULT_OK);
        intent.putExtra(NOTIFICATION_APPOINTMENT, mSampleRecord);
        if (getContext() != null) {
            intent.setPackage(getContext().getPackageName());
            getContext().sendBroadcast(intent);
        }
    }
}
