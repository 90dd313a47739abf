/*
 * Lets the user view and edit the drug entries of an appointment carried in a serializable
 * SampleRecord. The record is read from saved state or the launch extras. Only entries whose type
 * id is the drug type are shown. Unless the appointment is over, the user picks a catalogue
 * medication in a spinner, sets the date of last intake with a date-then-time picker, and types a
 * dosage, optionally on a custom keyboard built from the medication's '#'-separated dosage words.
 * mState records which keyboard is open (0 none, 1 custom, 2 system), and the keyboard methods
 * keep it and the layout rules in step. New and deleted entries go through the appointment's drug
 * list, and the record is handed back as the activity result when leaving with back or home.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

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
import fr.raldario.thuit.activities.adapter.DrugAdapter;
import fr.raldario.thuit.activities.adapter.MedicationAdapter;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.activities.utils.KeyboardFlowLayout;
import fr.raldario.thuit.activities.utils.KeyboardListenerRelativeLayout;
import fr.raldario.thuit.activities.utils.KeyboardScrollView;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.activities.utils.TimePicker;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.dao.sql.DrugDaoImpl;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.web.client.HttpStatusCodeException;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class DrugActivity extends ThuitActivity {

    /**
     * Key under which the SampleRecord travels in the launch intent, in saved instance state and
     * in the result intent, so all three places must use the same key.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.DrugActivity.record";

    private FloatLabelSpinner mName;

    private EditText mDateLastTaken;

    private EditText mDosage;

    private RecyclerView mRecyclerView;

    private ImageButton mButtonAdd;

    private ImageButton mButtonChangeKeyboard;

    private RelativeLayout mKeyboard;

    private KeyboardFlowLayout mKeyboardFlowLayout;

    private DrugAdapter mAdapter;

    private MedicationAdapter mNameAdapter;

    /**
     * Keyboard state: 0 means no keyboard, 1 means the custom keyboard is shown, and 2 means the
     * system keyboard was forced open by openKeyboard.
     */
    private int mState;

    private SampleRecord mSampleRecord;

    private KeyboardListenerRelativeLayout mDrugLayout;

    private KeyboardScrollView mScrollKeyboard;

    /**
     * Set in onCreateOptionsMenu and read by mSelectedListener to show or hide the delete action.
     */
    private Menu mMenu;

    /**
     * Hides the system keyboard for the tapped view, then shows the custom keyboard from states 0
     * or 2; in state 1 the custom keyboard is already up and nothing else happens.
     */
    private View.OnClickListener mClickDosageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            if (mState == 0 || mState == 2) { // CLOSED or Normal Keyboard opened
                openCustomKeyboard();
            }
        }
    };

    /**
     * Down and up events are forwarded to the dosage field by hand so the cursor still moves, and
     * performClick runs the click listener that opens the custom keyboard; returning true consumes
     * every event, so other actions such as moves are dropped.
     */
    private View.OnTouchListener mTouchDosageListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDosage.onTouchEvent(event);
                    v.performClick();
                    break;
                case MotionEvent.ACTION_UP:
                    mDosage.onTouchEvent(event);
                    v.performClick();
                    break;
            }
            return true;
        }
    };

    /**
     * Forces the soft input state to hidden, and returns false so the long click is not consumed
     * and the field's default long-click handling still runs.
     */
    private View.OnLongClickListener mLongClickDosageListener = view -> {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drug);

        // On a fresh start there is no saved state, so the record comes from the extras built by
        // newInstance; one of the two bundles must hold it under EXTRA_RECORD.
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();

        mSampleRecord = (SampleRecord) savedInstanceState.getSerializable(EXTRA_RECORD);

        AppointmentBeans appointment = mSampleRecord.getAppointment();

        mName = findViewById(R.id.drug_name);
        mDateLastTaken = findViewById(R.id.drug_date);
        mDosage = findViewById(R.id.drug_dosage);

        mRecyclerView = findViewById(R.id.drug_list);

        mButtonAdd = findViewById(R.id.drug_add);

        mButtonChangeKeyboard = findViewById(R.id.change_keyboard);

        mKeyboard = findViewById(R.id.keyboard_relative_layout);
        mKeyboard.setVisibility(View.GONE);

        mKeyboardFlowLayout = findViewById(R.id.custom_keyboard_flow_layout);

        mDrugLayout = findViewById(R.id.drug_layout);

        mScrollKeyboard = findViewById(R.id.scroll_keyboard);
        mScrollKeyboard.setMaxHeight(dpToPx(200));

        // The adapter gets only drug-type entries, so its row indexes differ from positions in the
        // appointment's full list; the delete action counts only drug entries so that the two
        // match.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new DrugAdapter(this, mEnvironment, CatalogDao.TYPE_DRUG);

        //Into adapter only drugs
        List<DrugBeans> drugList = new ArrayList<>();
        for (DrugBeans drug : appointment.getDrugList()) {
            if (drug.getTypeId().equals(CatalogDao.TYPE_DRUG))
                drugList.add(drug);
        }

        mAdapter.setDrugs(drugList);
        mRecyclerView.setAdapter(mAdapter);

        // For a finished appointment the editing controls are hidden and no listeners are
        // attached, so the list stays read-only and rows cannot be selected.
        if (appointment.isOver()) {
            //Disable all
            mName.setVisibility(View.GONE);
            mDosage.setVisibility(View.GONE);
            mDateLastTaken.setVisibility(View.GONE);

            mButtonAdd.setVisibility(View.GONE);
            mButtonChangeKeyboard.setVisibility(View.GONE);

        }
        else {
            mDateLastTaken.setOnClickListener(datePicker());

            mNameAdapter = new MedicationAdapter(this);
            loadDrugName();

            mName.getSpinner().setAdapter(mNameAdapter);

            mButtonChangeKeyboard.setVisibility(View.GONE);
            // Editing starts with no keyboard open.
            mState = 0;

            // Preselects the medication of this patient's last recorded drug entry by looking up
            // its drug id in the name adapter; a DaoException is reported and leaves the spinner
            // at its default.
            try {
                DrugDaoImpl dao = new DrugDaoImpl(this);
                DrugBeans last = dao.findLast(mEnvironment, appointment.getPatient().getId(), CatalogDao.TYPE_DRUG);
                if (last != null) {
                    int position = mNameAdapter.getPosition(last.getDrugId());
                    mName.setSelection(position);
                }
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                //When we can't find last drug, then not initialized
            }

            mAdapter.setSelectedListener(mSelectedListener);

            // Each new selection closes both keyboards, resets the state to 0 and rebuilds the
            // custom keyboard from the medication's dosage text.
            mName.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    MedicationBeans bean = (MedicationBeans) mName.getSpinner().getSelectedItem();

                    mState = 0;
                    closeKeyboard(adapterView);
                    closeCustomKeyboard();

                    mButtonChangeKeyboard.setVisibility(View.GONE);

                    if (bean.getDosage() != null) {
                        mKeyboardFlowLayout.removeAllViews();

                        // Splitting on '#' and skipping blank words: "1 cp# #2 cp" gives "1 cp", "
                        // ", "2 cp", and only the buttons "1 cp" and "2 cp" are created.
                        for (String word : bean.getDosage().split("#")) {
                            if (!word.trim().equals("")) {

                                Button btn = (Button) getLayoutInflater().inflate(R.layout.button_keyboard, mKeyboardFlowLayout, false);

                                btn.setText(word);

                                mKeyboardFlowLayout.addView(btn);

                                addButtonListener(btn);
                            }
                        }

                        // The custom keyboard listeners are attached only when the medication has
                        // dosage words; otherwise they are removed so the field behaves as a plain
                        // text field.
                        mDosage.setOnClickListener(mClickDosageListener);
                        mDosage.setOnTouchListener(mTouchDosageListener);
                        mDosage.setOnLongClickListener(mLongClickDosageListener);
                    } else {
                        mDosage.setOnClickListener(null);
                        mDosage.setOnTouchListener(null);
                        mDosage.setOnLongClickListener(null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // The layout reports system keyboard show and hide events to
            // mVisibilitySoftKeyboardListenenr.
            mDrugLayout.setOnSoftKeyboardVisibilityChangeListener(mVisibilitySoftKeyboardListenenr);
        }
    }

    /**
     * Scales by the horizontal physical dpi (xdpi), not by the density bucket: with xdpi 320, 200
     * dp becomes round(200 * 320 / 160) = 400 px.
     */
    public int dpToPx(int p_dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int px = Math.round(p_dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

        return px;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Passes the result to Nammu so that the PermissionCallback given in the call-permission
        // request is invoked.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Fills the spinner from the local database first, then starts DrugNameSync, which reloads the
     * list in onSuccessExecute; a DaoException here is reported, but the sync still starts.
     */
    private void loadDrugName() {
        try {
            MedicationDaoImpl dao = new MedicationDaoImpl(this);
            List<MedicationBeans> items = dao.findByType(mEnvironment, CatalogDao.TYPE_DRUG);
            mNameAdapter.setMedications(items);
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        new DrugNameSync(this, mEnvironment).execute();
    }

    private void addButtonListener(final Button btn) {

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDosage.getText().length() == 0)
                    mDosage.append(btn.getText());
                else {
                    int pos = mDosage.getSelectionStart();
                    mDosage.getText().insert(pos, " " + btn.getText());
                }
            }
        });
        // Shows a preview label above the pressed key while it is held; returning false leaves the
        // event unconsumed so the click listener above still inserts the word.
        btn.setOnTouchListener(new View.OnTouchListener() {

            // Each button's listener keeps its own label between the down event and the up or
            // cancel event.
            TextView textViewKeyboard = null;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    textViewKeyboard = (TextView) getLayoutInflater().inflate(R.layout.text_view_keyboard, mDrugLayout, false);
                    textViewKeyboard.setText(btn.getText());
                    textViewKeyboard.setX(btn.getX());

                    float scrollY = mKeyboard.getY();
                    float y = btn.getY();

                    // Label top is the keyboard container's y plus the key's y inside the scrolled
                    // flow layout, minus one key height and the scroll offset: 1000 + 80 - (60 +
                    // 20) = 1000 for container y 1000, key y 80, height 60, scroll 20.
                    textViewKeyboard.setY(scrollY + y - (btn.getHeight() + mScrollKeyboard.getScrollY()));
                    textViewKeyboard.setWidth(btn.getWidth());
                    mDrugLayout.addView(textViewKeyboard);
                }

                // Up and cancel both remove the label, so a touch that ends either way leaves no
                // preview behind.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mDrugLayout.removeView(textViewKeyboard);
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mDrugLayout.removeView(textViewKeyboard);
                }

                return false;
            }
        });
    }

    /**
     * Whenever the system keyboard is shown or hidden, the window's soft input mode is set back to
     * hidden; a hide also hides the switch button, but mState is left unchanged.
     */
    private KeyboardListenerRelativeLayout.SoftKeyboardVisibilityChangeListener mVisibilitySoftKeyboardListenenr = new KeyboardListenerRelativeLayout.SoftKeyboardVisibilityChangeListener() {
        @Override
        public void onSoftKeyboardShow() {
            //Show by system, re-init
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        @Override
        public void onSoftKeyboardHide() {
            //Hide by system, re-init
            mButtonChangeKeyboard.setVisibility(View.GONE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // On returning to the activity, a recorded state 2 is reset to 0 and the switch button is
        // hidden, while a custom keyboard in state 1 is kept.
        if (mState == 2) {
            mState = 0;
            mButtonChangeKeyboard.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the launch intent carrying the record under EXTRA_RECORD, which onCreate reads when
     * there is no saved state.
     */
    public static Intent newInstance(Context pContext, SampleRecord pSampleRecord) {

        Intent intent = new Intent(pContext, DrugActivity.class);
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_RECORD, pSampleRecord);
        intent.putExtras(args);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_drug, menu);

        // The call action is hidden when no emergency phone number is configured.
        if (mEnvironment.getEmergencyPhone() == null) {
            MenuItem menuPhone = menu.findItem(R.id.action_apps_call);
            menuPhone.setVisible(false);
        }
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow leaves the same way as back: through returnClinic, so the record is
        // returned as the result.
        if (id == android.R.id.home) {
            returnClinic();
            return true;
        }

        if (id == R.id.action_apps_call) {

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "emergency phone call");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // The call is placed only after the CALL permission is granted, dialling the emergency
            // number as a tel: URI; a refusal only shows an error dialog.
            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    DrugActivity.this.startActivity(intent);
                }

                @Override
                public void permissionRefused() {
                    new AlertDialog.Builder(DrugActivity.this)
                            .setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            });
            return true;
        }

        // Walks the full appointment list with an Iterator so entries can be removed during the
        // loop without a ConcurrentModificationException. Non-drug entries are skipped without
        // advancing i, so i follows adapter rows: for [drugA, otherX, drugB] with {1} selected,
        // drugA is row 0 and is kept, otherX is skipped, and drugB is row 1 and is removed.
        if (id == R.id.action_delete) {

            AppointmentBeans appointment = mSampleRecord.getAppointment();
            Set<Integer> selected = mAdapter.getSelectedIndexes();
            Iterator<DrugBeans> iter = appointment.getDrugList().iterator();

            int i = 0;
            while (iter.hasNext()) {

                DrugBeans d = iter.next();

                if (!d.getTypeId().equals(CatalogDao.TYPE_DRUG))
                    continue;

                if (selected.contains(i)) {
                    iter.remove();
                    mAdapter.cellSelected(i);
                    Logger.log(LogLevel.DEBUG, this, mEnvironment, "Drug deleted " + d.getDrugId(), getClass(), "onOptionsItemSelected");
                }

                i += 1;
            }

            mAdapter.setDrugs(appointment.getDrugList());
            // After a delete no row counts as selected here, so the delete action is hidden until
            // mSelectedListener shows it again.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            item.setVisible(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With the custom keyboard open, back only closes it; otherwise the activity returns its
        // record.
        if (mState == 1) {
            mButtonChangeKeyboard.setVisibility(View.GONE);
            closeCustomKeyboard();
        } else {
            returnClinic();
        }
    }

    /**
     * Puts the current record under EXTRA_RECORD in a RESULT_OK intent and finishes, which is how
     * the caller receives added or deleted entries.
     */
    private void returnClinic() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, mSampleRecord);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens a date dialog, then a time dialog; the field text is written only when both callbacks
     * run while their dialogs are shown. The text uses the default locale's LONG date and SHORT
     * time format, which addDrug parses back, so the two formats must stay the same.
     */
    public View.OnClickListener datePicker() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DatePicker datePicker = DatePicker.newInstance();
                datePicker.setCallBack(new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (view.isShown()) {

                            final Calendar date = new GregorianCalendar();
                            // The calendar starts at the current instant, so only the date, hour
                            // and minute are replaced; seconds keep their current value but are
                            // not shown in the SHORT time format.
                            date.set(year, monthOfYear, dayOfMonth);

                            TimePicker timePicker = TimePicker.newInstance();
                            timePicker.setCallBack((dialog, hourOfDay, minute, second) -> {
                                if (dialog.isVisible()) {

                                    date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    date.set(Calendar.MINUTE, minute);

                                    ((EditText) v).setText(DateFormat.getDateTimeInstance(
                                            DateFormat.LONG, DateFormat.SHORT).format(date.getTime()));
                                }
                            });
                            timePicker.show(getSupportFragmentManager(), "Time Picker");
                        }
                    }
                });
                datePicker.show(getFragmentManager(), "Date Picker");
            }
        };
    }

    /**
     * Builds a drug entry from the selected medication and the dosage text and adds it to the
     * appointment; with nothing selected nothing happens. The medication's server key must be
     * numeric, because Long.parseLong throws on anything else.
     */
    public void addDrug(View v) {
        AppointmentBeans appointment = mSampleRecord.getAppointment();

        MedicationBeans beans = (MedicationBeans) mName.getSpinner().getSelectedItem();
        if (beans != null) {
            DrugBeans drug = new DrugBeans();
            drug.setTypeId(CatalogDao.TYPE_DRUG);
            drug.setDrugId(Long.parseLong(beans.getServerPK()));
            drug.setAppointment(appointment);
            drug.setDosage(mDosage.getText().toString());
            // An empty date field leaves the date unset, and so does text that fails to parse,
            // since the ParseException is caught with no further action.
            if (mDateLastTaken.getText().length() > 0) {
                try {
                    drug.setDateLastTaken(DateFormat.getDateTimeInstance(
                            DateFormat.LONG, DateFormat.SHORT).parse(mDateLastTaken.getText().toString()));
                } catch (ParseException e) {
                }
            }
            appointment.getDrugList().add(drug);

            // The adapter receives a new ArrayList built from the appointment's drug list rather
            // than the list object itself.
            mAdapter.setDrugs(new ArrayList<DrugBeans>(appointment.getDrugList()));

            Logger.log(LogLevel.DEBUG, this, mEnvironment, "Drug added " + drug.getDrugId(), getClass(), "addDrug");
        }
    }

    /**
     * Swaps between the custom keyboard (state 1) and the system keyboard (state 2); in state 0
     * the button does nothing.
     */
    public void changeKeyboard(View v) {
        if (mState == 1) {
            closeCustomKeyboard();
            openKeyboard(v);
        } else if (mState == 2) {
            closeKeyboard(v);
            openCustomKeyboard();
        }

    }

    /**
     * toggleSoftInputFromWindow with SHOW_FORCED opens the system keyboard for this window and
     * records state 2.
     */
    public void openKeyboard(final View v) {
        mState = 2;
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.toggleSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Hides the system keyboard for the view's window and records state 0.
     */
    public void closeKeyboard(final View v) {
        mState = 0;
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Records state 1, then anchors the add button, switch button and list above the keyboard
     * container at once. After 150 ms the container slides up over 100 ms from 250 px below, and
     * the bottom-alignment rules are cleared, because addRule with anchor 0 turns a rule off.
     */
    public void openCustomKeyboard() {

        mState = 1;

        mButtonChangeKeyboard.setVisibility(View.VISIBLE);

        final RelativeLayout.LayoutParams buttonAddParams = (RelativeLayout.LayoutParams) mButtonAdd.getLayoutParams();
        buttonAddParams.addRule(RelativeLayout.ABOVE, R.id.keyboard_relative_layout);

        final RelativeLayout.LayoutParams buttonChangeParams = (RelativeLayout.LayoutParams) mButtonChangeKeyboard.getLayoutParams();
        buttonChangeParams.addRule(RelativeLayout.ABOVE, R.id.keyboard_relative_layout);

        final RelativeLayout.LayoutParams recyclerViewParams = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
        recyclerViewParams.addRule(RelativeLayout.ABOVE, R.id.keyboard_relative_layout);

        final TranslateAnimation anim = new TranslateAnimation(0, 0, 250, 0);
        anim.setDuration(100);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mKeyboard.setAnimation(anim);
                mKeyboard.setVisibility(View.VISIBLE);

                buttonAddParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                buttonChangeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                recyclerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }
        }, 150);
    }

    /**
     * Reverses openCustomKeyboard with no delay: restores bottom alignment, slides the container
     * 250 px down over 100 ms while hiding it, and clears the ABOVE rules. Callers then hide the
     * switch button themselves when they need to.
     */
    public void closeCustomKeyboard() {
        mState = 0;
        RelativeLayout.LayoutParams buttonAddParams = (RelativeLayout.LayoutParams) mButtonAdd.getLayoutParams();
        buttonAddParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout.LayoutParams buttonChangeParams = (RelativeLayout.LayoutParams) mButtonChangeKeyboard.getLayoutParams();
        buttonChangeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout.LayoutParams recyclerViewParams = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
        recyclerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 250);
        anim.setDuration(100);

        mKeyboard.setAnimation(anim);
        mKeyboard.setVisibility(View.GONE);

        buttonAddParams.addRule(RelativeLayout.ABOVE, 0);
        buttonChangeParams.addRule(RelativeLayout.ABOVE, 0);
        recyclerViewParams.addRule(RelativeLayout.ABOVE, 0);
    }

    /**
     * Deletes from the nearest space before the cursor up to the cursor, which removes the last
     * word with its leading space: for "1 cp matin" and cursor 10 the scan finds the space at 4
     * and leaves "1 cp". If no such space exists, everything from the start is deleted.
     */
    public void onClickUndo(View v) {

        int cursor = mDosage.getSelectionStart();
        String currentContent = mDosage.getText().toString();
        int nearestSpace = 0;
        // The character just before the cursor is skipped when looking for a space
        for (int i = cursor - 1; i > 0; i--) {
            if (i < cursor - 1 && currentContent.charAt(i) == ' ') {
                nearestSpace = i;
                break;
            }
        }
        mDosage.getText().delete(nearestSpace, cursor);
    }

    /**
     * Inserts one space at the cursor position.
     */
    public void onClickSpace(View v) {
        int nearestSpace = mDosage.getSelectionStart();
        mDosage.getText().insert(nearestSpace, " ");
    }

    /**
     * Deletes the single character before the cursor; at position 0 nothing happens.
     */
    public void onClickBackspace(View v) {

        int cursorPosition = mDosage.getSelectionStart();
        if (cursorPosition > 0) {
            mDosage.getText().delete(cursorPosition - 1, cursorPosition);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the record lets onCreate restore it from saved state instead of the launch extras
        // after recreation.
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * Chargement des médicaments.
     */
    private static class DrugNameSync extends PadAsyncTask<Void, Void, Void> {

        DrugNameSync(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        /**
         * Asks the REST medication DAO to fetch the catalogue; its return value is not used here,
         * and an HTTP status error is caught so doIt still returns normally.
         */
        @Override
        protected Void doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException {

            try {
                fr.raldario.slc_med_core.dao.rest.MedicationDaoImpl medDao = new fr.raldario.slc_med_core.dao.rest.MedicationDaoImpl(getContext());
                medDao.find(getEnvironment());
            } catch (HttpStatusCodeException e) {
            }
            return null;
        }

        /**
         * Reloads drug-type medications from the local database into the activity's name adapter;
         * the cast relies on the context given to the constructor being the DrugActivity, as
         * loadDrugName passes it.
         */
        @Override
        protected void onSuccessExecute(Void r) {

            try {
                MedicationDaoImpl dao = new MedicationDaoImpl(getContext());
                List<MedicationBeans> items = dao.findByType(getEnvironment(), CatalogDao.TYPE_DRUG);
                ((DrugActivity) getContext()).mNameAdapter.setMedications(items);
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Each row selection updates the adapter's selected indexes and redraws it, then shows the
     * delete action in the action bar while any row is selected and hides it otherwise.
     */
    private SelectedListener mSelectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pV, int pIndex) {
            //Add to the selected indexes
            mAdapter.cellSelected(pIndex);
            mAdapter.notifyDataSetChanged();

            //Need to refresh the delete button
            MenuItem item = mMenu.findItem(R.id.action_delete);
            if (mAdapter.hasRowSelected()) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setVisible(true);
            } else {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                item.setVisible(false);
            }
        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int pIndex) {
            // Long presses are not handled and return false.
            return false;
        }
    };
}
