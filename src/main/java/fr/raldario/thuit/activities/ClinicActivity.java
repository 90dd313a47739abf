/*
 * Edits the clinical part of one sample appointment: weight, height, last menstrual and pregnancy
 * dates, drug and anticoagulant counts, scanned barcodes and comments, all held in the
 * SampleRecord passed under EXTRA_RECORD. onCreate binds the views and then runs the init methods.
 * Each init method fills one section from the record's AppointmentBeans and, unless the
 * appointment is over, wires listeners that write edits straight back into it. Drugs,
 * anticoagulants, predefined comments and barcode scans are edited in child activities; the record
 * each one returns replaces mSampleRecord in onActivityResult, and only the matching section is
 * redrawn. Saving checks the mandatory values, marks the appointment done and starts a sync, while
 * back and home return the edited record to the caller without saving it.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.integration.android.IntentIntegrator;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.BarCodeParamAdapter;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordCallback;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit.record.SampleRecordsSync;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.BarCodeParamBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.beans.EstablishmentBarCodeParamBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Every section reads mSampleRecord.getAppointment() again each time it runs instead of keeping
 * the appointment object, so listeners keep working after a child activity has swapped the record.
 */
public class ClinicActivity extends ThuitActivity {

    /**
     * Key for the record in three places: the launching intent built by newInstance, the saved
     * instance state, and the result intent of returnAppointment. All three must keep using this
     * same constant.
     */
    public static final String EXTRA_RECORD     = "fr.raldario.thuit.activities.ClinicActivity.record";
    public static final String EXTRA_BAR_CODE   = "fr.raldario.thuit.activities.ClinicActivity.bar_code";

    private LinearLayout mConstante;

    /**
     * Each constant has a row, a label whose color shows whether a required value is still
     * missing, and an input. The code only switches the menstrual and pregnancy rows to visible
     * for patients whose sex is not "M".
     */
    private RelativeLayout mWeight;
    private TextView mLabelWeight;
    private EditText mEditWeight;
    private RelativeLayout mSize;
    private TextView mLabelSize;
    private EditText mEditSize;
    private RelativeLayout mMenstrual;
    private TextView mLabelMenstrual;
    private EditText mEditMenstrual;
    private RelativeLayout mPregnancy;
    private TextView mLabelPregnancy;
    private EditText mEditPregnancy;

    /**
     * The drug and anticoagulant rows show plural counts and open child activities when clicked;
     * mDeleteAnticoa removes an anticoagulant in place.
     */
    private RelativeLayout mMedoc;
    private TextView mTextMedoc;
    private RelativeLayout mAnticoa;
    private TextView mTextAnticoa;
    private ImageButton mDeleteAnticoa;

    /**
     * mLinearLayoutScan wraps the whole scan section and is hidden when the record has no barcode
     * parameters. The adapter lists those parameters alongside any barcodes already scanned.
     */
    private LinearLayout mLinearLayoutScan;
    private BarCodeParamAdapter mAdapterBarCodeParam;

    /**
     * The free text is stored as the appointment's clinical information; mPredefinedComment shows
     * the labels of the chosen predefined comments as read-only text.
     */
    private EditText mEditComment;
    private TextView mPredefinedComment;

    /**
     * The record being edited. It is replaced wholesale by the record each child activity returns,
     * and it is saved in onSaveInstanceState.
     */
    private SampleRecord mSampleRecord;

    /**
     * Handles taps on the barcode parameter rows: a tap starts a scan, clear removes that
     * parameter's barcode, and a long press is left unhandled.
     */
    private BarCodeParamAdapter.ScanSelectedListener mSelectedListener = new BarCodeParamAdapter.ScanSelectedListener() {
        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pV, final int pPosition) {
            // Scanning only starts while the appointment is not over; on a finished appointment,
            // taps do nothing.
            if (!mSampleRecord.getAppointment().isOver()) {
                PermissionRequest.checkCameraPermission(ClinicActivity.this, R.string.permission_label_camera_rationale_barcode,
                        new PermissionCallback() {
                            @Override
                            public void permissionGranted() {
                                // The parameter is looked up only once permission is granted,
                                // using the position captured when the row was tapped.
                                BarCodeParamBeans barCodeParam = mAdapterBarCodeParam.getItem(pPosition);
                                // The accepted formats are the ZXing one-dimensional types plus QR
                                // codes. Copying them into a new ArrayList gives a list that can
                                // take the extra entry without altering the library constant.
                                List<String> formats = new ArrayList<>(IntentIntegrator.ONE_D_CODE_TYPES);
                                formats.add("QR_CODE");
                                Intent intent = BarcodeScannerActivity.newInstance(ClinicActivity.this,
                                        mSampleRecord, barCodeParam, formats);
                                // onActivityResult handles request code 10 by taking the scanner's
                                // returned record and re-running initBarcode.
                                startActivityForResult(intent, 10);
                            }

                            @Override
                            public void permissionRefused() {
                                // If the camera is refused, an error dialog is shown and no scan
                                // is started.
                                new AlertDialog.Builder(ClinicActivity.this).setTitle(getString(R.string._error)).setMessage(getString(R.string.permission_error_camera)).setPositiveButton(android.R.string.ok, null).create().show();
                            }
                        });
            }
        }

