package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.dao.rest.utils.AsyncTaskResult;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.dao.sql.AesDaoImpl;

import java.io.File;

/**
 * The AES (blood exposure accident) document, shown for a patient. The stored PDF shows first;
 * the server copy is then fetched when it changed.
 */
public class AesActivity extends ThuitActivity {

    public static final String EXTRA_PATIENT = "fr.raldario.thuit.activities.AesActivity.patient";

    private PDFView mPdfView;
    private TextView mEmpty;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aes);

        mPdfView = findViewById(R.id.aes_pdf);
        mEmpty = findViewById(R.id.aes_empty);
        mProgress = findViewById(R.id.aes_progress);

        PatientBeans patient = (PatientBeans) getIntent().getSerializableExtra(EXTRA_PATIENT);
        if (patient != null && getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(patient.getName() + " " + patient.getFirstName());
        }

        AesBeans aes = null;
        try {
            aes = new AesDaoImpl(this).find(mEnvironment);
        } catch (IndexOutOfBoundsException e) {
            // no AES document was loaded for the sampler
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (aes == null) {
            mEmpty.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        } else {
            show(aes);
            new AesDownloadTask(this, mEnvironment).execute(aes);
        }
    }

    public static Intent newInstance(Context pContext, PatientBeans pPatient) {
        Intent intent = new Intent(pContext, AesActivity.class);
        intent.putExtra(EXTRA_PATIENT, pPatient);
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the stored PDF, or the empty message when there is no file yet.
     */
    private void show(AesBeans pAes) {
        File file = pAes.getPdf() != null ? new File(getFilesDir(), pAes.getPdf()) : null;
        if (file != null && file.exists()) {
            mEmpty.setVisibility(View.GONE);
            mPdfView.setVisibility(View.VISIBLE);
            mPdfView.fromFile(file).load();
        } else {
            mPdfView.setVisibility(View.GONE);
            mEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads the PDF; the server answers without a body when the stored copy is current.
     */
    private static class AesDownloadTask extends PadAsyncTask<AesBeans, Void, AesBeans> {

        AesDownloadTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected AesBeans doIt(AesBeans... pAes) throws DaoException, LoginException, UpdateException, ResetException {
            String pdf = pAes[0].getPdf();
            new fr.raldario.thuit_core.dao.rest.AesDaoImpl(getContext()).download(getEnvironment(), pAes[0]);
            // Only a new file needs to be shown again.
            return pdf == null || !pdf.equals(pAes[0].getPdf()) ? pAes[0] : null;
        }

        @Override
        protected void onSuccessExecute(AesBeans pAes) {
            AesActivity activity = (AesActivity) getContext();
            if (pAes != null && !activity.isDestroyed()) {
                activity.show(pAes);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<AesBeans> pResult) {
            super.onPostExecute(pResult);
            ((AesActivity) getContext()).mProgress.setVisibility(View.GONE);
        }
    }
}
