/*
 * Shows the patient's external id from a serialized sample record as a CODE_128 barcode, and once
 * camera permission is granted switches the screen to a live scanner that decodes continuously. A
 * decoded QR code is parsed by CoagucheckQRCode into a map, and its INR value is shown in
 * inrTextField. barcodeResult and returnAppointment share state through map, isScan and isAnError,
 * so a QR code must be scanned before the Home action for a result to be kept. On Home, a
 * successful scan is appended as a result bean to the record's appointment, and the record is sent
 * back with RESULT_OK.
 */
package fr.raldario.thuit.activities.dmdiv;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.ResultPoint;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.qrcode.result.CoagucheckQRCode;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoagucheckActivity extends ThuitActivity implements BarcodeCallback {

    /**
     * Key for the serialized SampleRecord; it is read in onCreate, written in onSaveInstanceState
     * and sent back to the caller by returnAppointment.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.dmdiv.CoagucheckActivity.record";

    /**
     * Key for the list of type ids as strings; it is restored into mType and saved again with the
     * instance state.
     */
    public static final String EXTRA_TYPE = "fr.raldario.thuit.activities.dmdiv.CoagucheckActivity.type";

    /**
     * White used for QR code
     */
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Black used for QR code
     */
    private static final int BLACK = 0xFF000000;

    private Button nextButton;
    private Button previousButton;
    private ImageView codeBarreImage;
    private TextView indicationTextField;
    private TextView inrTextField;

    protected CompoundBarcodeView mBarcodeView;

    protected ArrayList<String> mType;
    /**
     * Set while barcodeResult runs, so that a callback arriving during processing returns at once.
     */
    protected boolean reading;
    private SampleRecord mSampleRecord;
    /**
     * Raw key/value map from the last QR decode, which returnAppointment reads for the date and
     * the "SN" entry; it stays null until a QR code has been scanned.
     */
    private HashMap map;
    /**
     * Becomes true after the first QR code is processed, even if its INR could not be read.
     */
    private boolean isScan = false;
    /**
     * Describes only the latest QR scan: true when no INR value could be taken from it.
     */
    private boolean isAnError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coagucheck);
        // Saved state takes priority over the intent extras, so a recreated activity keeps the
        // record and types it held before.
        Bundle extras = savedInstanceState;
        if(extras == null) {
            extras = getIntent().getExtras();
        }

        this.nextButton = findViewById(R.id.nextButton);
        this.previousButton = findViewById(R.id.previousButton);
        this.codeBarreImage = findViewById(R.id.codeBarreImage);
        this.indicationTextField = findViewById(R.id.indicationTextField);
        this.inrTextField = findViewById(R.id.inrTextField);

        this.mSampleRecord = (SampleRecord) extras.getSerializable(EXTRA_RECORD);
        // A missing record gives a null id, for which encodeAsBitmap returns null, so the image
        // view is cleared instead of showing a barcode.
        String patientId = this.mSampleRecord != null
                ? this.mSampleRecord.getAppointment().getPatient().getExternalPk() : null;
        try {
            // Requested size is 600 by 300 pixels; the writer may return a matrix of a different
            // size, which encodeAsBitmap follows.
            Bitmap bitmap = encodeAsBitmap(patientId, BarcodeFormat.CODE_128, 600, 300);
            this.codeBarreImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        this.mBarcodeView = findViewById(R.id.coagu_scanner);
        // If the layout has no scanner view, a full-screen RelativeLayout holding a new scanner
        // view replaces the whole content view.
        if(this.mBarcodeView == null) {
            RelativeLayout relativeLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            this.mBarcodeView = new CompoundBarcodeView(this);
            this.mBarcodeView.setLayoutParams(params);
            relativeLayout.addView(this.mBarcodeView);
            setContentView(relativeLayout, params);
        }
        this.mBarcodeView.setStatusText("");
        // Continuous decoding calls barcodeResult for every decode rather than once, which is why
        // the reading guard exists.
        this.mBarcodeView.decodeContinuous(this);
        this.mType = extras.getStringArrayList(EXTRA_TYPE);
    }

    /**
     * Create the intent to start this activity for a sample record
     *
     * @param pContext      Context used to build the intent
     * @param pSampleRecord Sample record to complete
     * @param pTypeId       Type identifier
     *
     * @return The newly intent
     */
    public static Intent newInstance(Context pContext, SampleRecord pSampleRecord, long pTypeId) {
        Intent output = new Intent(pContext, CoagucheckActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_RECORD, pSampleRecord);
        // The single type id is wrapped in a mutable ArrayList because putStringArrayList takes an
        // ArrayList, so this launch gives a one-element mType.
        extras.putStringArrayList(EXTRA_TYPE, new ArrayList<>(Collections.singletonList(String.valueOf(pTypeId))));
        output.putExtras(extras);
        return output;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_coagucheck, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnAppointment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnAppointment() {
        // A result is added only when a QR code was scanned, the last scan produced an INR, and a
        // record exists; in every other case the record goes back unchanged.
        if(this.isScan && !this.isAnError && this.mSampleRecord != null) {
            DmdivResultBeans dmdivResultBeans = new DmdivResultBeans();
            dmdivResultBeans.setDmdivId(CatalogDao.DMDIV_COAGUCHECK);
            try {
                // A ParseException is only reported, so the bean keeps whatever result date it had
                // by default.
                dmdivResultBeans.setResultDate(CoagucheckQRCode.getDateFromCoagucheckQRCodeMap(map));
            } catch (ParseException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            dmdivResultBeans.setDmdivAnalysisCode("COAGUCHECK_INR");
            // The value comes from the displayed text with any " INR" suffix removed; for example
            // "2.5 INR" becomes "2.5".
            dmdivResultBeans.setResultValue1(inrTextField.getText().toString().replace(" INR", ""));
            // Requires the scanned map to hold an "SN" entry.
            dmdivResultBeans.setSerialNumber(map.get("SN").toString());
            this.mSampleRecord.getAppointment().getDmdivResultList().add(dmdivResultBeans);
            Logger.log(LogLevel.DEBUG, this, mEnvironment,
                    "Dmdiv added " + dmdivResultBeans.getResultValue1(), getClass(), "returnAppointment");
        }
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_RECORD, mSampleRecord);
        Intent data = new Intent();
        data.putExtras(extras);
        // RESULT_OK is returned whether or not a result bean was added.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        if (this.reading) {
            return;
        }
        this.reading = true;
        // Codes in other formats are ignored, but the reading flag is still cleared below.
        if (BarcodeFormat.QR_CODE.equals(result.getBarcodeFormat())) {
            // The scanner is paused while the map is parsed and resumed afterwards.
            this.mBarcodeView.pause();
            map = CoagucheckQRCode.getCoagucheckQRCodeValue(result.getResult().toString());
            inrTextField.setVisibility(View.VISIBLE);
            // A null return means no INR could be read; the earlier text stays on screen, but
            // isAnError stops it from being saved.
            String resultValue = CoagucheckQRCode.getInrFromCoagucheckQRCodeMap(map, this);
            if(resultValue != null) {
                isAnError = false;
                inrTextField.setText(resultValue);
            } else {
                isAnError = true;
            }
            this.mBarcodeView.resume();
            this.isScan = true;
        }
        this.reading = false;
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {/*unused*/}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These two entries are what onCreate restores when savedInstanceState is not null.
        outState.putStringArrayList(EXTRA_TYPE, this.mType);
        outState.putSerializable(EXTRA_RECORD, this.mSampleRecord);
    }

    /**
     * Create the intent to start this activity for scan types
     *
     * @param pContext Context used to build the intent
     * @param pType    Types
     *
     * @return The newly intent
     */
    public static Intent newInstance(Context pContext, Collection<String> pType) {
        Intent output = new Intent(pContext, CoagucheckActivity.class);
        // This launch carries no record, so onCreate shows no barcode and returnAppointment adds
        // no result.
        output.putStringArrayListExtra(EXTRA_TYPE, new ArrayList<String>(pType));
        return output;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // resume reading data
        this.mBarcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // pause reading data
        this.mBarcodeView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key event first; the default handling runs only if it does not
        // consume it.
        return this.mBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    public void onClickNext(View view) {
        // If the camera permission is missing, it is requested here and the switch to the scanner
        // happens later in onRequestPermissionsResult.
        if(requestPermission(new String[] { Manifest.permission.CAMERA })) {
            indicationTextField.setText(getResources().getString(R.string.coaguchek_label_scanner_info));
            indicationTextField.setTextColor(getResources().getColor(R.color.white));
            // The label is changed, but the button is hidden on the next line.
            nextButton.setText(getResources().getString(R.string.coaguchek_button_barcode_next));
            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.VISIBLE);
            codeBarreImage.setVisibility(View.GONE);
            mBarcodeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when every permission is already granted; otherwise it requests just the
     * missing ones and returns false.
     */
    private boolean requestPermission(String[] permissions) {
        List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        if (!notGranted.isEmpty()) {
            ActivityCompat.requestPermissions(this, notGranted.toArray(new String[notGranted.size()]),
                    REQUEST_PERMISSION);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            // Only the first result is checked, because onClickNext asks for the camera permission
            // alone.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                indicationTextField.setText(getResources().getString(R.string.coaguchek_label_scanner_info));
                indicationTextField.setTextColor(getResources().getColor(R.color.white));
                nextButton.setVisibility(View.GONE);
                previousButton.setVisibility(View.VISIBLE);
                codeBarreImage.setVisibility(View.GONE);
                mBarcodeView.setVisibility(View.VISIBLE);
            } else {
                // On refusal only an error dialog is shown, and the screen stays on the barcode
                // step.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string._error))
                        .setMessage(getResources().getString(R.string.permission_error_camera))
                        .setNeutralButton(getResources().getString(R.string.coagucheck_button_ok), null);
                builder.show();
            }
        }
    }

    /**
     * Request code that onRequestPermissionsResult compares against, to react only to this
     * activity's permission request.
     */
    public static final int REQUEST_PERMISSION = 1;

    /**
     * Reverses onClickNext: shows the patient barcode again and hides the scanner.
     */
    public void onClickPrevious(View view) {
        indicationTextField.setText(getResources().getString(R.string.coaguchek_label_barcode_info));
        indicationTextField.setTextColor(getResources().getColor(R.color.primary_text));
        codeBarreImage.setVisibility(View.VISIBLE);
        mBarcodeView.setVisibility(View.GONE);
        previousButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null for null contents or a format the writer rejects; the bitmap size is taken from
     * the resulting matrix, not from the requested size.
     */
    private Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        if (contents == null) {
            return null;
        }
        // Hints stay null when every character is at or below 0xFF, which leaves the writer's
        // default character set in place.
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            FirebaseCrashlytics.getInstance().recordException(iae);
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row by row, so pixel (x, y) is at y*width+x; in a 600-wide matrix, (5,
        // 2) is at index 1205.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as any character is above 0xFF, otherwise null; for example "é"
     * (0xE9) produces no hint.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
