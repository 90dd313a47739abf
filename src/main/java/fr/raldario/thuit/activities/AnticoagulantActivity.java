/*
 * Edits the single anticoagulant entry of a visit held in a serialized SampleRecord. onCreate
 * reads the record, fills the spinners from local catalog and medication data, preselects the
 * patient's last known anticoagulant, and then lets the visit's own entry override that choice.
 * When the chosen medication has a dosage string, the dosage fields use a custom keyboard whose
 * buttons come from that string. mState tracks which keyboard is shown and is shared by the
 * listeners and keyboard helpers. Back, Up and Delete write the form into the record's drug list,
 * or remove the entry, before returnClinic hands the record back as the result.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.FloatLabelSpinner;
import fr.raldario.slc_med_core.beans.MedicationBeans;
import fr.raldario.slc_med_core.dao.sql.MedicationDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.CatalogAdapter;
import fr.raldario.thuit.activities.adapter.MedicationAdapter;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.activities.utils.KeyboardFlowLayout;
import fr.raldario.thuit.activities.utils.KeyboardListenerRelativeLayout;
import fr.raldario.thuit.activities.utils.KeyboardScrollView;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.activities.utils.TimePicker;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.dao.sql.DrugDaoImpl;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * mEnvironment, used for every DAO and catalog lookup here, is not declared in this class and
 * comes from the ThuitActivity hierarchy.
 */
public class AnticoagulantActivity extends ThuitActivity {

    /**
     * Name of extra contain a {@link SampleRecord}
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.AnticoagulantActivity.record";

    private static final String TAG = "fr.raldario";

    // Keyboard states
    private static final int ANCHOR_STATE_HIDE_KEYBOARD = 0;
    /**
     * These are the values held in mState. Some code also writes or compares the bare literals 0
     * (hide) and 2 (open) instead of the names.
     */
    private static final int ANCHOR_STATE_CUSTOM_KEYBOARD = 1;
    private static final int ANCHOR_STATE_OPEN_KEYBOARD = 2;

    /**
     * This is the visit being edited. saveAnticoagulant and removeAnticoagulant change its drug
     * list in place, and the same object is returned by returnClinic and stored by
     * onSaveInstanceState.
     */
    private SampleRecord mSampleRecord;
    private FloatLabelSpinner mName;
    private MedicationAdapter mNameAdapter;
    private LinearLayout mOtherLayout;
    private TextInputLayout mDosageLabel;
    private EditText mDosage;
    private FloatLabelSpinner mStatus;
    private CatalogAdapter mStatusAdapter;
    private FloatLabelSpinner mTarget;
    private CatalogAdapter mTargetAdapter;

    private LinearLayout mDiapasonLayout;
    private FloatLabelSpinner mDiapason;
    private CatalogAdapter mDiapasonAdapter;

    private TextInputLayout mNewDosageLabel;
    private EditText mNewDosage;
    private TextInputLayout mCommentLabel;
    private EditText mComment;

    private TextInputLayout mDateLastTakenLabel;
    private EditText mDateLastTaken;

