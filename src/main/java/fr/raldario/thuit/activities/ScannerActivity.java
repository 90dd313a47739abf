/*
 * Runs a continuous barcode scanner and returns the first scan whose format name is in the list of
 * allowed formats given by newInstance. onCreate uses the barcode view from the current layout if
 * there is one, and otherwise builds a full-screen view. The allowed list comes from saved state
 * or the launching intent, and is saved again in onSaveInstanceState so it survives recreation.
 * The scanner view is resumed and paused along with the activity. A matching scan is returned with
 * RESULT_OK and the activity finishes; other scans are ignored and scanning goes on.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ScannerActivity extends ThuitActivity implements BarcodeCallback {
    public static final String EXTRA_RESULT = "fr.raldario.thuit.activities.ScannerActivity.result";
    public static final String EXTRA_RESULT_FORMAT = "fr.raldario.thuit.activities.ScannerActivity.result_format";
    public static final String EXTRA_TYPE = "fr.raldario.thuit.activities.ScannerActivity.types";

    protected CompoundBarcodeView mBarcodeView;
    protected ArrayList<String> mType;
    protected boolean reading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBarcodeView = findViewById(R.id.barcode_scanner);
        // When no view with this id is present, a RelativeLayout holding a new scanner view that
        // fills the parent becomes the content.
        if (mBarcodeView==null) {
            RelativeLayout root = new RelativeLayout(this);
            RelativeLayout.LayoutParams rps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mBarcodeView = new CompoundBarcodeView(this);
            mBarcodeView.setLayoutParams(rps);
            root.addView(mBarcodeView);
            setContentView(root, rps);
        }

        // Saved state takes priority so a restored list wins over the original intent; newInstance
        // always puts this extra on the intent.
        Bundle in=getIntent().getExtras(), out=savedInstanceState!=null?savedInstanceState:in;
        mType=out.getStringArrayList(EXTRA_TYPE);

        mBarcodeView.setStatusText("");
        // Every decoded barcode is delivered to barcodeResult until the view is paused.
        mBarcodeView.decodeContinuous(this);
        Objects.requireNonNull(getSupportActionBar()).hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBarcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // The reading flag drops callbacks that arrive while one result is still being handled.
        if (reading) {
            return;
        } else {
            reading=true;
        }
        // Formats are compared by enum name, so a QR code matches only if "QR_CODE" is in the
        // list.
        if (mType.contains(result.getBarcodeFormat().name())) {
            // Pausing stops further decode callbacks before the result is sent back.
            mBarcodeView.pause();

            Intent data = new Intent("com.google.zxing.client.android.SCAN");
            data.putExtra(EXTRA_RESULT, result.getText());
            data.putExtra(EXTRA_RESULT_FORMAT, result.getBarcodeFormat());

            setResult(RESULT_OK, data);
            finish();
        }
        // Reset so that a rejected format does not block the next scan.
        reading=false;
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(EXTRA_TYPE, mType);
    }

    /**
     * The collection is copied into an ArrayList because the intent extra needs that type.
     */
    public static Intent newInstance(Context pContext, Collection<String> type) {
        Intent out=new Intent(pContext, ScannerActivity.class);
        out.putStringArrayListExtra(EXTRA_TYPE, new ArrayList<>(type));
        return out;
    }
}
