/*
 * Lets the user create or edit a patient in a form whose required and recommended fields come from
 * a stored form definition. onCreate loads the patient from the saved state or the launching
 * intent, fills the views and locks fields already set on an externally keyed initial patient. It
 * then attaches one text watcher per field, which writes each edit into mPatient and recolours
 * that field. The update methods tint each field red, orange or blue through colorForFields, and
 * controlValue applies the same rules as a pass/fail check before saving. A new patient becomes a
 * SampleRecord passed to AppointmentActivity, while an existing one is validated on back and
 * returned to the caller; an optional identity scan, gated by a permission request, fills sex,
 * names and birth date.
 */
package fr.raldario.thuit.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welnolin.idcheckio.sdk.component.Idcheckio;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.FormBeans;
import fr.raldario.core.beans.FormFieldBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.sql.FormDaoImpl;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.DateTextInputEditText;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.idcheckio.Patient;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.ThuitFormFieldDao;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class PatientActivity extends ThuitActivity {

    /**
     * Intent and saved-state keys. newInstance, onSaveInstanceState and returnPatient all use
     * these same keys, so onCreate reads either bundle the same way and callers can read the
     * returned patient.
     */
    public static final String EXTRA_PATIENT = "fr.raldario.thuit.activities.PatientActivity.patient";
    public static final String EXTRA_INITIAL_PATIENT =
            "fr.raldario.thuit.activities.PatientActivity.initialPatient";
    public static final String EXTRA_CONTROL_PHONE = "fr.raldario.thuit.activities.PatientActivity.controlPhone";
    public static final String EXTRA_IDENTITY_CARD = "fr.raldario.thuit.activities.PatientActivity.identityCard";
    public static final String EXTRA_WELNOLIN = "fr.raldario.thuit.activities.PatientActivity.welnolin";

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION = 1;

    /**
     * Patient being edited. Every watcher writes into it and marks it unsynced, and it is what
     * gets built into a record or returned.
     */
    private PatientBeans mPatient;
    /**
     * Patient as first supplied by the caller. When it has an external key, disableStrictValue
     * locks each field it already fills.
     */
    private PatientBeans mInitialPatient;
    /**
     * Form definition whose per-field obligation drives both the tint colours and controlValue; it
     * must be loaded before any update method runs.
     */
    private FormBeans mForm;
    /**
     * When true, at least one of phone and mobile must be filled for the patient to validate.
     */
    private boolean mControlPhone;

    private RelativeLayout mPatientLayout;

    private ImageView mPatientLock;
    private Button mScanIdentity;
    /**
     * Identity card value from the last successful scan; attached to the sample record only when
     * the welnolin parameter is YES_PJ.
     */
    private String mIdentityCard;
    /**
     * Set to true once a scan result has filled the form; forwarded to the sample record and to
     * the caller.
     */
    private boolean mWelnolin;

    /* Sex */
    private LinearLayout mSexs;
    private ImageButton mSexM;
    private ImageButton mSexF;
    private ImageButton mSexI;

    /* Management */
    private TextInputEditText mName;
    private TextInputEditText mFirstName;
    private TextInputEditText mBirthName;
    private TextInputEditText mBirthPlace;
    private TextInputEditText mBirthDate;
    /**
     * Free-text birth date typed to the pattern from getDateFormatPattern; stored both as a Date
     * and as a yyyyMMdd string.
     */
    private DateTextInputEditText mBirthDateString;
    private TextInputEditText mSocialSecurity;

    /* Contact */
    private TextInputEditText mAddress1;
    private TextInputEditText mAddress2;
    private TextInputEditText mZipcode;
    private TextInputEditText mCity;
    private TextInputEditText mPhone;
    private TextInputEditText mMobile;
    private TextInputEditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_patient);

        // On first launch there is no saved state, so the intent extras are read instead; both
        // bundles use the same keys.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        mPatient = (PatientBeans) savedInstanceState.getSerializable(EXTRA_PATIENT);
        mInitialPatient = (PatientBeans) savedInstanceState.getSerializable(EXTRA_INITIAL_PATIENT);
        // Missing booleans default to false, so newInstance without arguments gives no phone rule
        // and no scan flag.
        mControlPhone = savedInstanceState.getBoolean(EXTRA_CONTROL_PHONE, false);
        mIdentityCard = savedInstanceState.getString(EXTRA_IDENTITY_CARD);
        mWelnolin = savedInstanceState.getBoolean(EXTRA_WELNOLIN, false);

        mPatientLayout = findViewById(R.id.patient_layout);
        mPatientLock = findViewById(R.id.patient_id_lock_identity);
        mScanIdentity = findViewById(R.id.patient_scan_identity);
        mSexs = findViewById(R.id.patient_sex);
        mSexM = findViewById(R.id.patient_sex_m);
        mSexF = findViewById(R.id.patient_sex_f);
        mSexI = findViewById(R.id.patient_sex_i);

        mName = findViewById(R.id.patient_name);
        mFirstName = findViewById(R.id.patient_firstname);
        mBirthName = findViewById(R.id.patient_birthname);
        mBirthPlace = findViewById(R.id.patient_birthplace);
        mBirthDate = findViewById(R.id.patient_birthdate);
        mBirthDateString = findViewById(R.id.patient_birthdate_string);
        mSocialSecurity = findViewById(R.id.patient_socialsecurity);

        mAddress1 = findViewById(R.id.patient_address1);
        mAddress2 = findViewById(R.id.patient_address2);
        mZipcode = findViewById(R.id.patient_zipcode);
        mCity = findViewById(R.id.patient_city);
        mPhone = findViewById(R.id.patient_phone);
        mMobile = findViewById(R.id.patient_mobile);
        mEmail = findViewById(R.id.patient_email);

        // The birth date field opens a picker on click rather than being parsed from typed text.
        mBirthDate.setOnClickListener(this::onBirthdatePressed);

        // The hint is set on the enclosing TextInputLayout, reached two parents up from the edit
        // text, which assumes that view nesting in the layout.
        final TextInputLayout birthDateLayout = (TextInputLayout) mBirthDate.getParent().getParent();
        birthDateLayout.setHint(getString(R.string.patient_label_birthdate));

        final TextInputLayout birthDateStringLayout = (TextInputLayout) mBirthDateString.getParent().getParent();
        // The hint embeds the pattern the string field expects, so the user sees the order of day,
        // month and year to type.
        birthDateStringLayout.setHint(getString(R.string.patient_label_birthdate_string,
                mBirthDateString.getDateFormatPattern()));

        // Called with no patient, a fresh one is created; the menu and back handling treat an id
        // of 0 as a patient not yet saved.
        if (mPatient == null) {
            mPatient = new PatientBeans();
            mPatient.setEntityType(-37L);
        }

        // initValue fills the views before any watcher is attached, so loading the patient does
        // not rewrite its fields or mark it unsynced.
        initValue();
        disableStrictValue();

        // The form must be loaded before updateAll, since every update method reads its fields.
        mForm = new FormDaoImpl(this).findByServerPK(mEnvironment, "-2");

        final Collection<TextInputEditText> inputFields = Arrays.asList(
                mName, mFirstName, mBirthName, mBirthPlace, mBirthDate, mBirthDateString,
                mSocialSecurity, mAddress1, mAddress2, mZipcode, mCity, mPhone, mMobile, mEmail);

        // Colours every field once from the loaded values, because the watchers only react to
        // later edits.
        updateAll();

        for (final TextInputEditText inputField : inputFields) {
            // One anonymous watcher per field. It compares its captured field to each view to pick
            // which patient property to set and which tint to refresh.
            inputField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    if (inputField.equals(mName)) {
                        mPatient.setName(trimToNull(s));
                        updateLastName();
                    }
                    if (inputField.equals(mFirstName)) {
                        mPatient.setFirstName(trimToNull(s));
                        updateFirstname();
                    }
                    if (inputField.equals(mBirthName)) {
                        mPatient.setBirthName(trimToNull(s));
                        updateBirthname();
                    }
                    if (inputField.equals(mBirthPlace)) {
                        mPatient.setBirthPlace(trimToNull(s));
                        updateBirthplace();
                    }
                    // The picker field's text is not parsed here; the birthday is stored by the
                    // picker callback, so this only refreshes the tint.
                    if (inputField.equals(mBirthDate)) {
                        updateBirthDate();
                    }
                    // The free-text birth date is stored in two forms: a Date taken from the field
                    // and a year-month-day string.
                    if (inputField.equals(mBirthDateString)) {
                        final String textValue = s.toString();
                        final String patternValue = mBirthDateString.getDateFormatPattern();

                        /* Check if full date was fill */
                        if (textValue.length() == patternValue.length()) {
                            // Positions come from the pattern, so any field order works. With
                            // pattern dd/MM/yyyy and text 25/12/1980, day=0, month=3 and year=6,
                            // giving 1980 + 12 + 25 = 19801225. This assumes the pattern holds
                            // yyyy, MM and dd.
                            final int day = patternValue.indexOf('d');
                            final int month = patternValue.indexOf('M');
                            final int year = patternValue.indexOf('y');
                            mPatient.setBirthday(mBirthDateString.getDate());
                            mPatient.setBirthdayString(textValue.substring(year, year + 4) +
                                    textValue.substring(month, month + 2) + textValue.substring(day, day + 2));
                        } else {
                            // In Case of date string is empty
                            if (mBirthDateString.length() == 0) {
                                DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                try {
                                    mPatient.setBirthday(df.parse(mBirthDate.getText().toString()));
                                } catch (ParseException e) {
                                    mPatient.setBirthday(null);
                                }

                                mPatient.setBirthdayString(null);
                            } else {
                                // A partly typed date keeps neither value, so an incomplete entry
                                // never leaves an earlier date behind.
                                mPatient.setBirthday(null);
                                mPatient.setBirthdayString(null);
                            }
                        }

                        // Both birth date tints depend on the birthday and on this text, so both
                        // are refreshed.
                        updateBirthDate();
                        updateBirthDateString();
                    }

                    if (inputField.equals(mSocialSecurity)) {
                        mPatient.setSocialSecurity(trimToNull(s));
                        updateSocialSecurity();
                    }
                    if (inputField.equals(mAddress1)) {
                        mPatient.setAdr1(trimToNull(s));
                        updateAddress1();
                    }
                    if (inputField.equals(mAddress2)) {
                        mPatient.setAdr2(trimToNull(s));
                        updateAddress2();
                    }
                    if (inputField.equals(mZipcode)) {
                        mPatient.setPostCodeNumber(trimToNull(s));
                        updateZipCode();
                    }
                    if (inputField.equals(mCity)) {
                        mPatient.setTown(trimToNull(s));
                        updateCity();
                    }
                    // Phone and mobile refresh each other's tint because the phone rule looks at
                    // both values together.
                    if (inputField.equals(mPhone)) {
                        mPatient.setPhone(trimToNull(s));
                        updatePhone();
                        updateMobile();
                    }
                    if (inputField.equals(mMobile)) {
                        mPatient.setPortablePhone(trimToNull(s));
                        updatePhone();
                        updateMobile();
                    }
                    if (inputField.equals(mEmail)) {
                        mPatient.setMail(trimToNull(s));
                        updateMail();
                    }

                    // Any edit, including one caused by setText after a scan, marks the patient as
                    // not synchronised.
                    mPatient.setSync(false);
                }

                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                // Maps empty text to null so cleared fields store null; non-empty text, even
                // whitespace only, is kept as typed.
                private String trimToNull(Editable pEditable) {
                    if (pEditable.toString().isEmpty()) {
                        return null;
                    } else {
                        return pEditable.toString();
                    }
                }
            });
        }

        // Catalog entry read to decide, together with the welnolin parameter, whether the scan
        // button is offered.
        final CatalogBeans catalog = new CatalogDaoImpl(this).findByServerPK(mEnvironment, "-318");

        // The scan button is hidden when the parameter is unset or NO, or when it is YES_PJ and
        // the catalog entry is missing or has a dateO value. Otherwise it stays as laid out.
        if (mEnvironment.getParams().getWelnolin() == null ||
                mEnvironment.getParams().getWelnolin() == ThuitParamsBeans.Arianext.NO ||
                (mEnvironment.getParams().getWelnolin() == ThuitParamsBeans.Arianext.YES_PJ &&
                        (catalog == null || catalog.getDateO() != null))) {
            mScanIdentity.setVisibility(View.GONE);
        }
    }

    /**
     * Click handler for the scan button. The scan starts at once only when the phone state
     * permission is already granted; otherwise it starts from onRequestPermissionsResult after the
     * user grants it.
     */
    public void onScanIdentityPress(View pView) {
        if (requestPermission(new String[]{Manifest.permission.READ_PHONE_STATE})) {
            startWelnolin();
        }
    }

    private void startWelnolin() {
        // The scan activity is started in the callback even when an error is reported; the error
        // is only logged. Request code 23 is matched in onActivityResult.
        Idcheckio.activate("licence", (pSuccess, pErrorMsg) -> {
            if (pErrorMsg != null) {
                Log.wtf("fr.raldario", pErrorMsg.getMessage());
            }

            startActivityForResult(IdcheckioActivity.newInstance(this), 23);
        }, this, false, true);
    }

    /**
     * Opens a date picker bounded from 1 January 1901 to now, starting at the patient's current
     * birthday.
     */
    public void onBirthdatePressed(View pView) {
        Date minDate;
        final Date maxDate = new Date();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            minDate = sdf.parse("01/01/1901");
        } catch (ParseException e) {
            Log.wtf("onBirthdatePressed", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            // If the fixed date fails to parse, the picker gets no lower bound and the error is
            // reported to Crashlytics.
            minDate = null;
        }

        final Date initialDate = mPatient != null ? mPatient.getBirthday() : new Date();
        final DatePicker datePicker = DatePicker.newInstance(R.style.SpinnerDatePickerStyle,
                initialDate, minDate, maxDate);

        // The chosen day becomes midnight UTC, and the display text is also formatted in UTC, so
        // the shown day equals the stored one in any device time zone. Example: picking 25
        // December 1980 stores 1980-12-25T00:00Z.
        datePicker.setCallBack((pView1, mYear, mMonth, mDay) -> {
            final Calendar calendar = new GregorianCalendar();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.set(mYear, mMonth, mDay, 0, 0, 0);

            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Setting the text fires the field's watcher, which only refreshes the tint; the
            // birthday itself is stored on the next line.
            mBirthDate.setText(df.format(calendar.getTime()));

            mPatient.setBirthday(calendar.getTime());

            updateBirthDate();

            mPatient.setSync(false);
        });

        datePicker.show(getFragmentManager(), "Date Picker");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_patient, pMenu);

        MenuItem validItem = pMenu.findItem(R.id.action_valid);
        // The validate action is only offered for patients with id 0; existing patients are saved
        // through the back action instead.
        if (mPatient.getId() != 0)
            validItem.setVisible(false);

        return super.onCreateOptionsMenu(pMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        int id = pItem.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Validation happens before anything is built, and a failure keeps the user on the form
        // with an error dialog.
        if (id == R.id.action_valid) {
            if (controlValue()) {
                if (mPatient.getSex() == null) {
                    mPatient.setSex("I");
                }

                Logger.log(LogLevel.DEBUG, this, mEnvironment, "Create patient " + mPatient,
                        this.getClass(), "onOptionsItemSelected");

                SampleRecordFactory sampleRecordFactory = new SampleRecordFactory(this, mEnvironment);
                sampleRecordFactory
                        .withSampler(mEnvironment.getSampler())
                        .withPatient(mPatient);

                // The identity card is attached only in YES_PJ mode, while the scan flag is
                // attached in every mode.
                if (mEnvironment.getParams().getWelnolin() != null &&
                        mEnvironment.getParams().getWelnolin() == ThuitParamsBeans.Arianext.YES_PJ) {
                    sampleRecordFactory.withIdentityCard(mIdentityCard);
                }

                sampleRecordFactory.withWelnolin(mWelnolin);

                final SampleRecord sampleRecord = sampleRecordFactory.build();

                // This activity finishes before the appointment screen starts, so back from there
                // does not return to this form.
                finish();
                startActivity(AppointmentActivity.newInstance(this, sampleRecord));
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string._error)
                        .setMessage(R.string.patient_error_missing_value)
                        .setPositiveButton(android.R.string.yes, null)
                        .create()
                        .show();
            }
        }

        // Falls through to the superclass for every item other than home, including after the
        // validate action.
        return super.onOptionsItemSelected(pItem);
    }

    /**
     * Copies the patient into the views. The sex button matching the stored value is shown at full
     * opacity and selected; any other value leaves all three untouched.
     */
    private void initValue() {
        if ("M".equals(mPatient.getSex())) {
            mSexM.setAlpha(1f);
            mSexM.setSelected(true);
        } else if ("F".equals(mPatient.getSex())) {
            mSexF.setAlpha(1f);
            mSexF.setSelected(true);
        } else if ("I".equals(mPatient.getSex())) {
            mSexI.setAlpha(1f);
            mSexI.setSelected(true);
        }

        mName.setText(mPatient.getName());
        mFirstName.setText(mPatient.getFirstName());
        mBirthName.setText(mPatient.getBirthName());
        mBirthPlace.setText(mPatient.getBirthPlace());

        // Displayed in the device's short date format with UTC, matching how the picker callback
        // formats it.
        if (mPatient.getBirthday() != null) {
            java.text.DateFormat sdf = android.text.format.DateFormat.getDateFormat(getApplicationContext());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            mBirthDate.setText(sdf.format(mPatient.getBirthday()));
        }

        // Rebuilds the typed text from the stored yyyyMMdd string by substituting into the field's
        // pattern. With pattern dd/MM/yyyy and 19801225, yyyy becomes 1980, MM becomes 12 and dd
        // becomes 25, giving 25/12/1980. The string needs at least 8 characters.
        if (mPatient.getBirthdayString() != null &&
                !mPatient.getBirthdayString().isEmpty()) {
            final String pattern = mBirthDateString.getDateFormatPattern();
            mBirthDateString.setText(
                    pattern.replace("yyyy", mPatient.getBirthdayString().substring(0, 4))
                            .replace("MM", mPatient.getBirthdayString().substring(4, 6))
                            .replace("dd", mPatient.getBirthdayString().substring(6, 8)));
        }

        mSocialSecurity.setText(mPatient.getSocialSecurity());
        mAddress1.setText(mPatient.getAdr1());
        mAddress2.setText(mPatient.getAdr2());
        mZipcode.setText(mPatient.getPostCodeNumber());
        mCity.setText(mPatient.getTown());
        mPhone.setText(mPatient.getPhone());
        mMobile.setText(mPatient.getPortablePhone());
        mEmail.setText(mPatient.getMail());
    }

    /**
     * For an initial patient with an external key, shows the lock icon, hides the scan button and
     * disables each field the initial patient already fills. Empty ones stay editable, and contact
     * fields are never locked.
     */
    private void disableStrictValue() {
        if (mInitialPatient != null && mInitialPatient.getExternalPk() != null) {
            mPatientLock.setVisibility(View.VISIBLE);

            mScanIdentity.setVisibility(View.GONE);

            mSexM.setEnabled(mInitialPatient.getSex() == null);
            mSexF.setEnabled(mInitialPatient.getSex() == null);
            mSexI.setEnabled(mInitialPatient.getSex() == null);

            mName.setEnabled(mInitialPatient.getName() == null);
            mFirstName.setEnabled(mInitialPatient.getFirstName() == null);
            mBirthName.setEnabled(mInitialPatient.getBirthName() == null);
            mBirthPlace.setEnabled(mInitialPatient.getBirthPlace() == null);
            // Both birth date views are locked together if either form of the birth date is known.
            mBirthDate.setEnabled(mInitialPatient.getBirthday() == null &&
                    mInitialPatient.getBirthdayString() == null);
            mBirthDateString.setEnabled(mInitialPatient.getBirthday() == null &&
                    mInitialPatient.getBirthdayString() == null);
            mSocialSecurity.setEnabled(mInitialPatient.getSocialSecurity() == null);
        }
    }

    /**
     * Returns false at the first failed rule, in this order: required sex, names and birth date,
     * the 1901-to-now range, a partly typed date string, then required birthplace, social
     * security, addresses, post code, mobile and email, the email format, and the phone rule.
     * City, birth name and landline phone only affect tints.
     */
    private boolean controlValue() {
        if (!mandatoryControl(mForm.getField(ThuitFormFieldDao.PATIENT_SEX), mPatient.getSex())) {
            return false;
        }

        if (!mandatoryControl(mForm.getField(ThuitFormFieldDao.PATIENT_NAME), mPatient.getName())) {
            return false;
        }

        if (!mandatoryControl(mForm.getField(ThuitFormFieldDao.PATIENT_FIRSTNAME), mPatient.getFirstName())) {
            return false;
        }

        // Same bounds as the tint methods, so a red birth date field means validation fails too.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Date now = new Date();
        Date minDate;
        try {
            // A failure to parse this fixed date rejects the form.
            minDate = sdf.parse("01/01/1901");
        } catch (ParseException e) {
            return false;
        }

        if (!mandatoryControl(mForm.getField(ThuitFormFieldDao.PATIENT_BIRTHDATE), mPatient.getBirthday())) {
            return false;
        }

        if (mPatient.getBirthday() != null) {
            if (mPatient.getBirthday().before(minDate) || mPatient.getBirthday().after(now)) {
                return false;
            }
        }

        // A partly typed string fails even when the field is optional; empty text passes.
        if (mBirthDateString.getText().length() > 0) {
            if (mBirthDateString.getText().length() != mBirthDateString.getDateFormatPattern().length()) {
                return false;
            }
        }

        if (!mandatoryControl(mForm.getField(ThuitFormFieldDao.PATIENT_BIRTHPLACE), mPatient.getBirthPlace())) {
            return false;
        }

        if (!mandatoryControl(mForm.getField(ThuitFormFieldDao.PATIENT_SOCIAL_SECURITY), mPatient.getSocialSecurity())) {
            return false;
        }

        if (!mandatoryControl(mForm.getField(ThuitFormFieldDao.PATIENT_ADDRESS_1), mPatient.getAdr1())) {
            return false;
        }

        if (!mandatoryControl(mForm.getField(ThuitFormFieldDao.PATIENT_ADDRESS_2), mPatient.getAdr2())) {
            return false;
        }

        if (!mandatoryControl(mForm.getField(ThuitFormFieldDao.PATIENT_POST_CODE), mPatient.getPostCodeNumber())) {
            return false;
        }

        if (!mandatoryControl(mForm.getField(ThuitFormFieldDao.PATIENT_MOBILE), mPatient.getPortablePhone())) {
            return false;
        }

        if (!mandatoryControl(mForm.getField(ThuitFormFieldDao.PATIENT_EMAIL), mPatient.getMail())) {
            return false;
        }

        // Check email format
        final Pattern emailPattern = Pattern
                .compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}");
        // Two checks must both pass. The first is the pattern above, which requires a final dot
        // followed by 2 to 64 letters; the second is Android's Patterns.EMAIL_ADDRESS.
        if (mPatient.getMail() != null) {
            if (!emailPattern.matcher(mPatient.getMail()).matches()) {
                return false;
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(mPatient.getMail()).matches()) {
                return false;
            }
        }

        // With the phone rule on, at least one of phone and mobile is required, whatever the form
        // says about each.
        if (mControlPhone && mPatient.getPhone() == null && mPatient.getPortablePhone() == null) {
            return false;
        }

        return true;
    }

    /**
     * Click handler for the three sex buttons. The chosen one goes to full opacity and the others
     * to 0.25, matching the selected state that updateSex reads.
     */
    public void sexChange(View pView) {
        if (pView == mSexM) {
            mSexM.setAlpha(1f);
            mSexF.setAlpha(0.25f);
            mSexI.setAlpha(0.25f);
            mPatient.setSex("M");
        }

        if (pView == mSexF) {
            mSexM.setAlpha(0.25f);
            mSexF.setAlpha(1f);
            mSexI.setAlpha(0.25f);
            mPatient.setSex("F");
        }

        if (pView == mSexI) {
            mSexM.setAlpha(0.25f);
            mSexF.setAlpha(0.25f);
            mSexI.setAlpha(1f);
            mPatient.setSex("I");
        }

        // Selected state is set for all three at once, so at most one stays selected.
        mSexM.setSelected(pView == mSexM);
        mSexF.setSelected(pView == mSexF);
        mSexI.setSelected(pView == mSexI);

        updateSex();

        mPatient.setSync(false);
    }

    /**
     * Refreshes every field's indicator; it relies on mForm already being loaded.
     */
    private void updateAll() {
        updateSex();
        updateLastName();
        updateFirstname();
        updateBirthname();
        updateBirthplace();
        updateBirthDate();
        updateBirthDateString();
        updateSocialSecurity();
        updateAddress1();
        updateAddress2();
        updateZipCode();
        updateCity();
        updatePhone();
        updateMobile();
        updateMail();
    }

    /**
     * Marks the sex row by swapping its background rather than tinting, since it is a row of
     * buttons. Only a required, missing sex shows the error underline.
     */
    private void updateSex() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_SEX);
        String value = mSexM.isSelected() ? "M" :
                mSexF.isSelected() ? "F" :
                        mSexI.isSelected() ? "I" : "";

        // The patient's stored sex is used whenever a patient exists; the selected button only
        // counts when mPatient is null.
        if (mandatoryControl(formField, mPatient != null ? mPatient.getSex() : value)) {
            mSexs.setBackground(null);
        } else {
            mSexs.setBackground(getResources().getDrawable(R.drawable.underline_error));
        }
    }

    private void updateLastName() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_NAME);
        // colorForFields picks red, orange or blue from this field's obligation and the current
        // value.
        int fieldColor = colorForFields(formField, mPatient.getName());

        mName.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updateFirstname() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_FIRSTNAME);
        int fieldColor = colorForFields(formField, mPatient.getFirstName());

        mFirstName.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updateBirthname() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_BIRTHNAME);
        int fieldColor = colorForFields(formField, mPatient.getBirthName());

        mBirthName.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updateBirthplace() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_BIRTHPLACE);
        int fieldColor = colorForFields(formField, mPatient.getBirthPlace());

        mBirthPlace.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updateBirthDate() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_BIRTHDATE);
        // 0 marks that no colour is chosen yet, so any range error set below wins over the
        // obligation colour.
        int fieldColor = 0;

        if (mPatient.getBirthday() != null) {
            final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                final Date minDate = sdf.parse("01/01/1901");
                final Date now = new Date();

                // Example: a birthday of 31 December 1900 UTC, or any date after now, turns the
                // field red even if the field is optional.
                if (mPatient.getBirthday().before(minDate) ||
                        mPatient.getBirthday().after(now)) {
                    fieldColor = getResources().getColor(R.color.holo_red_light);
                }
            } catch (ParseException ignored) {
            }
        }

        if (fieldColor == 0) {
            fieldColor = colorForFields(formField, mPatient.getBirthday());
        }

        mBirthDate.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updateBirthDateString() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_BIRTHDATE_STRING);
        int fieldColor = 0;

        if (mPatient.getBirthday() != null) {
            final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                final Date minDate = sdf.parse("01/01/1901");
                final Date now = new Date();

                if (mPatient.getBirthday().before(minDate) ||
                        mPatient.getBirthday().after(now)) {
                    fieldColor = getResources().getColor(R.color.holo_red_light);
                }
            } catch (ParseException ignored) {
            }
        }

        // A partly typed text turns the field red. Example: with pattern dd/MM/yyyy (10
        // characters), 25/12/19 (8 characters) fails the length test.
        if (mBirthDateString.getText().length() > 0) {
            if (mBirthDateString.getText().length() != mBirthDateString.getDateFormatPattern().length()) {
                fieldColor = getResources().getColor(R.color.holo_red_light);
            }
        }

        if (fieldColor == 0) {
            // Uses the year-month-day string, which stays null until the text is complete.
            fieldColor = colorForFields(formField, mPatient.getBirthdayString());
        }

        mBirthDateString.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updateSocialSecurity() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_SOCIAL_SECURITY);
        int fieldColor = colorForFields(formField, mPatient.getSocialSecurity());

        mSocialSecurity.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updateAddress1() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_ADDRESS_1);
        int fieldColor = colorForFields(formField, mPatient.getAdr1());

        mAddress1.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updateAddress2() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_ADDRESS_2);
        int fieldColor = colorForFields(formField, mPatient.getAdr2());

        mAddress2.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updateZipCode() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_POST_CODE);
        int fieldColor = colorForFields(formField, mPatient.getPostCodeNumber());

        mZipcode.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updateCity() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_CITY);
        int fieldColor = colorForFields(formField, mPatient.getTown());

        mCity.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updatePhone() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_PHONE);
        int fieldColor = 0;

        // With the phone rule on and both numbers missing, both phone fields show red regardless
        // of their own obligation.
        if (mControlPhone &&
                mPatient.getPhone() == null &&
                mPatient.getPortablePhone() == null) {
            fieldColor = getResources().getColor(R.color.holo_red_light);
        }

        if (fieldColor == 0) {
            fieldColor = colorForFields(formField, mPatient.getPhone());
        }

        mPhone.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updateMobile() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_MOBILE);
        int fieldColor = 0;

        if (mControlPhone &&
                mPatient.getPhone() == null &&
                mPatient.getPortablePhone() == null) {
            fieldColor = getResources().getColor(R.color.holo_red_light);
        }

        if (fieldColor == 0) {
            fieldColor = colorForFields(formField, mPatient.getPortablePhone());
        }

        mMobile.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    private void updateMail() {
        final FormFieldBeans formField = mForm.getField(ThuitFormFieldDao.PATIENT_EMAIL);
        int fieldColor = 0;

        // Same two email checks as controlValue, so a red email field means validation fails.
        if (mPatient.getMail() != null) {
            final Pattern emailPattern = Pattern
                    .compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}");

            if (!emailPattern.matcher(mPatient.getMail()).matches() ||
                    !Patterns.EMAIL_ADDRESS.matcher(mPatient.getMail()).matches()) {
                fieldColor = getResources().getColor(R.color.holo_red_light);
            }
        }

        if (fieldColor == 0) {
            fieldColor = colorForFields(formField, mPatient.getMail());
        }

        mEmail.setSupportBackgroundTintList(ColorStateList.valueOf(fieldColor));
    }

    /**
     * Returns false only when the field is required and the value is null or an empty string.
     * Recommended and other fields always pass.
     */
    private boolean mandatoryControl(FormFieldBeans pFormField, Object pValue) {
        if (pValue instanceof String && ((String) pValue).isEmpty()) {
            pValue = null;
        }

        if (CatalogDao.FORMFIELD_REQUIRED.equals(pFormField.getInputObligatory())) {
            return pValue != null;
        }

        return true;
    }

    /**
     * Maps the field's obligation and value to a tint: red for a required field with no value,
     * orange for a recommended field with no value, blue otherwise. Empty strings count as
     * missing.
     */
    private int colorForFields(FormFieldBeans pFormField, Object pValue) {
        if (pValue instanceof String && ((String) pValue).isEmpty()) {
            pValue = null;
        }

        if (CatalogDao.FORMFIELD_REQUIRED.equals(pFormField.getInputObligatory())) {
            if (pValue == null) {
                return getResources().getColor(R.color.holo_red_light);
            }
        } else if (CatalogDao.FORMFIELD_RECOMMANDED.equals(pFormField.getInputObligatory())) {
            if (pValue == null) {
                return getResources().getColor(R.color.holo_orange_light);
            }
        }

        return getResources().getColor(R.color.holo_blue_light);
    }

    /**
     * Starts the form for a new patient with no initial patient and no phone rule.
     */
    public static Intent newInstance(Context pContext) {
        return newInstance(pContext, null, null, false);
    }

    /**
     * The scan-related keys are not set here, so onCreate reads them as null and false.
     */
    public static Intent newInstance(Context pContext, PatientBeans pPatient,
                                     PatientBeans pInitialPatient, boolean pControlPhone) {
        final Intent intent = new Intent(pContext, PatientActivity.class);

        final Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_PATIENT, pPatient);
        bundle.putSerializable(EXTRA_INITIAL_PATIENT, pInitialPatient);
        bundle.putBoolean(EXTRA_CONTROL_PHONE, pControlPhone);
        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Back leaves a new patient (id 0) without saving; for an existing one it goes through
     * validation and returns the patient.
     */
    @Override
    public void onBackPressed() {
        if (mPatient.getId() == 0) {
            super.onBackPressed();
        } else {
            backAction();
        }
    }

    /**
     * Valid data is returned to the caller; invalid data keeps the activity open behind an error
     * dialog.
     */
    private void backAction() {
        if (controlValue()) {

            Logger.log(LogLevel.DEBUG, this, mEnvironment, "Update patient " + mPatient,
                    this.getClass(), "onOptionsItemSelected");

            returnPatient();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string._error)
                    .setMessage(R.string.patient_error_missing_value)
                    .setPositiveButton(android.R.string.yes, null)
                    .create()
                    .show();
        }
    }

    /**
     * Hides the soft keyboard when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mPatientLayout.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pIntent) {
        super.onActivityResult(pRequestCode, pResultCode, pIntent);

        // 23 is the request code used in startWelnolin.
        if (pRequestCode == 23 && pResultCode == RESULT_OK) {
            // The scan result arrives as a Patient under the IdcheckioActivity key. Sex goes
            // through sexChange so its buttons and tint update together, and any value other than
            // M or F becomes I.
            final Patient patient = (Patient) pIntent.getSerializableExtra(
                    "fr.raldario.thuit.activities.IdcheckioActivity.patient");

            if ("M".equals(patient.getSex())) {
                sexChange(mSexM);
            } else if ("F".equals(patient.getSex())) {
                sexChange(mSexF);
            } else {
                sexChange(mSexI);
            }

            // These setText calls fire the watchers, which store the names in mPatient; birth name
            // also takes the scanned last name.
            mName.setText(patient.getLastname());
            mBirthName.setText(patient.getLastname());
            mFirstName.setText(patient.getFirstname());

            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (patient.getBirthdate() != null) {
                mBirthDate.setText(df.format(patient.getBirthdate()));
            }
            // The birthday is stored directly, since the picker field's watcher does not write it.
            // A null scan date clears the birthday while the field text is left as it was.
            mPatient.setBirthday(patient.getBirthdate());

            mIdentityCard = patient.getIdentityCard();

            // Tints are refreshed explicitly here, including the birth date string, whose colour
            // depends on the new birthday.
            updateSex();
            updateLastName();
            updateBirthname();
            updateFirstname();
            updateBirthDate();
            updateBirthDateString();

            // Set last, so only a scan that reached this point flags the patient.
            mWelnolin = true;
        }
    }

    /**
     * Returns the edited patient and the scan values under the same keys used for input, then
     * closes the activity.
     */
    private void returnPatient() {
        final Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_PATIENT, mPatient);
        bundle.putString(EXTRA_IDENTITY_CARD, mIdentityCard);
        bundle.putBoolean(EXTRA_WELNOLIN, mWelnolin);

        final Intent data = new Intent();
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Returns true only if every listed permission is already granted. Otherwise it requests just
     * the missing ones and returns false, and the outcome arrives in onRequestPermissionsResult.
     */
    private boolean requestPermission(String[] pPermissions) {
        final List<String> permissionsNeeded = new ArrayList<>();

        for (String permission : pPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                    REQUEST_PERMISSION);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions,
                                           int[] pGrantResults) {
        if (pRequestCode == REQUEST_PERMISSION) {
            // Only the first result is checked, which covers the single permission requested by
            // onScanIdentityPress. A denial shows an error dialog and the scan does not start.
            if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startWelnolin();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(PatientActivity.this);
                builder.setTitle(this.getResources().getString(R.string.labpad_title_error))
                        .setMessage(this.getResources().getString(R.string.labpad_error_permission))
                        .setNeutralButton(android.R.string.ok, null);
                builder.show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle pSavedInstanceState) {
        super.onSaveInstanceState(pSavedInstanceState);

        // Same keys as newInstance, plus the scan values, so onCreate reads both sources the same way.
        pSavedInstanceState.putSerializable(EXTRA_PATIENT, mPatient);
        pSavedInstanceState.putSerializable(EXTRA_INITIAL_PATIENT, mInitialPatient);
        pSavedInstanceState.putBoolean(EXTRA_CONTROL_PHONE, mControlPhone);
        pSavedInstanceState.putString(EXTRA_IDENTITY_CARD, mIdentityCard);
        pSavedInstanceState.putBoolean(EXTRA_WELNOLIN, mWelnolin);
    }
}