        @Override
        public void onClearItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
            if (!mAppointmentBeans.isOver()) {
                BarCodeParamBeans barCodeParam = mAdapterBarCodeParam.getItem(pPosition);
                BarCodeBeans barcodeToRemove = null;
                // Only the first barcode whose type key equals the tapped parameter's server key
                // is removed. The break stops the scan after that match.
                for (BarCodeBeans barcode : mAppointmentBeans.getBarcodeList()) {
                    if (barcode.getTypePK().equals(barCodeParam.getServerPK())) {
                        barcodeToRemove = barcode;
                        break;
                    }
                }
                mAppointmentBeans.getBarcodeList().remove(barcodeToRemove);
                // The adapter is given the list again and told to redraw, so the cleared row shows
                // as empty.
                mAdapterBarCodeParam.setBarCodes(mAppointmentBeans.getBarcodeList());
                mAdapterBarCodeParam.notifyDataSetChanged();
            }
        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            // Returning false reports the long press as not handled.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic);

        Bundle bundle;
        // On first launch the record comes from the intent. After recreation it comes from the
        // state saved by onSaveInstanceState under the same key, which keeps any edits made before
        // the activity was destroyed.
        if (savedInstanceState == null)
            bundle = getIntent().getExtras();
        else
            bundle = savedInstanceState;
        mSampleRecord = (SampleRecord) bundle.getSerializable(EXTRA_RECORD);

        mConstante = (LinearLayout) findViewById(R.id.clinic_constante_linear_layout);
        mWeight = (RelativeLayout) findViewById(R.id.clinic_weight);
        mLabelWeight = (TextView) findViewById(R.id.clinic_weight_label);
        mEditWeight = (EditText) findViewById(R.id.clinic_weight_value);
        mSize = (RelativeLayout) findViewById(R.id.clinic_size);
        mLabelSize = (TextView) findViewById(R.id.clinic_size_label);
        mEditSize = (EditText) findViewById(R.id.clinic_size_value);
        mMenstrual = (RelativeLayout) findViewById(R.id.clinic_menstrual);
        mLabelMenstrual = (TextView) findViewById(R.id.clinic_menstrual_label);
        mEditMenstrual = (EditText) findViewById(R.id.clinic_menstrual_value);
        mPregnancy = (RelativeLayout) findViewById(R.id.clinic_pregnancy);
        mLabelPregnancy = (TextView) findViewById(R.id.clinic_pregnancy_label);
        mEditPregnancy = (EditText) findViewById(R.id.clinic_pregnancy_value);

        mMedoc = (RelativeLayout) findViewById(R.id.clinic_medoc);
        mTextMedoc = (TextView) findViewById(R.id.clinic_medoc_label);
        mAnticoa = (RelativeLayout) findViewById(R.id.clinic_anticoa);
        mTextAnticoa = (TextView) findViewById(R.id.clinic_anticoa_label);
        mDeleteAnticoa = (ImageButton) findViewById(R.id.clinic_anticoa_delete);

        mLinearLayoutScan = (LinearLayout) findViewById(R.id.clinic_scan_linear_layout);