    private ImageButton mButtonChangeKeyboard;
    private RelativeLayout mKeyboard;
    private KeyboardFlowLayout mKeyboardFlowLayout;
    private KeyboardListenerRelativeLayout mDrugLayout;
    private KeyboardScrollView mScrollKeyboard;
    /**
     * The custom keyboard buttons, undo, space and backspace all write to this field. It starts as
     * mDosage and is switched to whichever dosage field mClickDosageListener last saw clicked.
     */
    private EditText mLastEditText;
    /**
     * Holds one of the ANCHOR_STATE values and decides what back, the switch button and the click
     * listeners do.
     */
    private int mState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anticoagulant);

        // On a fresh start the record comes from the extras that newInstance puts in the intent;
        // after recreation it comes from onSaveInstanceState under the same key. Callers must
        // supply it, because the next line dereferences it.
        mSampleRecord = (SampleRecord) (savedInstanceState == null ? getIntent().getExtras() : savedInstanceState)
                .getSerializable(EXTRA_RECORD);
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        mName = (FloatLabelSpinner) findViewById(R.id.anticoagulant_name);
        mOtherLayout = (LinearLayout) findViewById(R.id.anticoagulant_other_layout);
        mDosageLabel = (TextInputLayout) findViewById(R.id.anticoagulant_label_dosage);
        mDosage = (EditText) findViewById(R.id.anticoagulant_dosage);
        mLastEditText = mDosage;
        mStatus = (FloatLabelSpinner) findViewById(R.id.anticoagulant_status);
        mTarget = (FloatLabelSpinner) findViewById(R.id.anticoagulant_target);

        mDiapasonLayout = (LinearLayout) findViewById(R.id.anticoagulant_diapason_layout);
        mDiapason = (FloatLabelSpinner) findViewById(R.id.anticoagulant_diapason);

        mNewDosageLabel = (TextInputLayout) findViewById(R.id.anticoagulant_label_new_dosage);
        mNewDosage = (EditText) findViewById(R.id.anticoagulant_new_dosage);
        mCommentLabel = (TextInputLayout) findViewById(R.id.anticoagulant_label_comment);
        mComment = (EditText) findViewById(R.id.anticoagulant_comment);

        mButtonChangeKeyboard = (ImageButton) findViewById(R.id.change_keyboard);
        mKeyboard = (RelativeLayout) findViewById(R.id.keyboard_relative_layout);
        // The custom keyboard starts hidden and is shown only by openCustomKeyboard.
        mKeyboard.setVisibility(View.GONE);
        mKeyboardFlowLayout = (KeyboardFlowLayout) findViewById(R.id.custom_keyboard_flow_layout);
        mDrugLayout = (KeyboardListenerRelativeLayout) findViewById(R.id.anticoagulant_layout);
        mScrollKeyboard = (KeyboardScrollView) findViewById(R.id.scroll_keyboard);
        // Caps the height of the scrollable key area at 200 dp, converted to pixels by dpToPx.
        mScrollKeyboard.setMaxHeight(dpToPx(200));

        mDateLastTakenLabel = (TextInputLayout) findViewById(R.id.anticoagulant_label_date);
        mDateLastTaken = (EditText) findViewById(R.id.anticoagulant_date);
        // Tapping the date field runs the two-step date-then-time picker, which writes the
        // formatted result back into the field.
        mDateLastTaken.setOnClickListener(datePicker());

        // Completed visits lock the medication choice. The larger read-only block further down
        // disables the other inputs.
        if (appointment.isOver()) {
            mName.setEnabled(false);
        }

        mNameAdapter = new MedicationAdapter(this);
        // The code below treats a null selected item as "no medication chosen", both in the
        // selection listener and in saveAnticoagulant.
        mNameAdapter.setOptional(true);
        // Fills the adapter from the local database before it is attached to the spinner, and
        // starts a server refresh that reloads it later.
        loadDrugName();
        mName.getSpinner().setAdapter(mNameAdapter);
        mButtonChangeKeyboard.setVisibility(View.GONE);
        // 0 is ANCHOR_STATE_HIDE_KEYBOARD: no keyboard is shown yet.
        mState = 0;

        // Preselect the last anticoagulant known for the patient
        try {
            // Preselects the patient's most recent anticoagulant. If the visit already has its own
            // anticoagulant entry, the loading block at the end of onCreate overrides this
            // selection.
            DrugBeans lastDrug = new DrugDaoImpl(this)
                    .findLast(mEnvironment, appointment.getPatient().getId(), CatalogDao.TYPE_ANTICOAGULANT);
            if (lastDrug == null) {
                mOtherLayout.setVisibility(View.GONE);
            } else {
                // getPosition maps a drug id to its adapter index, so the spinner can be selected
                // by id rather than by position.
                int position = mNameAdapter.getPosition(lastDrug.getDrugId());
                mName.setSelection(position);
            }
        } catch (DaoException de) {
            FirebaseCrashlytics.getInstance().recordException(de);
        }

        // Check if DMDIV LABPAD tests are in current visit
        boolean dmdivLabpad = false;
        // Scans the visit's DMDIV results for a LABPAD entry with either analysis code and stops
        // at the first match. The result decides whether the diapason, new-dosage and comment
        // controls are used at all.
        for (DmdivResultBeans dmdiv : mSampleRecord.getAppointment().getDmdivResultList()) {
            if (dmdiv.getDmdivId().equals(CatalogDao.DMDIV_LABPAD)) {
                if ("46418-0".equals(dmdiv.getDmdivAnalysisCode())
                        || "34714-6".equals(dmdiv.getDmdivAnalysisCode())) {
                    dmdivLabpad = true;
                    break;
                }
            }
        }
        // The flag is copied into a final local so that the anonymous listener below can capture
        // it.
        final boolean finalDmdivLabpad = dmdivLabpad;

        mName.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Reads the item through the spinner rather than from pos, so a null optional item
                // is seen as null.
                MedicationBeans item = (MedicationBeans) mName.getSpinner().getSelectedItem();
                // Each new selection resets the keyboards: mState goes back to hide, both
                // keyboards close and the switch button disappears.
                mState = 0;
                closeKeyboard(parent);
                closeCustomKeyboard();
                mButtonChangeKeyboard.setVisibility(View.GONE);

                // With no medication, or one without a dosage list, the listeners are removed and
                // the fields behave as plain text inputs. The comment field's long-click listener
                // is never set, so it is not cleared here.
                if (item == null || item.getDosage() == null) {
                    mDosage.setOnClickListener(null);
                    mDosage.setOnTouchListener(null);
                    mDosage.setOnLongClickListener(null);
                    mNewDosage.setOnClickListener(null);
                    mNewDosage.setOnTouchListener(null);
                    mNewDosage.setOnLongClickListener(null);
                    mComment.setOnClickListener(null);
                    mComment.setOnTouchListener(null);
                } else {
                    // Rebuilds the key set for the chosen medication: old buttons are removed and
                    // one button is added per non-blank '#'-separated token. For example, "1/2#1#
                    // #2" splits into "1/2", "1", " ", "2"; the blank token is skipped, giving
                    // three buttons.
                    mKeyboardFlowLayout.removeAllViews();
                    for (String drugDosage : item.getDosage().split("#")) {
                        if (!drugDosage.trim().equals("")) {
                            Button btn = (Button) getLayoutInflater().inflate(R.layout.button_keyboard, mKeyboardFlowLayout, false);
                            btn.setText(drugDosage);
                            mKeyboardFlowLayout.addView(btn);
                            addButtonListener(btn);
                        }
                    }
                    // A click on either dosage field opens the custom keyboard. A click on the
                    // comment field closes it, so the comment keeps the system keyboard.
                    mDosage.setOnClickListener(mClickDosageListener);
                    mDosage.setOnTouchListener(mTouchListener);
                    mDosage.setOnLongClickListener(mLongClickDosageListener);
                    mNewDosage.setOnClickListener(mClickDosageListener);
                    mNewDosage.setOnTouchListener(mTouchListener);
                    mNewDosage.setOnLongClickListener(mLongClickDosageListener);
                    mComment.setOnClickListener(mClickCommentListener);
                    mComment.setOnTouchListener(mTouchListener);
                }

                if (item == null) {
                    mOtherLayout.setVisibility(View.GONE);
                } else {
                    mOtherLayout.setVisibility(View.VISIBLE);
                }

                // The diapason row follows the medication choice only when a LABPAD result exists.
                // Otherwise it stays hidden, as set in the else branch further down.
                if (finalDmdivLabpad) {
                    if (item == null) {
                        mDiapasonLayout.setVisibility(View.GONE);
                    } else {
                        mDiapasonLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The soft keyboard show and hide callbacks keep the window's input mode hidden and hide
        // the switch button.
        mDrugLayout.setOnSoftKeyboardVisibilityChangeListener(mVisibilitySoftKeyboardListenenr);

        mStatusAdapter = new CatalogAdapter(this, mEnvironment, CatalogDao.TYPE_ANTICOAGULANT_STATUS);
        mStatusAdapter.setOptional(true);
        mStatus.getSpinner().setAdapter(mStatusAdapter);

        mTargetAdapter = new CatalogAdapter(this, mEnvironment, CatalogDao.TYPE_ANTICOAGULANT_TARGET);
        mTargetAdapter.setOptional(true);
        mTarget.getSpinner().setAdapter(mTargetAdapter);

        // The diapason adapter is created only in this branch, so mDiapasonAdapter stays null when
        // there is no LABPAD result. Every later use of it is guarded by the same flag.
        if (finalDmdivLabpad) {
            mDiapasonLayout.setVisibility(View.VISIBLE);
            mDiapasonAdapter = new CatalogAdapter(this, mEnvironment, CatalogDao.TYPE_ANTICOAGULANT_DIAPASON);
            // Unlike the status and target catalogs, the diapason adapter is not marked optional.
            mDiapasonAdapter.setOptional(false);
            mDiapason.getSpinner().setAdapter(mDiapasonAdapter);
            mDiapason.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The server key is compared as a string with the constant passed through
                    // Long.toString. The new-dosage field shows only for DIAPASON_NEW_DOSAGE and
                    // the comment only for DIAPASON_COMMENT. Switching away clears the hidden
                    // field's text, so stale text is not saved.
                    CatalogBeans item = mDiapasonAdapter.getItem(position);
                    if (item.getServerPK().equals(Long.toString(CatalogDao.DIAPASON_NEW_DOSAGE))) {
                        mNewDosageLabel.setVisibility(View.VISIBLE);
                    } else {
                        mNewDosageLabel.setVisibility(View.GONE);
                        mNewDosage.setText("");
                    }
                    if (item.getServerPK().equals(Long.toString(CatalogDao.DIAPASON_COMMENT))) {
                        mCommentLabel.setVisibility(View.VISIBLE);
                    } else {
                        mCommentLabel.setVisibility(View.GONE);
                        mComment.setText("");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            mDiapasonLayout.setVisibility(View.GONE);
        }

        // Read-only mode for a completed visit: every input is disabled and the end icons are
        // removed. The diapason spinner is disabled even when it has no adapter.
        if (appointment.isOver()) {
            mName.getSpinner().setEnabled(false);
            mDosageLabel.setEndIconMode(TextInputLayout.END_ICON_NONE);
            mDosage.setEnabled(false);
            mStatus.getSpinner().setEnabled(false);
            mTarget.getSpinner().setEnabled(false);

            mDateLastTakenLabel.setEndIconMode(TextInputLayout.END_ICON_NONE);
            mDateLastTaken.setEnabled(false);

            mDiapason.getSpinner().setEnabled(false);
            mNewDosageLabel.setEndIconMode(TextInputLayout.END_ICON_NONE);
            mNewDosage.setEnabled(false);
            mComment.setEnabled(false);

            mButtonChangeKeyboard.setVisibility(View.GONE);
        }

        // Load data
        DrugBeans anticoagulant = null;
        // Takes the first drug of anticoagulant type. saveAnticoagulant and removeAnticoagulant
        // search the same way, so only the first such entry is ever edited.
        for (DrugBeans drug : mSampleRecord.getAppointment().getDrugList()) {
            if (drug.getTypeId().equals(CatalogDao.TYPE_ANTICOAGULANT)) {
                anticoagulant = drug;
                break;
            }
        }

        if (anticoagulant != null) {
            if (anticoagulant.getDrugId() != null) {
                // Overrides the last-known-drug preselection made earlier with the drug stored in
                // this visit.
                int position = mNameAdapter.getPosition(anticoagulant.getDrugId());
                mName.setSelection(position);
            }

            if (anticoagulant.getDosage() != null) {
                mDosage.setText(anticoagulant.getDosage());
            }

            // The loaded date is shown in the same LONG date, SHORT time format of the default
            // locale that saveAnticoagulant parses.
            if (anticoagulant.getDateLastTaken() != null) {
                // The loaded date is shown with the same java.text LONG date, SHORT time format
                // that saveAnticoagulant parses.
                java.text.DateFormat dateFormat = DateFormat
                        .getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.SHORT);
                mDateLastTaken.setText(dateFormat.format(anticoagulant.getDateLastTaken()));
            }

            if (anticoagulant.getTreatmentStatusId() != null) {
                int position = mStatusAdapter.getPosition(anticoagulant.getTreatmentStatusId());
                mStatus.getSpinner().setSelection(position);
            }

            if (anticoagulant.getCibleId() != null) {
                int position = mTargetAdapter.getPosition(anticoagulant.getCibleId());
                mTarget.getSpinner().setSelection(position);
            }

            // Diapason, new dosage and comment are restored only when a LABPAD result exists,
            // because only then does mDiapasonAdapter exist.
            if (finalDmdivLabpad) {
                if (anticoagulant.getDiapasonActivationId() != null) {
                    int position = mDiapasonAdapter.getPosition(anticoagulant.getDiapasonActivationId());
                    mDiapason.getSpinner().setSelection(position);
                }

                if (anticoagulant.getDoseNew() != null) {
                    mNewDosage.setText(anticoagulant.getDoseNew());
                }

                if (anticoagulant.getComment() != null) {
                    mComment.setText(anticoagulant.getComment());
                }

            }

        }
    }

    /**
     * Multiplies by xdpi, the physical horizontal density, divided by DENSITY_DEFAULT (160), then
     * rounds. For example, with xdpi 320, 200 dp gives 200 × 2 = 400 px.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Passes permission results to Nammu so it can deliver them to pending callbacks, such as
        // the one registered for the emergency call.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void loadDrugName() {
        try {
            // Reading locally first gives the spinner content straight away. A DAO failure is
            // reported to Crashlytics and leaves the adapter as it was.
            List<MedicationBeans> items = new MedicationDaoImpl(this)
                    .findByType(mEnvironment, CatalogDao.TYPE_ANTICOAGULANT);
            mNameAdapter.setMedications(items);
        } catch (DaoException de) {
            FirebaseCrashlytics.getInstance().recordException(de);
        }

        // Refreshes from the server in the background. When it succeeds, DrugNameSync reloads the
        // adapter from the local database.
        new DrugNameSync(this, mEnvironment).execute();
    }

    private void addButtonListener(final Button btn) {
        // Inserts the key text into mLastEditText. An empty field gets the text alone; otherwise a
        // space and the text go in at the cursor. For example, "1" with the cursor at the end and
        // key "1/2" gives "1 1/2".
        btn.setOnClickListener((view) -> {
            if (mLastEditText.getText().length() == 0) {
                mLastEditText.append(btn.getText());
            } else {
                int cur = mLastEditText.getSelectionStart();
                mLastEditText.getText().insert(cur, " " + btn.getText());
            }
        });

        btn.setOnTouchListener(new View.OnTouchListener() {
            // Kept across events on this button so that UP or CANCEL removes the same preview view
            // that DOWN added.
            TextView textViewKeyboard = null;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // While a key is held, a floating label with its text is shown in mDrugLayout; it
                // is removed on release or cancel. Returning false lets the click listener still
                // fire.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    textViewKeyboard = (TextView) getLayoutInflater().inflate(R.layout.text_view_keyboard, mDrugLayout,
                            false);
                    textViewKeyboard.setText(btn.getText());
                    textViewKeyboard.setX(btn.getX());
                    // The preview goes one button height above the key: keyboard top plus the
                    // key's offset, minus the key height and the scroll offset. For example, 1000
                    // + 120 − (80 + 40) = 1000.
                    textViewKeyboard.setY(mKeyboard.getY() + btn.getY() - (btn.getHeight() + mScrollKeyboard.getScrollY()));
                    textViewKeyboard.setWidth(btn.getWidth());
                    mDrugLayout.addView(textViewKeyboard);
                }

                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    mDrugLayout.removeView(textViewKeyboard);
                }

                if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    mDrugLayout.removeView(textViewKeyboard);
                }

                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 2 is ANCHOR_STATE_OPEN_KEYBOARD. On resume the system keyboard is treated as closed, so
        // the state resets to hide and the switch button is hidden.
        if (mState == 2) {
            mState = 0;
            mButtonChangeKeyboard.setVisibility(View.GONE);
        }
    }

    /**
     * Create a new instance of the activity to manage anticoagulant
     *
     * @param pContext      current context
     * @param pSampleRecord current visit
     * @return new intent
     */
    public static Intent newInstance(final Context pContext, SampleRecord pSampleRecord) {
        // The record is packed under EXTRA_RECORD, which onCreate reads back on a fresh start.
        Intent i = new Intent(pContext, AnticoagulantActivity.class);
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_RECORD, pSampleRecord);
        i.putExtras(args);
        return i;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_anticoagulant, menu);

        // Delete is hidden for completed visits. Call is hidden when no emergency phone number is
        // configured.
        if (mSampleRecord.getAppointment().isOver()) {
            menu.findItem(R.id.action_delete).setVisible(false);
        }

        if (mEnvironment.getEmergencyPhone() == null) {
            menu.findItem(R.id.action_apps_call).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow saves and returns just as back does when the custom keyboard is closed.
        if (id == android.R.id.home) {
            saveAnticoagulant();
            returnClinic();
            return true;
        }

        if (id == R.id.action_apps_call) {

            // The analytics event is logged before the permission check, so it is recorded even if
            // the permission is refused.
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "emergency phone call");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // ACTION_CALL with a tel: URI dials the configured number directly, which is
                    // why the call permission is checked first.
                    intent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    AnticoagulantActivity.this.startActivity(intent);
                }

                @Override
                public void permissionRefused() {
                    // If user refused we show a message
                    new AlertDialog.Builder(AnticoagulantActivity.this).setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null).create().show();
                }
            });
            return true;
        } else if (id == R.id.action_delete) {
            // Only a confirmed "yes" removes the entry and returns. "No" just dismisses the dialog
            // and leaves the form open.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.drug_label_delete_alert_message)
                    .setPositiveButton(R.string._yes, (dialogInterface, which) -> {
                        removeAnticoagulant();
                        returnClinic();
                    }).setNegativeButton(R.string._no, null);
            alert.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The first back press only closes the custom keyboard. Otherwise the form is saved into the
     * record and the activity returns it.
     */
    @Override
    public void onBackPressed() {
        // Close customKeyboard
        if (mState == ANCHOR_STATE_CUSTOM_KEYBOARD) {
            mButtonChangeKeyboard.setVisibility(View.GONE);
            closeCustomKeyboard();
        } else {
            saveAnticoagulant();
            returnClinic();
        }
    }

    /**
     * Use this method to return the visit activity
     */
    private void returnClinic() {
        // Returns the changed record as RESULT_OK under EXTRA_RECORD, so the calling activity must
        // read it from the result extras.
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_RECORD, mSampleRecord);
        Intent i = new Intent();
        i.putExtras(args);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Picking a date opens a time picker. Each callback acts only while its picker is shown, and
     * the result is written to the clicked field in the LONG/SHORT format that saveAnticoagulant
     * parses.
     */
    public View.OnClickListener datePicker() {
        return v -> {
            DatePicker datePicker = DatePicker.newInstance();
            datePicker.setCallBack((pDatePicker, pYear, pMonthOfYear, pDayOfMonth) -> {
                if (pDatePicker.isShown()) {
                    // The calendar starts at the current moment. Setting the date keeps today's
                    // time until the time picker replaces hour and minute; seconds are not reset,
                    // but the SHORT time format does not show them.
                    final Calendar calendar = new GregorianCalendar();
                    calendar.set(pYear, pMonthOfYear, pDayOfMonth);

                    TimePicker timePicker = TimePicker.newInstance();
                    timePicker.setCallBack((view, hourOfDay, minutes, seconds) -> {
                        if (view.isVisible()) {
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minutes);

                            EditText txt = (EditText) v;
                            txt.setText(DateFormat
                                    .getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.SHORT)
                                    .format(calendar.getTime()));
                        }
                    });
                    timePicker.show(getSupportFragmentManager(), "Time Picker");
                }
            });
            datePicker.show(getFragmentManager(), "Date Picker");

        };
    }

    /**
     * Four cases: no entry and no medication does nothing; no entry with a medication appends a
     * new DrugBeans; an entry with no medication removes it; an entry with a medication is
     * overwritten from the form.
     */
    public void saveAnticoagulant() {
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        MedicationBeans med = (MedicationBeans) mName.getSpinner().getSelectedItem();

        DrugBeans drug = null;
        for (DrugBeans drugBeans : mSampleRecord.getAppointment().getDrugList()) {
            if (drugBeans.getTypeId().equals(CatalogDao.TYPE_ANTICOAGULANT)) {
                drug = drugBeans;
                break;
            }
        }

        // We must remove anticoagulant if no medication is selected
        if (drug == null) {
            if (med == null) {
                return;
            } else {
                drug = new DrugBeans();
                appointment.getDrugList().add(drug);
            }
        } else if (med == null) {
            removeAnticoagulant();
            return;
        }

        drug.setTypeId(CatalogDao.TYPE_ANTICOAGULANT);
        drug.setDrugId(med.getServerId());
        drug.setAppointment(appointment);
        // With no diapason selected, including when the spinner has no adapter, DIAPASON_NONE is
        // stored instead of null.
        CatalogBeans diapason = (CatalogBeans) mDiapason.getSpinner().getSelectedItem();
        if (diapason != null) {
            drug.setDiapasonActivationId(diapason.getServerId());
        } else {
            drug.setDiapasonActivationId(CatalogDao.DIAPASON_NONE);
        }
        // Text fields are stored as-is, so blank fields become empty strings rather than null.
        drug.setDosage(mDosage.getText().toString());
        drug.setDoseNew(mNewDosage.getText().toString());
        drug.setComment(mComment.getText().toString());

        // The date is parsed with the same format used to display it. An empty field or text that
        // cannot be parsed stores null.
        if (mDateLastTaken.getText().length() > 0) {
            try {
                drug.setDateLastTaken(
                        DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.SHORT)
                                .parse(mDateLastTaken.getText().toString()));
            } catch (ParseException e) {
                drug.setDateLastTaken(null);
            }
        } else {
            drug.setDateLastTaken(null);
        }

        // An empty status or target selection clears the stored id, so removing a choice is saved
        // too.
        CatalogBeans selectedStatus = (CatalogBeans) mStatus.getSpinner().getSelectedItem();
        if (selectedStatus != null) {
            drug.setTreatmentStatusId(selectedStatus.getServerId());
        } else {
            drug.setTreatmentStatusId(null);
        }
        CatalogBeans selectedTarget = (CatalogBeans) mTarget.getSpinner().getSelectedItem();
        if (selectedTarget != null) {
            drug.setCibleId(selectedTarget.getServerId());
        } else {
            drug.setCibleId(null);
        }

        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Anticoagulant added " + drug.getDrugId(),
                getClass(), "addDrug");
    }

    /**
     * Removes only the first anticoagulant entry, the one the other methods edit. Going through
     * the iterator allows removal while looping over the list.
     */
    private void removeAnticoagulant() {
        for (Iterator<DrugBeans> iterator = mSampleRecord.getAppointment().getDrugList().iterator(); iterator
                .hasNext(); ) {
            DrugBeans drug = iterator.next();
            if (drug.getTypeId().equals(CatalogDao.TYPE_ANTICOAGULANT)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * The switch button toggles between the custom keyboard and the system keyboard. In the hide
     * state it does nothing.
     */
    public void changeKeyboard(View v) {
        if (mState == ANCHOR_STATE_CUSTOM_KEYBOARD) {
            closeCustomKeyboard();
            openKeyboard(v);
        } else if (mState == ANCHOR_STATE_OPEN_KEYBOARD) {
            closeKeyboard(v);
            openCustomKeyboard();
        }

    }

    /** Opens the soft keyboard for the given view */
    public void openKeyboard(final View v) {
        // Sets the state before forcing the soft keyboard open for the view's window. A null view
        // changes nothing.
        if (v != null) {
            mState = ANCHOR_STATE_OPEN_KEYBOARD;
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .toggleSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /** Closes the keyboard */
    public void closeKeyboard(final View v) {
        // Sets the state to hide and asks the input method manager to close the soft keyboard. A
        // null view changes nothing.
        if (v != null) {
            mState = ANCHOR_STATE_HIDE_KEYBOARD;
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),
                    0);
        }
    }

    /**
     * Pins the switch button above the keyboard. After a 150 ms delay the keyboard slides up 250
     * px over 100 ms and becomes visible, and the bottom alignment is removed (a rule value of 0
     * removes it).
     */
    public void openCustomKeyboard() {
        mState = ANCHOR_STATE_CUSTOM_KEYBOARD;
        mButtonChangeKeyboard.setVisibility(View.VISIBLE);

        // Add the button to keyboard
        RelativeLayout.LayoutParams paramChangeKeyboard = (RelativeLayout.LayoutParams) mButtonChangeKeyboard
                .getLayoutParams();
        paramChangeKeyboard.addRule(RelativeLayout.ABOVE, R.id.keyboard_relative_layout);

        // Add animation to custom keyboard
        TranslateAnimation anim = new TranslateAnimation(0, 0, 250, 0);
        anim.setDuration(100);

        // delay smoothing animation with the new keyboard frame
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mKeyboard.setAnimation(anim);
                mKeyboard.setVisibility(View.VISIBLE);
                paramChangeKeyboard.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }
        }, 150);
    }

    /**
     * Reverses openCustomKeyboard without delay: the switch button is pinned to the bottom again,
     * the keyboard slides down 250 px and is hidden, and the ABOVE rule is removed.
     */
    public void closeCustomKeyboard() {
        mState = ANCHOR_STATE_HIDE_KEYBOARD;
        RelativeLayout.LayoutParams paramChangeKeyboard = (RelativeLayout.LayoutParams) mButtonChangeKeyboard
                .getLayoutParams();
        paramChangeKeyboard.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, 250);
        animate.setDuration(100);
        mKeyboard.setAnimation(animate);
        mKeyboard.setVisibility(View.GONE);
        paramChangeKeyboard.addRule(RelativeLayout.ABOVE, 0);
    }

    /*
        OnClick of key
     */
    public void onClickUndo(View v) {
        // Deletes back from the cursor through the previous space, or to the start. For example,
        // "1 1/2" with the cursor at 5 walks back from index 4 to the space at 1 and deletes 1..5,
        // leaving "1". With the cursor at 0 the position clamps to 0 and nothing is deleted.
        int cursorPos = mLastEditText.getSelectionStart();
        String s = mLastEditText.getText().toString();
        int lastIndex = cursorPos - 1;
        int newCursorPos = lastIndex;
        // remove the previous word and space
        while (newCursorPos > 0 && !(newCursorPos < lastIndex && s.charAt(newCursorPos) == ' ')) {
            newCursorPos--;
        }
        if (newCursorPos < 0) {
            newCursorPos = 0;
        }
        mLastEditText.getText().delete(newCursorPos, cursorPos);
    }

    public void onClickSpace(View v) {
        // Inserts a space at the cursor of the current target field.
        int cur = mLastEditText.getSelectionStart();
        mLastEditText.getText().insert(cur, " ");
    }

    public void onClickBackspace(View v) {
        int cursorPos = mLastEditText.getSelectionStart();
        // Removes one character before the cursor, and does nothing at the start of the field.
        if (cursorPos > 0) {
            mLastEditText.getText().delete(cursorPos - 1, cursorPos);
        }
    }

    /*
     *  Manages Click listener
     */

    private View.OnClickListener mClickDosageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Makes the clicked field the target of the custom keys and hides the system keyboard.
            // It then opens the custom keyboard unless it is already open.
            if (v != null) {
                mLastEditText = (EditText) v;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            if (mState == ANCHOR_STATE_OPEN_KEYBOARD || mState == ANCHOR_STATE_HIDE_KEYBOARD) {
                openCustomKeyboard();
            }
        }
    };

    private View.OnClickListener mClickCommentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The comment field uses the system keyboard, so the switch button and any open custom
            // keyboard are hidden.
            mButtonChangeKeyboard.setVisibility(View.GONE);
            if (mState == ANCHOR_STATE_CUSTOM_KEYBOARD) {
                closeCustomKeyboard();
            }
        }
    };

    private View.OnTouchListener mTouchListener = (view, event) -> {
        // Forwards DOWN and UP to the view's own handling and calls performClick on each, so the
        // click listener runs on both press and release. It returns true for every action, so
        // other events such as moves never reach the view.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                view.onTouchEvent(event);
                view.performClick();
                return true;
            case MotionEvent.ACTION_UP:
                view.onTouchEvent(event);
                view.performClick();
                return true;
        }
        return true;
    };
    /*
     *  Manages long ClickListener
     */
    private View.OnLongClickListener mLongClickDosageListener = v -> {
        // A long press keeps the system keyboard hidden. Returning false leaves the event
        // unconsumed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return false;
    };

    /*
     *  Manages Keyboard change
     */

    private KeyboardListenerRelativeLayout.SoftKeyboardVisibilityChangeListener mVisibilitySoftKeyboardListenenr = new KeyboardListenerRelativeLayout.SoftKeyboardVisibilityChangeListener() {
        @Override
        public void onSoftKeyboardShow() {
            // Whenever the system keyboard appears, the window's soft input state is set back to
            // hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        @Override
        public void onSoftKeyboardHide() {
            // When the system keyboard hides, the switch button goes too, since there is nothing
            // left to switch from.
            mButtonChangeKeyboard.setVisibility(View.GONE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the record under the same key onCreate reads, so edits survive recreation.
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * A static nested class holds no hidden reference to the activity. It gets the activity only
     * through the context passed in by loadDrugName.
     */
    private static class DrugNameSync extends PadAsyncTask<Void, Void, Void> {

        DrugNameSync(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected Void doIt(Void... params)
                throws DaoException, LoginException, UpdateException, ResetException {

            // Fetches medication data from the server. HTTP status errors are ignored and the
            // local list is kept; the other declared exceptions are left to PadAsyncTask.
            try {
                (new fr.raldario.slc_med_core.dao.rest.MedicationDaoImpl(getContext())).find(getEnvironment());
            } catch (HttpStatusCodeException hsce) {
                // HTTP errors are ignored, the local list is kept
            }

            return null;
        }

        @Override
        protected void onSuccessExecute(Void pVoid) {
            // Reloads the anticoagulant list from the local database into the adapter. The cast
            // requires the context to be this activity, as loadDrugName passes it.
            try {
                List<MedicationBeans> items = new MedicationDaoImpl(getContext()).findByType(getEnvironment(),
                        CatalogDao.TYPE_ANTICOAGULANT);
                ((AnticoagulantActivity) getContext()).mNameAdapter.setMedications(items);
            } catch (DaoException de) {
                FirebaseCrashlytics.getInstance().recordException(de);
            }
        }

    }

}
