/*
 * Runs an identity-document capture screen and returns the extracted patient to the caller as an
 * activity result. Each resume builds a fresh capture view for ID documents, swaps it into the
 * capture container and starts it, and onStop stops that view. Capture events arrive in
 * onIdcheckioInteraction. A result with a document is turned into a Patient, packed into the
 * result intent, and the activity finishes. An error is shown in a dialog whose OK button finishes
 * the activity.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welnolin.idcheckio.sdk.bean.DataRequirement;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.Extraction;
import com.welnolin.idcheckio.sdk.bean.FaceDetection;
import com.welnolin.idcheckio.sdk.component.IdcheckioView;
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction;
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface;
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult;

import fr.raldario.thuit.R;
import fr.raldario.thuit.idcheckio.Patient;

public class IdcheckioActivity extends AppCompatActivity implements IdcheckioInteractionInterface {

    /**
     * Key under which the serialized Patient is stored in the result intent, for callers to read
     * it back.
     */
    public static final String EXTRA_PATIENT = "fr.raldario.thuit.activities.IdcheckioActivity.patient";

    /**
     * Replaced on every onResume, so onStop acts on the view built by the latest resume.
     */
    private IdcheckioView mIdcheckioView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idcheckio);
        getSupportActionBar().hide();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Building here rather than in onCreate means a new view replaces the previous fragment in
        // capture_layout each time the activity returns to the foreground.
        IdcheckioView.Builder builder = new IdcheckioView.Builder();

        builder.docType(DocumentType.ID);
        // Only side one is configured: its data is requested decoded and face detection is off.
        builder.sideOneExtraction(new Extraction(DataRequirement.DECODED, FaceDetection.DISABLED));
        builder.listener(this);

        mIdcheckioView = builder.build();

        getSupportFragmentManager().beginTransaction().replace(R.id.capture_layout, mIdcheckioView).commit();

        mIdcheckioView.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIdcheckioView.stop(false);
    }

    @Override
    public void onIdcheckioInteraction(IdcheckioInteraction pIdcheckioInteraction, Object pData) {

        // A RESULT event whose payload is not an IdcheckioResult, or that has no document, is
        // ignored and the capture screen stays open.
        if (pIdcheckioInteraction == IdcheckioInteraction.RESULT && pData instanceof IdcheckioResult) {

            IdcheckioResult result = (IdcheckioResult) pData;
            if (result.getDocument() != null) {
                Patient patient = new Patient(this, result);

                Bundle bundle = new Bundle();
                bundle.putSerializable(EXTRA_PATIENT, patient);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        else if (pIdcheckioInteraction == IdcheckioInteraction.ERROR) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // The payload is cast to ErrorMsg, so ERROR events must carry that type. Pressing OK
            // finishes without setResult, so the caller gets the default cancelled result.
            alertDialogBuilder.setMessage(((ErrorMsg) pData).getMessage())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish()).create()
                    .show();
        }
    }

    // intents
    public static Intent newInstance(Context pContext) {
        // An explicit intent with no extras; the caller must start it for a result to receive
        // EXTRA_PATIENT.
        return new Intent(pContext, IdcheckioActivity.class);
    }
}