        RecyclerView mRecyclerViewBarCodeParam = (RecyclerView) findViewById(R.id.clinic_barcode);
        mRecyclerViewBarCodeParam.setLayoutManager(new LinearLayoutManager(this));
        // With nested scrolling off, the barcode list does not dispatch nested scroll events to an
        // enclosing scrolling parent.
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewBarCodeParam, false);
        // The adapter has to exist before initBarcode runs, because that method only feeds data
        // into it.
        mAdapterBarCodeParam = new BarCodeParamAdapter(this, mEnvironment);
        mRecyclerViewBarCodeParam.setAdapter(mAdapterBarCodeParam);
        mAdapterBarCodeParam.setSelectedListener(mSelectedListener);

        mEditComment = (EditText) findViewById(R.id.clinic_comment_edittext);
        mPredefinedComment = (TextView) findViewById(R.id.clinic_comment_predefined);
        ImageButton addPredefineComment = (ImageButton) findViewById(R.id.clinic_comment_add_predefined);

        try {
            // If no comment-type catalog entries exist, the predefined comment text and its add
            // button are hidden, since there would be nothing to pick.
            List<CatalogBeans> listPredComment = new CatalogDaoImpl(this).findByType(mEnvironment, CatalogDao.TYPE_COMMENT);
            if (listPredComment.isEmpty()) {
                mPredefinedComment.setVisibility(View.GONE);
                addPredefineComment.setVisibility(View.GONE);
            }
        } catch (DaoException pE) {
            // A failed lookup is only recorded, and the predefined comment controls then stay
            // visible.
            FirebaseCrashlytics.getInstance().recordException(pE);
        }

        // The init methods run after every view is bound because each one reads the fields set
        // above.
        initHeader();
        initWeight();
        initSize();
        initMenstrual();
        initPregnancy();
        initDrug();
        initAnticoagulant();
        initBarcode();
        initPredefinedComment();
        initComment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards permission results to Nammu so that the PermissionCallback instances used for
        // the camera and phone requests receive granted or refused.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initHeader() {

        GradientDrawable gradient;
        AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
        // Picks a top-to-bottom gradient from the patient's sex code. "M" and "F" each have their
        // own color pair, and any other value, including null, gets the unknown pair.
        if ("M".equals(mAppointmentBeans.getPatient().getSex()))
            gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{getResources().getColor(R.color.section_male), getResources().getColor(R.color.section_male_gradient)});
        else if ("F".equals(mAppointmentBeans.getPatient().getSex()))
            gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{getResources().getColor(R.color.section_female), getResources().getColor(R.color.section_female_gradient)});
        else
            gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{getResources().getColor(R.color.section_unknow), getResources().getColor(R.color.section_unknow_gradient)});
        // The eight radii are x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so only the top corners are rounded, by 15 pixels. The same drawable
        // instance is then set on all four section headers.
        gradient.setCornerRadii(new float[]{15, 15, 15, 15, 0, 0, 0, 0});

        ((RelativeLayout) findViewById(R.id.clinic_constante_layout)).setBackground(gradient);
        ((RelativeLayout) findViewById(R.id.clinic_drug_layout)).setBackground(gradient);
        ((RelativeLayout) findViewById(R.id.clinic_scan_title_layout)).setBackground(gradient);
        ((RelativeLayout) findViewById(R.id.clinic_comment_layout)).setBackground(gradient);
    }

    private void initComment() {
        AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
        // The stored text is set before the watcher is added, so filling the field here does not
        // write anything back.
        mEditComment.setText(mAppointmentBeans.getClinicalInformation());
        // A finished appointment disables the field and adds no watcher, which leaves its comment
        // read-only.
        if (mAppointmentBeans.isOver()) {
            mEditComment.setEnabled(false);
        } else {
            mEditComment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The appointment is fetched again on each change because onActivityResult may
                    // have replaced mSampleRecord since this watcher was created.
                    AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
                    mAppointmentBeans.setClinicalInformation(s.toString());
                }
            });
        }
    }

    private void initBarcode() {
        // The scan section is hidden when the parameter list is null or empty. Otherwise the
        // adapter gets the parameters and the appointment's current barcodes; the same path shows
        // a new scan after onActivityResult.
        if (mSampleRecord.getBarCodeParams() == null || mSampleRecord.getBarCodeParams().isEmpty()) {
            mLinearLayoutScan.setVisibility(View.GONE);
        } else {
            mAdapterBarCodeParam.setBarCodeParams(mSampleRecord.getBarCodeParams());
            mAdapterBarCodeParam.setBarCodes(mSampleRecord.getAppointment().getBarcodeList());
        }
    }

    private void initAnticoagulant() {
        AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
        // The anticoagulant count selects the plural form of the label and is also passed as its
        // format argument.
        final int number = ClinicActivity.countDrug(CatalogDao.TYPE_ANTICOAGULANT, mAppointmentBeans);

        mTextAnticoa.setText(getResources().getQuantityString(R.plurals.clinic_label_anticoagulant_number, number, number));
        // Request code 20 is what onActivityResult uses to take back the anticoagulant screen's
        // record. The row click is registered whether or not the appointment is over.
        mAnticoa.setOnClickListener(view -> startActivityForResult(AnticoagulantActivity.newInstance(ClinicActivity.this, mSampleRecord), 20));

        // The delete button is hidden when the appointment is over or there is nothing to remove.
        if (mAppointmentBeans.isOver() || number == 0) {
            mDeleteAnticoa.setVisibility(View.GONE);
        } else {
            mDeleteAnticoa.setVisibility(View.VISIBLE);
            // Removes only the first anticoagulant of the list
            mDeleteAnticoa.setOnClickListener(view -> {
                // Iterator.remove drops the element during the scan without causing a
                // ConcurrentModificationException.
                Iterator<DrugBeans> iterator = mSampleRecord.getAppointment().getDrugList().iterator();
                while (iterator.hasNext()) {
                    DrugBeans drug = iterator.next();
                    if (drug.getTypeId().equals(CatalogDao.TYPE_ANTICOAGULANT)) {
                        iterator.remove();
                        break;
                    }
                }
                // Re-running this method refreshes the label and the button. For example, when one
                // anticoagulant is left and deleted, the count becomes 0 and the button is hidden.
                initAnticoagulant();
            });
        }
    }

    private void initDrug() {
        AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
        // The drug count covers only drugs whose type is TYPE_DRUG; anticoagulants are counted
        // separately by initAnticoagulant.
        int number = ClinicActivity.countDrug(CatalogDao.TYPE_DRUG, mAppointmentBeans);
        mTextMedoc.setText(getResources().getQuantityString(R.plurals.clinic_label_drug_number, number, number));
        // Request code 5 is matched in onActivityResult, which takes the drug screen's record and
        // calls initDrug again.
        mMedoc.setOnClickListener(view -> startActivityForResult(DrugActivity.newInstance(ClinicActivity.this, mSampleRecord), 5));
    }

    /**
     * Takes a View, the signature used by layout onClick handlers. It only opens the predefined
     * comment screen, with request code 8, while the appointment is not over.
     */
    public void onAddPredefinedCommentClick(View v) {
        if (!mSampleRecord.getAppointment().isOver()) {
            Intent intent = PredefinedCommentActivity.newInstance(this, mSampleRecord);
            startActivityForResult(intent, 8);
        }
    }

    private void initPredefinedComment() {
        AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();

        // With no sentences, the field shows a placeholder in the secondary text color and a
        // normal typeface.
        if (mAppointmentBeans.getSentenceList().isEmpty()) {
            mPredefinedComment.setTextColor(getResources().getColor(R.color.secondary_text));
            mPredefinedComment.setTypeface(null, Typeface.NORMAL);
            mPredefinedComment.setText(R.string.clinic_label_no_comment);
        } else {
            CatalogDaoImpl dao = new CatalogDaoImpl(this);
            // The case-insensitive TreeSet sorts labels alphabetically while ignoring case, and it
            // keeps only the first of any labels that differ only in case. For example, "fasting",
            // "Allergy" and "Fasting" give "Allergy" then "fasting".
            Set<String> listLabel = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (SentenceBeans sentence : mAppointmentBeans.getSentenceList()) {
                try {
                    // Each sentence holds only a catalog key, so its display label is read from
                    // the catalog table.
                    CatalogBeans catalog = dao.findByServerPK(mEnvironment, sentence.getCatalogPK(), CatalogBeans.class);
                    listLabel.add(catalog.getLabel());
                } catch (DaoException pE) {
                    // A sentence whose lookup fails is recorded and left out of the shown list.
                    FirebaseCrashlytics.getInstance().recordException(pE);
                }
            }
            // Labels are shown one per line in gray italics, the reverse of the placeholder
            // styling above.
            mPredefinedComment.setText(TextUtils.join("\n", listLabel));
            mPredefinedComment.setTextColor(getResources().getColor(android.R.color.darker_gray));
            mPredefinedComment.setTypeface(null, Typeface.ITALIC);
        }
    }

    /**
     * Counts the appointment's drugs whose type id equals pType; an empty drug list gives 0. The
     * method is static and reads only its arguments.
     */
    public static int countDrug(long pType, AppointmentBeans pAppointmentBeans) {
        int result = 0;
        for (DrugBeans drug : pAppointmentBeans.getDrugList()) {
            if (pType == drug.getTypeId()) {
                result++;
            }
        }
        return result;
    }

    private void initMenstrual() {
        AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
        // The section is only filled for patients whose sex is not "M". The date callback also
        // calls this method after each change to redraw the field.
        if (!"M".equals(mAppointmentBeans.getPatient().getSex())) {
            mMenstrual.setVisibility(View.VISIBLE);

            // The locale's best pattern for day, month and year serves both as the display format
            // and, when no date is stored, as the hint showing the user that format.
            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMyyyy");
            if (mAppointmentBeans.getPatientMenstrualLastDate() != null) {
                java.text.DateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
                // Formatting in UTC matches the UTC midnight that the date callback stores, so the
                // day shown is the day picked whatever the device time zone.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                mEditMenstrual.setText(format.format(mAppointmentBeans.getPatientMenstrualLastDate()));
            } else {
                mEditMenstrual.setHint(pattern);
            }

            // A finished appointment disables the field; the value stays visible.
            if (mAppointmentBeans.isOver()) {
                mEditMenstrual.setEnabled(false);
            }

            updateMenstrual();
        }
    }

    /**
     * The label uses the neutral color once checkConstantMenstrual passes and the mandatory color
     * while a required date is still missing.
     */
    private void updateMenstrual() {
        if (checkConstantMenstrual()) {
            mLabelMenstrual.setTextColor(getResources().getColor(R.color.neutral));
        } else {
            mLabelMenstrual.setTextColor(getResources().getColor(R.color.constant_mandatory_gradient));
        }
    }

    private void initPregnancy() {
        AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
        // Follows the same steps as initMenstrual for the pregnancy date, with the same UTC
        // formatting, hint and lock on finished appointments.
        if (!"M".equals(mAppointmentBeans.getPatient().getSex())) {
            mPregnancy.setVisibility(View.VISIBLE);
            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMyyyy");
            if (mAppointmentBeans.getPregnancyDate() != null) {
                java.text.DateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                mEditPregnancy.setText(format.format(mAppointmentBeans.getPregnancyDate()));
            } else {
                mEditPregnancy.setHint(pattern);
            }

            if (mAppointmentBeans.isOver()) {
                mEditPregnancy.setEnabled(false);
            }

            updatePrgnancy();
        }
    }

    /**
     * Colors the pregnancy label neutral when checkConstantPregnancy passes and in the mandatory
     * color otherwise.
     */
    private void updatePrgnancy() {
        if (checkConstantPregnancy()) {
            mLabelPregnancy.setTextColor(getResources().getColor(R.color.neutral));
        } else {
            mLabelPregnancy.setTextColor(getResources().getColor(R.color.constant_mandatory_gradient));
        }
    }

    private void initWeight() {
        AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
        // Weight is stored in grams and displayed in kilograms
        if (mAppointmentBeans.getPatientWeight() != null && !mAppointmentBeans.getPatientWeight().equals(0)) {
            // For example, 72500 grams becomes 72.5 and is shown as "72,5", with a comma as the
            // decimal separator.
            float v = ((float) mAppointmentBeans.getPatientWeight()) / 1000;
            mEditWeight.setText(String.valueOf(v).replace(".", ","));
        }
        if (mAppointmentBeans.isOver()) {
            mEditWeight.setEnabled(false);
        } else {
            mEditWeight.addTextChangedListener(new TextWatcher() {
                // This pattern accepts up to three digits, optionally followed by a dot or comma
                // and up to three more digits. "72,5" and "," pass, while "1234" and "72,1234"
                // fail.
                private final String PATTERN = "^\\d{0,3}(?:(\\.|,)\\d{0,3})?$";
                private CharSequence mText;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Snapshot of the text before each edit, used to undo any edit that breaks the
                    // pattern.
                    mText = mEditWeight.getText().toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().matches(PATTERN)) {
                        AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
                        float v = 0;
                        // An empty field or a lone separator clears the weight to null, which
                        // checkConstantWeight treats as missing.
                        if (s.toString().isEmpty() || s.toString().equals(",") || s.toString().equals(".")) {
                            mAppointmentBeans.setPatientWeight(null);
                        } else {
                            // The comma is turned into a dot for parseFloat, and the result is
                            // converted back to grams. For example, "72,5" gives 72.5 and then
                            // 72500.
                            v = Float.parseFloat(s.toString().replace(",", "."));
                            mAppointmentBeans.setPatientWeight((int) (v * 1000));
                        }
                        // The logged value is in kilograms, and it is 0 when the weight was
                        // cleared.
                        Logger.log(LogLevel.DEBUG, ClinicActivity.this, mEnvironment, "Weight changed " + v, getClass(), "afterTextChanged");
                    } else {
                        // Restore the previous valid text
                        mEditWeight.removeTextChangedListener(this);
                        // Detaching the watcher around setText keeps this restore from re-entering
                        // afterTextChanged.
                        mEditWeight.setText(mText);
                        mEditWeight.addTextChangedListener(this);
                    }
                    // The label color is refreshed after both an accepted edit and a restored one.
                    updateWeight();
                }
            });
        }
        // This runs for finished appointments too, so the label color reflects the stored value
        // even when the field is locked.
        updateWeight();
    }

    private void updateWeight() {
        if (checkConstantWeight()) {
            mLabelWeight.setTextColor(getResources().getColor(R.color.neutral));
        } else {
            mLabelWeight.setTextColor(getResources().getColor(R.color.constant_mandatory_gradient));
        }
    }

    private void initSize() {
        AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
        // As with weight, a stored height of 0 is shown as an empty field.
        if (mAppointmentBeans.getPatientHeight() != null && !mAppointmentBeans.getPatientHeight().equals(0)) {
            float v = mAppointmentBeans.getPatientHeight();
            // The int is widened to a float, so 175 prints as "175.0"; removing ".0" shows "175".
            mEditSize.setText(String.valueOf(v).replace(".0", ""));
        }
        if (mAppointmentBeans.isOver()) {
            mEditSize.setEnabled(false);
        } else {
            mEditSize.addTextChangedListener(new TextWatcher() {
                // Used with matches, this pattern accepts the whole text only when it is zero to
                // three digits, so "175" passes and "17a" or "1750" are undone.
                private final String PATTERN = "^\\d{0,3}";
                private CharSequence mText;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    mText = mEditSize.getText().toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().matches(PATTERN)) {
                        AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
                        int v = 0;
                        // An empty field stores null, which checkConstantHeight treats as missing.
                        if (s.toString().isEmpty()) {
                            mAppointmentBeans.setPatientHeight(null);
                        } else {
                            v = Integer.parseInt(s.toString());
                            mAppointmentBeans.setPatientHeight(v);
                        }
                        Logger.log(LogLevel.DEBUG, ClinicActivity.this, mEnvironment, "Height changed " + v, getClass(), "afterTextChanged");
                    } else {
                        // Restore the previous valid text
                        mEditSize.removeTextChangedListener(this);
                        // Detaching the watcher stops the restore from triggering this method
                        // again.
                        mEditSize.setText(mText);
                        mEditSize.addTextChangedListener(this);
                    }
                    // Both accepted and undone edits recolor the label.
                    updateSize();
                }
            });
        }
        // Sets the initial label color, including for finished appointments.
        updateSize();
    }

    private void updateSize() {
        // Colors the height label neutral when checkConstantHeight passes and in the mandatory
        // color otherwise.
        if (checkConstantHeight()) {
            mLabelSize.setTextColor(getResources().getColor(R.color.neutral));
        } else {
            mLabelSize.setTextColor(getResources().getColor(R.color.constant_mandatory_gradient));
        }
    }

    public void datePicker(final View v) {
        // The clicked view's id chooses which date to edit; views with other ids do nothing.
        switch (v.getId()) {
            case R.id.clinic_menstrual_value:
                // The picker opens on the stored date, or with none if the date is null.
                DatePicker datePickerMenstrual = DatePicker.newInstance(mSampleRecord.getAppointment().getPatientMenstrualLastDate(), null, null, true);
                datePickerMenstrual.setCallBack((view, year, monthOfYear, dayOfMonth) -> {
                    AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();

                    // A year of 0 means the date was cleared
                    if (year == 0) {
                        mAppointmentBeans.setPatientMenstrualLastDate(null);
                        mEditMenstrual.setText(null);
                    } else {
                        // The calendar is set to midnight UTC on the picked day, the same zone the
                        // display uses. For example, 12 March becomes 12 March 00:00 UTC, which
                        // formats back as 12 March.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        mAppointmentBeans.setPatientMenstrualLastDate(calendar.getTime());
                        Logger.log(LogLevel.DEBUG, ClinicActivity.this, mEnvironment, "Menstrual changed " + mAppointmentBeans.getPatientMenstrualLastDate(), getClass(), "datePicker");
                    }
                    // Re-running initMenstrual redraws the text or the hint and recolors the
                    // label.
                    initMenstrual();
                });
                datePickerMenstrual.show(getFragmentManager(), "Date Picker");
                break;


            case R.id.clinic_pregnancy_value:
                DatePicker datePickerPregnancy = DatePicker.newInstance(mSampleRecord.getAppointment().getPregnancyDate(), null, null, true);
                datePickerPregnancy.setCallBack((view, year, monthOfYear, dayOfMonth) -> {
                    AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
                    // As with the menstrual date, a year of 0 clears the stored pregnancy date and
                    // empties the field.
                    if (year == 0) {
                        mAppointmentBeans.setPregnancyDate(null);
                        mEditPregnancy.setText(null);
                    } else {
                        // The date is stored as midnight UTC on the picked day so that
                        // initPregnancy shows the same day.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        mAppointmentBeans.setPregnancyDate(calendar.getTime());
                        Logger.log(LogLevel.DEBUG, ClinicActivity.this, mEnvironment, "Pregnancy changed " + mAppointmentBeans.getPregnancyDate(), getClass(), "datePicker");
                    }
                    // Re-running initPregnancy shows the new date or the hint again and updates
                    // the label color.
                    initPregnancy();
                });
                datePickerPregnancy.show(getFragmentManager(), "Date Picker");
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_clinic, menu);
        final MenuItem call = menu.findItem(R.id.action_apps_call);

        // The emergency call item is hidden when the environment has no emergency phone number.
        if (mEnvironment.getEmergencyPhone() == null) {
            call.setVisible(false);
        }

        final MenuItem valid = menu.findItem(R.id.action_valid);
        // On a finished appointment the validate item reads OK and only navigates; otherwise it
        // reads as save.
        if (mSampleRecord.getAppointment().isOver()) {
            valid.setTitle(R.string._ok);
        } else {
            valid.setTitle(R.string.clinic_button_save);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The home button returns the edited record to the caller, the same as back.
            returnAppointment();
            return true;
        }

        if (id == R.id.action_valid) {
            if (mSampleRecord.getAppointment().isOver()) {
                // A finished appointment is not saved again: the appointments list opens at the
                // start of that appointment's day.
                startActivity(AppointmentsActivity.newInstance(this, DateUtils.startOfDay(mSampleRecord.getAppointment().getDate())));
            } else {
                // Saving is refused unless every check passes: weight, height, menstrual date,
                // pregnancy date and mandatory barcodes. The only bypass is when Environment.DEBUG
                // is set.
                if (!Environment.DEBUG && (!checkConstantWeight()
                        || !checkConstantHeight() || !checkConstantMenstrual() || !checkConstantPregnancy()
                        || !checkBarcodeMandatory())) {
                    Logger.log(LogLevel.DEBUG, this, mEnvironment, "Erreur lors de la validation", getClass(), "onOptionsItemSelected");
                    new android.app.AlertDialog.Builder(this).setTitle(R.string._error).setMessage(R.string.clinic_error_missing_value).setPositiveButton(android.R.string.yes, null).create().show();
                    return false;
                } else {
                    // After save returns, the method passes through the remaining checks and ends
                    // in super.onOptionsItemSelected.
                    save();
                }
            }
        }

        if (id == R.id.action_apps_call) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "emergency phone call");
            // The call is logged as an analytics event before the permission check, so a refused
            // call is counted too.
            FirebaseAnalytics.getInstance(this).logEvent("select_content", bundle);

            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // ACTION_CALL dials the number directly instead of just opening the dialer,
                    // which is why the call permission is requested first.
                    intent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(intent);
                }

                @Override
                public void permissionRefused() {
                    new AlertDialog.Builder(ClinicActivity.this).setTitle(getString(R.string._error)).setMessage(getString(R.string.permission_error_phone)).setPositiveButton(android.R.string.ok, null).create().show();
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does not save; it hands the edited record to the caller, like home.
        returnAppointment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent pData) {
        super.onActivityResult(requestCode, resultCode, pData);
        // Each child activity returns the record under its own extra key. The returned record
        // replaces mSampleRecord and only the affected section is redrawn. A result that is not OK
        // leaves the current record unchanged.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) pData.getSerializableExtra("fr.raldario.thuit.activities.DrugActivity.record");
            initDrug();
        } else if (requestCode == 20 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) pData.getSerializableExtra("fr.raldario.thuit.activities.AnticoagulantActivity.record");
            initAnticoagulant();
        } else if (requestCode == 8 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) pData.getSerializableExtra("fr.raldario.thuit.activities.PredefinedCommentActivity.record");
            initPredefinedComment();
        } else if (requestCode == 10 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) pData.getSerializableExtra("fr.raldario.thuit.activities.BarcodeScannerActivity.record");
            initBarcode();
        }
    }

    private void returnAppointment() {
        // The result carries the record under EXTRA_RECORD with RESULT_OK, so the caller gets
        // unsaved edits as well.
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, mSampleRecord);
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This stores the record under the key that onCreate reads back when the activity is
        // recreated.
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    private void save() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "save appointment");
        // The analytics event carries the record's duration as its value, together with a currency
        // parameter.
        bundle.putLong(FirebaseAnalytics.Param.VALUE, mSampleRecord.getDuration());
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        FirebaseAnalytics.getInstance(this).logEvent("select_content", bundle);

        final AppointmentBeans mAppointmentBeans = mSampleRecord.getAppointment();
        Logger.log(LogLevel.INFO, this, mEnvironment, "Validation d'un dossier pour le patient " + mAppointmentBeans.getPatient().getExternalPk(), getClass(), "save");

        // The sampler, and the office when one is set, are stamped onto the appointment before it
        // is synced.
        mAppointmentBeans.setSamplerPK(mEnvironment.getSampler().getServerPK());
        if (mEnvironment.getOffice() != null) {
            mAppointmentBeans.setEstablishmentSamplePK(mEnvironment.getOffice().getServerPK());
        }
        // These steps mark the appointment as done, collected now, unsynced and over. Once isOver
        // is true, every section of this screen is read-only.
        mAppointmentBeans.setStatus(AppointmentBeans.Status.DONE);
        mAppointmentBeans.setDateCollection(new Date());
        mAppointmentBeans.setSync(false);
        mAppointmentBeans.setOver(true);
        mAppointmentBeans.setPhoneSamplePK(mEnvironment.getSampler().getPhoneSamplePK());
        mAppointmentBeans.setWorkId(CatalogDao.NO);
        mAppointmentBeans.setCommunicationStatusPK(String.valueOf(CatalogDao.STATUS_APPOINTMENT_TODO));

        Logger.log(LogLevel.INFO, this, mEnvironment, "Tentative de synchro après validation pour le dossier du patient " + mAppointmentBeans.getPatient().getExternalPk(), getClass(), "save");

        // The sync runs asynchronously through execute. On success, a sync of all stored records
        // follows; on failure, only an error is logged.
        SampleRecordSync sampleRecordSync = new SampleRecordSync(getApplicationContext(), mEnvironment, mSampleRecord, new SampleRecordCallback() {
            @Override
            public void success(SampleRecord pRecord) {
                Logger.log(LogLevel.INFO, ClinicActivity.this, mEnvironment, "Synchro après validation réussi pour le dossier du patient " + mAppointmentBeans.getPatient().getExternalPk(), getClass(), "save");
                SampleRecordsSync allSampleRecordSync = new SampleRecordsSync(ClinicActivity.this);
                allSampleRecordSync.synchronizeRecords(mEnvironment);
            }

            @Override
            public void fail(Exception pE) {
                Logger.log(LogLevel.ERROR, ClinicActivity.this, mEnvironment, "Synchro après validation échoué pour le dossier du patient " + mAppointmentBeans.getPatient().getExternalPk() + " / " + pE.getMessage(), getClass(), "save");
            }
        });
        sampleRecordSync.execute();
        // The appointments list opens straight away for the sample date without waiting for the
        // sync to finish.
        startActivity(AppointmentsActivity.newInstance(this, mAppointmentBeans.getDateSample()));
    }

    /**
     * Builds the launch intent with the record under EXTRA_RECORD, which is where onCreate reads
     * it on first launch.
     */
    public static Intent newInstance(Context pContext, SampleRecord pSampleRecord) {
        Intent intent = new Intent(pContext, ClinicActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, pSampleRecord);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Weight only counts as missing when the record says the weight control should be displayed
     * and no weight is stored.
     */
    private boolean checkConstantWeight() {
        return !mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_WEIGHT, mEnvironment) || mSampleRecord.getAppointment().getPatientWeight() != null;
    }

    /**
     * Height only counts as missing when the height control should be displayed and no height is
     * stored.
     */
    private boolean checkConstantHeight() {
        return !mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_HEIGHT, mEnvironment) || mSampleRecord.getAppointment().getPatientHeight() != null;
    }

    /**
     * Always passes for a patient with sex "M". Otherwise it fails only when the menstrual control
     * should be displayed and no date is stored.
     */
    private boolean checkConstantMenstrual() {
        return ("M".equals(mSampleRecord.getAppointment().getPatient().getSex())) || !mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_MENSTRUAL, mEnvironment) || mSampleRecord.getAppointment().getPatientMenstrualLastDate() != null;
    }

    /**
     * Passes for a patient with sex "M", when the pregnancy control should not be displayed, or
     * when a pregnancy date is stored.
     */
    private boolean checkConstantPregnancy() {
        return ("M".equals(mSampleRecord.getAppointment().getPatient().getSex())) || !mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_PREGNANCY, mEnvironment) || mSampleRecord.getAppointment().getPregnancyDate() != null;
    }

    private boolean checkBarcodeMandatory() {
        // Without an office or barcode parameters there is no barcode setting, so nothing is mandatory.
        if (mEnvironment.getOffice() == null || mSampleRecord.getBarCodeParams() == null) {
            return true;
        }
        // Each barcode parameter is matched against the office's barcode settings. A parameter
        // with no matching setting is never required.
        for (BarCodeParamBeans barCodeParamBeans : mSampleRecord.getBarCodeParams()) {
            for (EstablishmentBarCodeParamBeans establishmentBarCodeParamBeans : mEnvironment.getOffice().getBarCodeList()) {
                // The office stores the parameter id as a number, so it is turned into a string to
                // compare with the parameter's server key.
                if (barCodeParamBeans.getServerPK().equals(establishmentBarCodeParamBeans.getBarCodeParamId().toString())) {
                    // A parameter is required when its office status is BARCODE_MANDATORY, or when
                    // the status is BARCODE_MANDATORY_SKIP and the parameter itself is flagged
                    // mandatory.
                    if (establishmentBarCodeParamBeans.getStatusId().equals(EstablishmentBarCodeParamBeans.BARCODE_MANDATORY)
                            || (establishmentBarCodeParamBeans.getStatusId().equals(EstablishmentBarCodeParamBeans.BARCODE_MANDATORY_SKIP) && barCodeParamBeans.getMandatory())) {
                        boolean found = false;
                        // A required parameter is satisfied when any appointment barcode has its
                        // server key as type key.
                        for (BarCodeBeans barCodeBeans : mSampleRecord.getAppointment().getBarcodeList()) {
                            if (barCodeParamBeans.getServerPK().equals(barCodeBeans.getTypePK())) {
                                found = true;
                            }
                        }
                        // A single required parameter without a barcode fails the whole check. For
                        // example, if two parameters are required and only one was scanned, the
                        // result is false.
                        if (!found) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
