/*
 * Turns a scanned or typed patient code into a sample record and opens AppointmentActivity with
 * it. Plain barcodes and typed identifiers get a laboratory FINESS check, then a BarcodeTask looks
 * the patient up remotely and falls back to the local database. QR codes are routed by prefix to a
 * patient decoder, two prescription decoders or a transfer decoder, and most of these run a
 * PadAsyncTask off the UI thread. Patient results meet in checkPatient, which may ask for a
 * birthdate before startRecordActivity builds the record, launches the next screen and finishes.
 * The inherited reading flag blocks new scans while one is in progress, and failure paths clear it
 * so a later scan is accepted.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeResult;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.ErrorResponse;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;
import fr.raldario.core.dao.rest.exception.HttpStatusCodeResponseException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.encryption.AES256;
import fr.raldario.core.encryption.EncryptionException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.rest.PatientDaoImpl;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.AlertDialogFactory;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.infpat.FastCovid;
import fr.raldario.thuit.qrcode.result.InfPatDrvQRCodeParsedResult;
import fr.raldario.thuit.qrcode.result.InfPatDrvQRCodeResultParser;
import fr.raldario.thuit.qrcode.result.InfPatQRCodeParsedResult;
import fr.raldario.thuit.qrcode.result.InfPatQRCodeResultParser;
import fr.raldario.thuit.qrcode.result.PatTrsChfQRCodeParsedResult;
import fr.raldario.thuit.qrcode.result.PatTrsChfQRCodeResultParser;
import fr.raldario.thuit.qrcode.result.ResultParserException;
import fr.raldario.thuit.qrcode.result.RaldarioPatientParsedResult;
import fr.raldario.thuit.qrcode.result.RaldarioPatientResultParser;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.rest.ThuitPatientDaoImpl;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

public class RecordScannerActivity extends ScannerActivity {
    private static final String TAG = "fr.raldario";
    /**
     * Spinner shown while a lookup runs. Each showProgressDialog call creates a new one, and
     * hideProgressDialog nulls it after dismissing, so a second hide does nothing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Lets the user type a patient identifier instead of scanning one.
     */
    private TextView mSearchbar;

    @Override
    protected void onCreate(Bundle pBundle) {
        // The layout is inflated before super.onCreate runs, so any view lookup made during the
        // inherited setup sees this layout.
        setContentView(R.layout.activity_patient_scanner);
        super.onCreate(pBundle);

        mSearchbar = findViewById(R.id.patient_scanner_searchbar);
        // Raises the search bar above its sibling views in the z-order so the scanner view drawn
        // in the same layout cannot cover it.
        mSearchbar.bringToFront();
        mSearchbar.setOnEditorActionListener(searchAction);
    }

    /**
     * Reacts only to the keyboard's search action. Returning false for any other action leaves it
     * to the default editor handling.
     */
    private final TextView.OnEditorActionListener searchAction = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                String barcode = mSearchbar.getText().toString();
                // Typed input passes pVerify=true, so BarcodeTask asks the user to confirm the
                // patient's name before continuing. Camera scans pass false.
                onBarCodeActivityResult(barcode, true);
                return true;
            }
            return false;
        }
    };

    /**
     * Called for each decoded frame. While reading is true, results are dropped. Formats not
     * listed in mType are ignored and the flag is released. For non-QR codes, text of the form
     * FINESS#identifier is split on '#': "123#456" gives FINESS "123" and identifier "456", and
     * "a#b#c" keeps "b". Text without '#' is used whole as the identifier.
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        if (reading)
            return;

        reading = true;
        if (mType.contains(result.getBarcodeFormat().name())) {
            // The camera is paused while this result is handled, so the same code is not decoded
            // again.
            mBarcodeView.pause();
            if (result.getBarcodeFormat()==BarcodeFormat.QR_CODE){
                onQrCodeActivityResult(result.getText());
            } else {
                String rawResult = result.getText();
                String[] decode = rawResult.split("#");
                if (decode.length>1) {
                    //il s'agit d'un code barre contenant la finess
                    String finess = decode[0];
                    try {
                        // Reads the performing laboratory's enterprise record from the local SQL
                        // store and compares its FINESS with the barcode prefix.
                        EnterpriseBeans itemRestBeans = new EnterpriseDaoImpl(this).findByServerPK(mEnvironment, mEnvironment.getLaboratoryPerformerPK(), EnterpriseBeans.class);
                        if (!finess.equals(itemRestBeans.getFiness()))
                        {
                            Logger.log(LogLevel.INFO, this, mEnvironment, "Mauvais finess "+finess, RecordScannerActivity.class, "barcodeResult");

                            android.widget.Toast.makeText(this, R.string.patient_scanner_error_barcode_laboratory, Toast.LENGTH_LONG).show();
                            reading = false;
                            mBarcodeView.resume();
                            return;
                        }
                    } catch (DaoException e) {
                        // Here a failed lookup counts as a mismatch and rejects the scan, while
                        // isFinessValid lets the scan through on the same failure.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        android.widget.Toast.makeText(this, R.string.patient_scanner_error_barcode_laboratory, Toast.LENGTH_LONG).show();
                        reading = false;
                        mBarcodeView.resume();
                        return;
                    }
                    rawResult = decode[1];
                }
                onBarCodeActivityResult(rawResult,false);
            }
            // The view resumes as soon as dispatch returns. reading stays true while a started
            // task runs, so frames decoded meanwhile are dropped by the guard at the top.
            mBarcodeView.resume();
        } else {
            // The format is not accepted: the flag is released so the next frame is examined.
            reading = false;
        }
    }

    /**
     * Routes a QR payload by its prefix. Each prefix includes the colon, so "SLCINFPAT:" does not
     * match "SLCINFPATDRV:" payloads. Uppercasing with Locale.ROOT keeps the comparison free of
     * locale-specific case rules, such as the Turkish dotless i.
     */
    private void onQrCodeActivityResult(String pQrcode) {
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Contenu du QRCode scanné "+pQrcode, RecordScannerActivity.class, "onQrCodeActivityResult");

        if (pQrcode.toUpperCase(Locale.ROOT).startsWith("SLCPAT:") || pQrcode.toUpperCase(Locale.ROOT).startsWith("SPATIENT:")) {
            decodePatientQrCode(pQrcode);

        } else if (pQrcode.toUpperCase(Locale.ROOT).startsWith("SLCINFPAT:")) {
            decodeInfPatQrcode(pQrcode);

        } else if (pQrcode.toUpperCase(Locale.ROOT).startsWith("SLCINFPATDRV:")) {
            decodeInfPatDrvQrcode(pQrcode);

        } else if (pQrcode.toUpperCase(Locale.ROOT).startsWith("SLCPATTRSCHF:")) {
            decodePatTrsChfQrcode(pQrcode);

        } else {
            Toast.makeText(this, R.string.patient_scanner_error_qrcode_unknow, Toast.LENGTH_LONG).show();
            reading = false;
            mBarcodeView.resume();
        }
    }

    /**
     * Validates the laboratory carried by a patient QR code against the configured QR laboratory
     * content, then starts QrcodePatientTask. If the QrcodePatientLbrtr parameter is true, the
     * code must name a laboratory. Otherwise a missing laboratory is accepted and only an explicit
     * mismatch is rejected. Example: with configured content "ABC", lab "ABC" passes, lab "XYZ"
     * fails, and no lab passes only when the parameter is not true.
     */
    private void decodePatientQrCode(String pQrcode) {
        try {
            RaldarioPatientParsedResult parsed = RaldarioPatientResultParser.parseQRCode(pQrcode);
            String finess = parsed.getLaboratory();
            //check finess dans le QrCode
            ThuitParamsBeans params = mEnvironment.getParams();
            String qrcodeFiness = params.getQrcodeLaboratoryContent();

            // The parameter is a nullable Boolean, and null is treated like false.
            if (params.getQrcodePatientLbrtr() != null && params.getQrcodePatientLbrtr()){
                if (finess == null) {
                    Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG).show();
                    reading = false;
                    mBarcodeView.resume();
                    return;
                } else if (qrcodeFiness == null
                        || (!qrcodeFiness.contains("{finess}") && qrcodeFiness.equals(finess))
                        || (qrcodeFiness.contains("{finess}") && isFinessValid(finess))){
                    showProgressDialog();
                    new QrcodePatientTask(this, mEnvironment).execute(parsed);
                    return;
                }
                Toast.makeText(this, R.string.patient_scanner_error_qrcode_laboratory, Toast.LENGTH_LONG).show();
                reading = false;
                mBarcodeView.resume();
                return;
            }
            // Lenient mode rejects only when both values are present and fail the same two
            // matching rules used above.
            if (finess != null && qrcodeFiness != null
                    && ((!qrcodeFiness.contains("{finess}") && !qrcodeFiness.equals(finess))
                    || (qrcodeFiness.contains("{finess}") && !isFinessValid(finess)))) {
                Toast.makeText(this, R.string.patient_scanner_error_qrcode_laboratory, Toast.LENGTH_LONG).show();
                reading = false;
                mBarcodeView.resume();
                return;
            }

            showProgressDialog();
            new QrcodePatientTask(this, mEnvironment).execute(parsed);
        } catch (ResultParserException e) {
            Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG).show();
            reading = false;
            mBarcodeView.resume();
        }
    }

    private void decodeInfPatQrcode(String pQrcode) {
        // Proceeds only when the sampler's phone analysis key is exactly the string "0". Because
        // the literal is on the left, a null key also shows the disabled message instead of
        // throwing.
        if (! "0".equals(mEnvironment.getSampler().getPhoneAnalysisPK())){
            Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_analysis_disable, Toast.LENGTH_LONG).show();
            reading = false;
            mBarcodeView.resume();
            return;
        }
        try {
            InfPatQRCodeParsedResult parsed = InfPatQRCodeResultParser.parseQRCode(pQrcode);
            // We check the age of the prescription (32 days max)
            long delay = System.currentTimeMillis() - parsed.getDate().getTime();
            if (TimeUnit.MILLISECONDS.toDays(delay)>32)
            {
                Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_too_old, Toast.LENGTH_LONG).show();
                reading = false;
                mBarcodeView.resume();
                return;
            }

            // The server resolves the appointment from the QR data in QrcodeInfPatTask.
            showProgressDialog();
            new QrcodeInfPatTask(this, mEnvironment).execute(parsed);

        } catch (ResultParserException e) {
            Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG).show();
            reading = false;
            mBarcodeView.resume();
        }
    }

    /**
     * Same analysis gate and 32-day age check as decodeInfPatQrcode, but the record is built on
     * the device with no network task. The payload is Base64-decoded, AES-decrypted with a fixed
     * key and IV, and read as JSON into FastCovid. The flow continues only if the exam list
     * contains the code 94531-1.
     */
    private void decodeInfPatDrvQrcode(String pQrcode) {
        if (! "0".equals(mEnvironment.getSampler().getPhoneAnalysisPK())){
            Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_analysis_disable, Toast.LENGTH_LONG).show();
            reading = false;
            mBarcodeView.resume();
            return;
        }
        InfPatDrvQRCodeParsedResult parsed;
        try {
            parsed = InfPatDrvQRCodeResultParser.parseQRCode(pQrcode);
        } catch (ResultParserException e) {
            Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG).show();
            reading = false;
            mBarcodeView.resume();
            return;
        }

        // We check the age of the prescription (32 days max)
        long delay = System.currentTimeMillis() - parsed.getDate().getTime();
        if (TimeUnit.MILLISECONDS.toDays(delay)>32)
        {
            Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_too_old, Toast.LENGTH_LONG).show();
            reading = false;
            mBarcodeView.resume();
            return;
        }

        FastCovid fastCovid;

        try {
            // Base64.DEFAULT accepts the standard alphabet, and bad input throws
            // IllegalArgumentException, which the catch below does not handle.
            byte[] decodedBytes = Base64.decode(parsed.getData(), Base64.DEFAULT);
            // new String(byte[]) uses the platform default charset, which is UTF-8 on Android.
            String jsonString = new String(
                    AES256.decode(decodedBytes,"AES256_KEY_PLACEHOLDER", "AES256_IV_PLACEHOLDER"));

            ObjectMapper objMapper = new ObjectMapper();
            fastCovid = objMapper.readValue(jsonString, FastCovid.class);
        } catch (IOException | EncryptionException e) {
            Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG).show();
            reading = false;
            mBarcodeView.resume();
            return;
        }

        SampleRecordFactory recordFactory = new SampleRecordFactory(this, mEnvironment);
        // The factory holds the decrypted prescription and the sampler. buildRecordFromInfPat adds
        // the chosen test before building.
        recordFactory.withInfPatDrv(fastCovid).withSampler(mEnvironment.getSampler());

        // Stops at the first matching exam code. No progress dialog was shown on this path, and
        // hideProgressDialog tolerates that.
        for (String loinc : fastCovid.getExm()) {
            if (loinc.equals("94531-1")) {
                buildRecordFromInfPat(recordFactory);
                return;
            }
        }
        Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_loinc_not_found, Toast.LENGTH_LONG).show();
        reading = false;
        mBarcodeView.resume();
    }

    /**
     * Resolves each configured covid LOINC code to a biology analysis for the performing
     * laboratory and the sampler's tube form, skipping codes with no match. With zero matches the
     * scan fails. With one match it is used directly. With several, the user picks from a dialog.
     * Called from decodeInfPatDrvQrcode and from QrcodeInfPatTask with a factory already holding
     * the prescription or appointment.
     */
    private void buildRecordFromInfPat(SampleRecordFactory recordFactory) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RecordScannerActivity.this);
        builder.setTitle(R.string.patient_scanner_label_test_picker);
        List<BiologyAnalysisBeans> analyses = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (String item : mEnvironment.getParams().getCovidLoincList()) {
            // Uses the Greiner tube form when the sampler's phone sample key equals the Greiner
            // constant, and the standard form otherwise.
            Long sampleTubeId = CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK())? CatalogDao.TUBE_FORM_GREINER : CatalogDao.TUBE_FORM_STANDARD;
            BiologyAnalysisBeans analysisRestBeans = new BiologyAnalysisDaoImpl(this)
                    .findByLoinc(mEnvironment, item, mEnvironment.getLaboratoryPerformerPK(), sampleTubeId);
            if (analysisRestBeans != null) {
                analyses.add(analysisRestBeans);
                titles.add(analysisRestBeans.getLabel());
            }
        }

        if (titles.isEmpty()) { //no analyses found
            Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_loinc_not_found, Toast.LENGTH_LONG).show();
            reading = false;
            hideProgressDialog();
            mBarcodeView.resume();
            return;
        } else if (titles.size()==1) {
            // A single match is used without prompting. The record holds exactly that one test.
            recordFactory.withTests(Collections.singleton(analyses.get(0)));
            startRecordActivity(recordFactory.build());
        } else {

            // analyses and titles are filled together in the same order, so the picked row index
            // selects the matching analysis.
            builder.setItems(titles.toArray(new String[titles.size()]), (dialog, item) -> {
                String loinc = mEnvironment.getParams().getCovidLoincList().get(item);
                Long sampleTubeId = CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK())? CatalogDao.TUBE_FORM_GREINER : CatalogDao.TUBE_FORM_STANDARD;

                recordFactory.withTests(Collections.singleton(analyses.get(item)));

                startRecordActivity(recordFactory.build());
            });

            // Back presses and outside touches cannot dismiss the picker, so a choice is needed to
            // go on.
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * Only the QR format is checked on the device. QrcodePatTrsChfTask asks the server for the
     * patient.
     */
    private void decodePatTrsChfQrcode(String pQrcode) {
        try {
            PatTrsChfQRCodeParsedResult parsed = PatTrsChfQRCodeResultParser.parseQRCode(pQrcode);

            showProgressDialog();
            new QrcodePatTrsChfTask(this, mEnvironment).execute(parsed);

        } catch (ResultParserException e) {
            Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG).show();
            reading = false;
            mBarcodeView.resume();
        }
    }

    /**
     * Shared by the scanner, with pVerify false, and the search bar, with pVerify true. Parses the
     * identifier using the configured IPE barcode format. The FINESS check applies only when that
     * format contains a {finess} token, and then the parsed laboratory must be present and match.
     * Example: parsed identifier "$12345" becomes "12345" before the lookup.
     */
    public void onBarCodeActivityResult(String pBarcode, boolean pVerify) {
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Contenu du code barre scanné "+pBarcode, RecordScannerActivity.class, "onQrCodeActivityResult");
        try {
            String rawFormat = mEnvironment.getParams().getIpeBarcodeLaboratoryContent();
            RaldarioPatientParsedResult parsed = RaldarioPatientResultParser.parseBarcode(rawFormat, pBarcode);
            // replace removes every '$' in the identifier, not only a leading one.
            String barcode = parsed.getIpe().replace("$", "");

            String finess = parsed.getLaboratory();
            if (rawFormat == null || !rawFormat.contains("{finess}") || (finess != null && isFinessValid(finess))) {
                showProgressDialog();
                new BarcodeTask(this, mEnvironment, pVerify).execute(barcode);
            } else {
                android.widget.Toast.makeText(this, R.string.patient_scanner_error_barcode_laboratory, Toast.LENGTH_LONG).show();
                reading = false;
                mBarcodeView.resume();
            }
        } catch (ResultParserException e) {
            android.widget.Toast.makeText(this, R.string.patient_scanner_error_barcode_format, Toast.LENGTH_LONG).show();

            reading = false;
            mBarcodeView.resume();
        }
    }

    /**
     * Compares a FINESS with the performing laboratory's FINESS read from the local enterprise
     * table. A null stored FINESS is compared as an empty string, so any non-null input then
     * fails. A null argument returns true. A DaoException is reported to Crashlytics and the
     * method returns true, so a failed lookup does not block the scan.
     */
    private boolean isFinessValid(String pFiness) {
        try {
            EnterpriseBeans itemRestBeans = new EnterpriseDaoImpl(this).findByServerPK(mEnvironment,
                    mEnvironment.getLaboratoryPerformerPK(), EnterpriseBeans.class);
            String logFiness = itemRestBeans.getFiness() != null ? itemRestBeans.getFiness() : "";
            if ((pFiness != null && !pFiness.equals(logFiness))) {
                Logger.log(LogLevel.INFO, this, mEnvironment, "Mauvais finess " + pFiness, RecordScannerActivity.class, "onQrCodeActivityResult");
                return false;
            }
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }

    private void showProgressDialog() {
        // A new dialog is made on each call, and the field points only to the latest one.
        mProgressDialog = new ProgressDialog(this);
        // Not cancellable, so the user cannot dismiss it while a task is still running.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.patient_scanner_label_search_patient));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    /**
     * Dismisses only a dialog that is showing. Clearing the field makes later calls, such as the
     * one in onDestroy after startRecordActivity, do nothing.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Builds a patient from the QR fields, then replaces it with the server record found by
     * external key. On a network or client HTTP error it tries the local database. If the patient
     * is not stored there either, the QR-built patient is kept and marked as not synchronized, so
     * an unknown patient still reaches checkPatient.
     */
    private static class QrcodePatientTask extends PadAsyncTask<RaldarioPatientParsedResult, Void, PatientBeans> {
        QrcodePatientTask (Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected PatientBeans doIt(RaldarioPatientParsedResult... pParsed) throws DaoException, LoginException, UpdateException, ResetException {

            PatientBeans patient = new PatientBeans();
            RaldarioPatientParsedResult result = pParsed[0];
            patient.setName(result.getName());
            patient.setFirstName(result.getFirstname());
            patient.setBirthName(result.getBirthname());
            patient.setSex(result.getSex());
            patient.setBirthday(result.getBirthDate());
            patient.setBirthdayString(result.getBirthdayString());
            patient.setExternalPk(result.getIpe());

            Logger.log(LogLevel.INFO, getContext(),  getEnvironment(), "Scan du QRCode pour le patient "+patient.getExternalPk(), getClass(), "doIt");

            try {
                // A server hit replaces the object entirely, so the QR-derived fields are not
                // merged into it.
                patient = new fr.raldario.slc_med_core.dao.rest.PatientDaoImpl(getContext()).findByExternalPK(getEnvironment(), patient.getExternalPk());
            } catch (ResourceAccessException | HttpClientErrorResponseException e) {
                // Fallback to the local SQL copy when the server cannot be reached or answers with
                // a client error.
                PatientBeans localPatient = new fr.raldario.slc_med_core.dao.sql.PatientDaoImpl(getContext()).findByExternalPK(getEnvironment(), patient.getExternalPk());
                if (localPatient==null)
                    patient.setSync(false);
                else
                    patient = localPatient;
            }

            return patient;
        }

        @Override
        protected void onSuccessExecute(PatientBeans pPatient) {
            ((RecordScannerActivity) getContext()).checkPatient(pPatient);
        }

        @Override
        protected void onFailExecute(Exception pException) {
            // DaoException messages are shown as they are because this code builds them from
            // string resources. Any other failure shows the generic error.
            String message =  getContext().getResources().getString(R.string._error);
            if(pException instanceof DaoException)
                message = pException.getMessage();
            android.widget.Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

            ((RecordScannerActivity) getContext()).reading = false;
            ((RecordScannerActivity) getContext()).hideProgressDialog();
        }
    }

    /**
     * Looks up a patient by barcode identifier and, when mVerify is set, asks the user to confirm
     * the patient before continuing.
     */
    private static class BarcodeTask extends PadAsyncTask<String, Void, PatientBeans> {
        private boolean mVerify;

        BarcodeTask (Context pContext, Environment pEnvironment, boolean pVerify) {
            super(pContext, pEnvironment);
            this.mVerify = pVerify;
        }

        @Override
        protected PatientBeans doIt(String... pParam) throws DaoException, LoginException, UpdateException, ResetException {
            // The remote lookup comes first. HTTP status or connection errors fall back to the
            // local database, and a missing local patient raises the patient_scanner_error_ipe
            // message. A DaoException thrown inside the first catch block is not caught by the
            // sibling catch below, so that message reaches onFailExecute unchanged. A DaoException
            // from the remote lookup itself is replaced by the ipe_local message.
            try {
                Logger.log(LogLevel.INFO, getContext(),  getEnvironment(), "Scan du codebarre pour le patient "+pParam[0], getClass(), "doIt");
                return new PatientDaoImpl(getContext()).findByExternalPK(getEnvironment(), pParam[0]);
            } catch (HttpStatusCodeException | ResourceAccessException e) {
                PatientBeans patient = new fr.raldario.slc_med_core.dao.sql.PatientDaoImpl(getContext()).findByExternalPK(getEnvironment(), pParam[0]);
                if (patient==null) {
                    throw new DaoException(getContext().getResources().getString(R.string.patient_scanner_error_ipe, pParam[0]));
                }
                return patient;

            } catch (DaoException e) {
                throw new DaoException(getContext().getResources().getString(R.string.patient_scanner_error_ipe_local, getContext().getResources().getString(R.string.app_name), pParam[0]));
            }
        }

        @Override
        protected void onSuccessExecute(final PatientBeans pPatient) {
            // Confirmation shows the name, plus the birthdate when present, in the device's date
            // format. The date is formatted in UTC, as checkBirthdate does, so both read the
            // stored date the same way.
            if (mVerify) {
                String message;
                if (pPatient.getBirthday() == null) {
                    message = getContext().getString(R.string.patient_scanner_label_confirm, pPatient.getName(), pPatient.getFirstName());
                } else {
                    DateFormat df = android.text.format.DateFormat.getDateFormat(getContext().getApplicationContext());
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    message = getContext().getString(R.string.patient_scanner_label_confirm_birthdate, pPatient.getName(), pPatient.getFirstName(), df.format(pPatient.getBirthday()));
                }
                new AlertDialog.Builder(getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> ((RecordScannerActivity) getContext()).checkPatient(pPatient))
                        .setNegativeButton(android.R.string.no, (dialog, which) -> {
                            ((RecordScannerActivity) getContext()).reading = false;
                            ((RecordScannerActivity) getContext()).hideProgressDialog();
                        })
                        .setCancelable(false)
                        .create().show();
            } else {
                 ((RecordScannerActivity) getContext()).checkPatient(pPatient);
            }
        }

        @Override
        protected void onFailExecute(Exception pException) {
            // The DaoException text already names the identifier, so it is shown in place of the
            // generic error.
            String message =  getContext().getResources().getString(R.string._error);
            if(pException instanceof DaoException)
                message = pException.getMessage();
            ((RecordScannerActivity) getContext()).reading = false;
            android.widget.Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

            ((RecordScannerActivity) getContext()).hideProgressDialog();
        }
    }

    /**
     * A birthdate prompt is needed only when the patient has a birthdate in some form and the
     * sampler's filter control key is BIRTHDAY_MANDATORY or BIRTHDAY_MANDATORY_SKIP. The constants
     * are compared through toString() because the sampler stores the key as a string. Otherwise
     * the record starts at once.
     */
    private void checkPatient(PatientBeans pPatient) {
        if ((pPatient.getBirthday() != null || pPatient.getBirthdayString() != null)
                && (CatalogDao.BIRTHDAY_MANDATORY.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK())
                || CatalogDao.BIRTHDAY_MANDATORY_SKIP.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK()))) {
            checkBirthdate(pPatient);
        } else {
            startRecordActivity(pPatient);
        }
    }

    /**
     * Asks the user for the patient's birthdate and compares it by calendar day. The skip option
     * is offered only with BIRTHDAY_MANDATORY_SKIP. The stored yyyyMMdd string is preferred over
     * the Date field. Example: stored "19800115" and entered 15 Jan 1980 both format to "19800115"
     * and match.
     */
    private void checkBirthdate(final PatientBeans pPatient) {
        boolean canSkip = CatalogDao.BIRTHDAY_MANDATORY_SKIP.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK());
        AlertDialogFactory.createBirthdate(this, canSkip, new AlertDialogFactory.OnBirthdateListener() {
            @Override
            public void onDate(DialogInterface dialog, Date pBrithdate) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                // Parsing and formatting both use UTC, so a stored string and its Date form stay
                // the same day whatever the device time zone.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date patientBirthday = null;
                if (pPatient.getBirthdayString()!=null) {
                    try {
                        patientBirthday = sdf.parse(pPatient.getBirthdayString());
                    } catch (ParseException e) {
                        //nothing : patientBirthday will be null
                    }
                } else {
                    patientBirthday = pPatient.getBirthday();
                }
                // Comparing day strings ignores any time of day carried by either Date. A missing
                // input or stored date is a mismatch.
                if (pBrithdate==null || patientBirthday==null || !sdf.format(patientBirthday).equals(sdf.format(pBrithdate))){
                    Toast.makeText(RecordScannerActivity.this, R.string.patient_scanner_error_birthdate_no_match, Toast.LENGTH_LONG).show();
                    hideProgressDialog();
                    reading = false;
                    mBarcodeView.resume();
                } else {
                    startRecordActivity(pPatient);
                }

            }

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel abandons this scan and reopens the scanner for another code.
                dialog.dismiss();
                hideProgressDialog();
                reading = false;
                mBarcodeView.resume();
            }

            @Override
            public void onSkip(DialogInterface dialog) {
                // Skip goes on to the record with no comparison.
                startRecordActivity(pPatient);
            }
        }).show();
    }

    private void startRecordActivity(PatientBeans pPatient) {
        // Builds a record from the sampler and the resolved patient.
        SampleRecordFactory factory = new SampleRecordFactory(this, mEnvironment);
        factory.withSampler(mEnvironment.getSampler()).withPatient(pPatient);
        startRecordActivity(factory.build());
    }

    private void startRecordActivity(SampleRecord pSampleRecord) {
        // Opens the appointment screen with the built record and closes the scanner. finish does
        // not destroy the activity at once, so the spinner can still be dismissed afterwards.
        startActivity(AppointmentActivity.newInstance(RecordScannerActivity.this, pSampleRecord));
        finish();
        hideProgressDialog();
    }

    public static Intent newInstance(Context pContext, final Environment pEnvironment, Collection<String> pTypes) {
        Intent intent = new Intent(pContext, RecordScannerActivity.class);
        // putStringArrayListExtra needs an ArrayList, so any Collection of format names is copied
        // into one.
        intent.putStringArrayListExtra("fr.raldario.thuit.activities.ScannerActivity.types", new ArrayList<>(pTypes));
        return intent;
    }

    /**
     * Sends the prescription QR version and data to the server to get an appointment, and marks it
     * as non-fasting before returning it. On success, an appointment that is over goes straight to
     * the record. One with fast status id -70196 goes to the analysis picker. Anything else is
     * reported as unknown.
     */
    private static class QrcodeInfPatTask extends PadAsyncTask<InfPatQRCodeParsedResult, Void, AppointmentBeans> {
        QrcodeInfPatTask (Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected AppointmentBeans doIt(InfPatQRCodeParsedResult... pParsed) throws DaoException, LoginException, UpdateException, ResetException {
            InfPatQRCodeParsedResult result = pParsed[0];
            AppointmentBeans rdv = new AppointmentDaoImpl(getContext()).findByInfPat(getEnvironment(), result.getVersion(), result.getData());
            // Overwrites whatever food consumption value the server sent.
            rdv.setFoodConsumptionId(CatalogDao.UNFASTING);
            return rdv;
        }

        @Override
        protected void onSuccessExecute(AppointmentBeans pAppointment) {
            SampleRecordFactory recordFactory = new SampleRecordFactory(getContext(), getEnvironment());
            recordFactory.withAppointment(pAppointment);

            if(pAppointment.isOver()) {
                ((RecordScannerActivity) getContext()).startRecordActivity(recordFactory.build());
            } else if (Long.valueOf(-70196L).equals(pAppointment.getFastStatusId())) {
                ((RecordScannerActivity) getContext()).buildRecordFromInfPat(recordFactory);
            } else {
                android.widget.Toast.makeText(getContext(), R.string.patient_scanner_error_qrcode_infpat_unknow, Toast.LENGTH_LONG).show();
                ((RecordScannerActivity) getContext()).reading = false;
                ((RecordScannerActivity) getContext()).hideProgressDialog();
            }
        }

        @Override
        protected void onFailExecute(Exception pException) {
            String message;
            // An HTTP error shows the server's message when the body held one. Any other exception
            // is reported with the no-network message.
            if(pException instanceof HttpStatusCodeResponseException) {
                ErrorResponse errorResponse = ((HttpStatusCodeResponseException) pException).getErrorResponse();
                message = errorResponse!=null?errorResponse.getMessage() :  getContext().getResources().getString(R.string.patient_scanner_error_qrcode_infpat_unknow);
            } else
                message =  getContext().getResources().getString(R.string.patient_scanner_error_qrcode_infpat_nonetwork);
            android.widget.Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

            ((RecordScannerActivity) getContext()).reading = false;
            ((RecordScannerActivity) getContext()).hideProgressDialog();
        }
    }

    /**
     * Resolves the patient on the server from the transfer QR version and data, with no local
     * fallback. The result goes through the same birthdate check as other patient scans.
     */
    private static class QrcodePatTrsChfTask extends PadAsyncTask<PatTrsChfQRCodeParsedResult, Void, PatientBeans> {
        QrcodePatTrsChfTask (Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected PatientBeans doIt(PatTrsChfQRCodeParsedResult... pParsed) throws DaoException, LoginException, UpdateException, ResetException {
            PatTrsChfQRCodeParsedResult result = pParsed[0];
            return new ThuitPatientDaoImpl(getContext()).findByTrsChf(getEnvironment(), result.getVersion(), result.getData());
        }

        @Override
        protected void onSuccessExecute(PatientBeans pPatient) {
            ((RecordScannerActivity) getContext()).checkPatient(pPatient);
        }

        @Override
        protected void onFailExecute(Exception pException) {
            String message;
            // Same message choice as QrcodeInfPatTask: the server's text for HTTP errors when
            // available, and the no-network text for anything else.
            if(pException instanceof HttpStatusCodeResponseException) {
                ErrorResponse errorResponse = ((HttpStatusCodeResponseException) pException).getErrorResponse();
                message = errorResponse!=null?errorResponse.getMessage() :  getContext().getResources().getString(R.string.patient_scanner_error_qrcode_pattrschf_unknow);
            } else
                message =  getContext().getResources().getString(R.string.patient_scanner_error_qrcode_pattrschf_nonetwork);
            android.widget.Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

            ((RecordScannerActivity) getContext()).reading = false;
            ((RecordScannerActivity) getContext()).hideProgressDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a spinner that may still be showing before the window is torn down, so the
        // dialog does not outlive the activity.
        hideProgressDialog();
        super.onDestroy();
    }
}
