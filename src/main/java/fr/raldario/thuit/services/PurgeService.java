/*
 * Scheduled job that deletes local appointments and analysis result headers older than the
 * sampler's configured number of days. onRunJob takes the Environment from ThuitApplication and
 * runs handleActionPurge. That method computes a single cutoff date and purges appointments first,
 * then analysis results. Each appointment is removed together with its drugs, analyses, samples,
 * barcodes, sentences, prescription file and prescription, followed by a broadcast on the record
 * sync action. The analysis results purge ends with a badge broadcast.
 */
package fr.raldario.thuit.services;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evernote.android.job.Job;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SampleBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;
import fr.raldario.thuit_core.dao.sql.AnalysisDaoImpl;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.BarCodeDaoImpl;
import fr.raldario.thuit_core.dao.sql.DrugDaoImpl;
import fr.raldario.thuit_core.dao.sql.PrescriptionDaoImpl;
import fr.raldario.thuit_core.dao.sql.SampleDaoImpl;
import fr.raldario.thuit_core.dao.sql.SentenceDaoImpl;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class PurgeService extends Job {

    public static final String TAG = "job_purge_tag";

    @Override
    protected Result onRunJob(Params params) {
        Log.wtf("SLC_SERVICE", "onStartJob RecordService");
        // Stays FAILURE when the application is not a ThuitApplication or has no environment; only
        // a purge that returns normally sets SUCCESS.
        Result result = Result.FAILURE;
        if (getContext().getApplicationContext() instanceof ThuitApplication) {
            Environment environment = ((ThuitApplication) getContext().getApplicationContext()).getEnvironment();

            if (environment != null) {
                Logger.log(LogLevel.DEBUG, getContext(), environment, "Purge executée", getClass(), "onRunJob");
                try {
                    handleActionPurge(environment);
                    result = Result.SUCCESS;
                } catch (Exception e) {
                    // Any exception gives FAILURE, but deletions already done before it are not
                    // undone.
                    result = Result.FAILURE;
                }
            }
        }

        return result;
    }

    /**
     * Purge les dossiers et les résultats d'analyse plus anciens que le nombre de jours configuré pour le préleveur.
     */
    private void handleActionPurge(final Environment pEnvironment) {
        // No configured number of days means no purge at all, and the job still reports SUCCESS.
        if (pEnvironment.getSampler().getBleedingDaysNumber() == null) {
            return;
        }

        int nbrDays = pEnvironment.getSampler().getBleedingDaysNumber();

        Calendar endDate = Calendar.getInstance();
        // The cutoff is now minus nbrDays days at the current time of day: with 30 at 10:00, the
        // cutoff is 10:00 thirty days earlier; zero gives the current instant.
        endDate.add(Calendar.DATE, -nbrDays);


        Date date = endDate.getTime();

        // An exception while purging appointments skips the analysis results purge.
        purgeAppointements(pEnvironment, date);

        purgeAnalysisResult(pEnvironment, date);
    }

    private void purgeAppointements(final Environment pEnvironment, final Date pEndOfPurge) {
        AppointmentDaoImpl daoAppointment = new AppointmentDaoImpl(getContext());
        Collection<AppointmentBeans> appointmentsBeans = daoAppointment.findOlder(pEnvironment, pEndOfPurge);

        for (AppointmentBeans appointment : appointmentsBeans) {
            purgeAppointement(pEnvironment, appointment);
        }
    }

    private void purgeAppointement(final Environment pEnvironment, AppointmentBeans appointmentBeans) throws DaoException {
        // On récupère l'ensemble des object à détruire y compris l'ordonnance et le dossier
        Collection<DrugBeans> drugs = appointmentBeans.getDrugList();
        Collection<AnalysisBeans> analysis = appointmentBeans.getAnalysisList();
        Collection<SampleBeans> samples = appointmentBeans.getSampleList();
        Collection<BarCodeBeans> barCodes = appointmentBeans.getBarcodeList();
        Collection<SentenceBeans> sentences = appointmentBeans.getSentenceList();
        PrescriptionBeans prescription = appointmentBeans.getPrescription();

        // Child rows are deleted one by one through their own DAOs, before the prescription and
        // the appointment itself.
        DrugDaoImpl daoDrug = new DrugDaoImpl(getContext());
        for (DrugBeans drug : drugs)
            daoDrug.delete(pEnvironment, drug);

        AnalysisDaoImpl daoAnalysis = new AnalysisDaoImpl(getContext());
        for (AnalysisBeans analysisBeans : analysis)
            daoAnalysis.delete(pEnvironment, analysisBeans);

        SampleDaoImpl daoSample = new SampleDaoImpl(getContext());
        for (SampleBeans sample : samples)
            daoSample.delete(pEnvironment, sample);

        BarCodeDaoImpl daoBarCodes = new BarCodeDaoImpl(getContext());
        for (BarCodeBeans barCode : barCodes)
            daoBarCodes.delete(pEnvironment, barCode);

        SentenceDaoImpl daoSentence = new SentenceDaoImpl(getContext());
        for (SentenceBeans sentenceBeans : sentences)
            daoSentence.delete(pEnvironment, sentenceBeans);

        // suppression de l'ordonnance
        if (prescription.getLink() != null) {
            // The link is resolved as a file name in the app's private files directory; delete's
            // boolean result is ignored, so a missing file does not stop the purge.
            File fileprescription = getContext().getFileStreamPath(prescription.getLink());
            fileprescription.delete();
        }

        PrescriptionDaoImpl daoPrescription = new PrescriptionDaoImpl(getContext());
        // The prescription row is deleted even when it has no link.
        daoPrescription.delete(pEnvironment, prescription);

        AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(getContext());
        appointmentDao.delete(pEnvironment, appointmentBeans);

        // Sent once per purged appointment on SampleRecordSync's action, but through this class's
        // sendBroadcast, so the intent has no record extra and no package restriction.
        sendBroadcast(SampleRecordSync.ACTION_SYNCHRONIZE);
    }

    private void purgeAnalysisResult(final Environment pEnvironment, final Date pEndOfPurge) {
        AnalysisResultHeaderDaoImpl daoAnalysisResult = new AnalysisResultHeaderDaoImpl(getContext());
        Collection<AnalysisResultHeaderBeans> analysisResultsBeans = daoAnalysisResult.findOlder(pEnvironment, pEndOfPurge);

        for (AnalysisResultHeaderBeans analysisResult : analysisResultsBeans) {
            daoAnalysisResult.delete(pEnvironment, analysisResult);
        }
        // Sent once per run, even when no result was older than the cutoff.
        sendBroadcast("fr.raldario.thuit.BADGE");
    }

    public void sendBroadcast(String pAction) {
        Intent intent = new Intent(pAction);
        // The extra is keyed by the action string itself and holds RESULT_OK.
        intent.putExtra(pAction, Activity.RESULT_OK);
        getContext().sendBroadcast(intent);
    }
}
