/*
 * Non-cancelable dialog that creates, edits or deletes the one sample tied to a tube in a record's
 * appointment, matching the sample's color key with the tube's server key. onCreate binds views
 * and listeners, then init fills the dates, percutage checkbox and conservation spinner from the
 * existing sample, or uses the current time when there is none. The collection date is chosen
 * through a date dialog followed by a time dialog, and the percutage time through a time dialog;
 * both steps keep the percutage time no earlier than minTime. Save writes the values into the
 * sample, adding a new one to the list if needed; delete removes it; cancel only dismisses. All
 * changes go straight into the shared record's sample list.
 */
package fr.raldario.thuit.activities.sample;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.CatalogAdapter;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.SampleBeans;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TubePotDialog extends Dialog {
    private final SampleRecord mSampleRecord;
    private final Context mContext;
    private final TubeBeans mTube;
    private final Environment mEnvironment;


    /**
     * Percutage time last chosen; saved only when the checkbox is checked.
     */
    private Date percutedDateData;
    /**
     * Collection date and time last chosen.
     */
    private Date collectDateData;
    /**
     * Lower bound for the percutage time. init sets it to the full collection date, while a
     * collection pick sets it to today's date at the chosen hour and minute.
     */
    private Date minTime;

    private CatalogAdapter mConservationModeAdapter;


    private EditText collectEdit;
    private Button annulerButton;
    private Button okButton;
    private Spinner conservationSpinner;
    private CheckBox percuteCheckBox;
    private EditText percutedEdit;
    private Button supprimerButton;
    private LinearLayout linear;


    public TubePotDialog(Context context, Environment pEnvironment, SampleRecord pSampleRecord, TubeBeans pTube) {
        super(context);
        this.mContext = context;
        this.mEnvironment = pEnvironment;
        this.mSampleRecord = pSampleRecord;
        this.mTube = pTube;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(false);
        this.setContentView(R.layout.dialog_tube_pot);

        this.annulerButton = (Button) this.findViewById(R.id.personnalized_alert_tube_pot_button_annuler);
        this.okButton = (Button) this.findViewById(R.id.personnalized_alert_tube_pot_button_ok);
        this.collectEdit = (EditText) this.findViewById(R.id.personnalized_alert_tube_pot_recueil_edit);
        this.conservationSpinner = (Spinner) this.findViewById(R.id.personnalized_alert_tube_pot_conservation_spinner);
        this.percuteCheckBox = (CheckBox) this.findViewById(R.id.personnalized_alert_tube_pot_percute_checkbox);
        this.percutedEdit = (EditText) this.findViewById(R.id.personnalized_alert_tube_pot_percute_edit);
        this.supprimerButton = (Button) this.findViewById(R.id.personnalized_alert_tube_pot_button_supprimer);
        this.linear = (LinearLayout) this.findViewById(R.id.personnalized_alert_tube_pot_percute_linear_button);


        // For type id -334 the percutage checkbox is hidden, and the next check then hides the
        // percutage field too.
        if(this.mTube.getTypeId() == -334){
            this.percuteCheckBox.setVisibility(View.GONE);
        }
        // The checkbox starts unchecked here because init has not yet run, so the field starts
        // hidden; init may check it later.
        if(!this.percuteCheckBox.isChecked() || this.percuteCheckBox.getVisibility() == View.GONE){
            this.percutedEdit.setVisibility(View.GONE);
        }

        // Registered before init so that a setChecked(true) there also fires this listener and
        // shows the field.
        this.percuteCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if(TubePotDialog.this.percuteCheckBox.isChecked()){
                TubePotDialog.this.percutedEdit.setVisibility(View.VISIBLE);
            }
            else{
                TubePotDialog.this.percutedEdit.setVisibility(View.GONE);
            }
        });

        this.percutedEdit.setClickable(true);
        this.collectEdit.setClickable(true);
        this.percutedEdit.setOnClickListener(v -> TubePotDialog.this.percutedClick(v));

        this.collectEdit.setOnClickListener(v -> TubePotDialog.this.collectClick(v));

        // A null key listener blocks typing, so values can only come from the pickers opened by
        // the click listeners above.
        this.percutedEdit.setKeyListener(null);
        this.collectEdit.setKeyListener(null);


        // Default text for the percutage field; init replaces it for new samples and for existing
        // samples marked YES.
        Date now = Calendar.getInstance().getTime();
        this.percutedEdit.setText(getDateWithFormat(now, false, this.mContext));
        // Spinner entries are the conservation-mode catalog; init selects the entry whose server
        // id matches the sample.
        mConservationModeAdapter = new CatalogAdapter(this.mContext, mEnvironment, CatalogDao.TYPE_SAMPLE_CONSERVATION_MODE);
        this.conservationSpinner.setAdapter(mConservationModeAdapter);


        this.okButton.setOnClickListener(v -> TubePotDialog.this.saveClick(v));

        this.annulerButton.setOnClickListener(v -> TubePotDialog.this.cancelClick(v));

        this.supprimerButton.setOnClickListener(v -> TubePotDialog.this.deleteClick(v));

        // init runs last because it needs the views, the adapter and the checkbox listener to be
        // in place.
        init();
     }


    private void init(){
        SampleBeans sample = getSample();

        // An existing sample enables deletion, and its stored dates take priority over the current
        // time.
        if(sample != null){
            this.supprimerButton.setVisibility(View.VISIBLE);
            Calendar calendar = Calendar.getInstance();

            if(sample.getCollectionDate()!= null){
                this.collectDateData = sample.getCollectionDate();
            }
            else{
                this.collectDateData = calendar.getTime();
            }

            this.collectEdit.setText(getDateWithFormat(this.collectDateData, true, this.mContext));

            // For an existing sample the bound is the full stored collection date.
            this.minTime = collectDateData;

            if(sample.getPercutageDate() != null){
                this.percutedDateData = sample.getPercutageDate();
            }
            else{
                this.percutedDateData = calendar.getTime();
            }

            // Checking the box here also shows the percutage field through the listener set in
            // onCreate.
            if(sample.getPercutageId().equals(CatalogDao.YES)){
                this.percuteCheckBox.setChecked(true);
                this.percutedEdit.setText(getDateWithFormat(this.percutedDateData, false, this.mContext));
            }

            // Linear search for the index of the catalog entry matching the stored conservation
            // mode; if none matches, the spinner keeps its default selection.
            int lIncrement = 0;
            for(CatalogBeans lconservation : this.mConservationModeAdapter.getCatalogs()){
                if(lconservation.getServerId().equals(sample.getConservationModeId())){
                    this.conservationSpinner.setSelection(lIncrement);
                    break;
                }
                lIncrement++;
            }
        }
        else{
            Calendar calendar = Calendar.getInstance();

            this.collectDateData = calendar.getTime();

            this.minTime = calendar.getTime();

            this.percutedDateData = calendar.getTime();

            this.supprimerButton.setVisibility(View.GONE);

            this.percutedEdit.setText(getDateWithFormat(this.percutedDateData, false, this.mContext));

            this.collectEdit.setText(getDateWithFormat(this.collectDateData, true, this.mContext));

        }
        // Without the delete button only two buttons remain, so the row's weight sum drops to 2
        // and their text is set to size 15.
        if(this.supprimerButton.getVisibility() == View.GONE){
            this.linear.setWeightSum(Float.parseFloat("2"));
            this.annulerButton.setTextSize(15);
            this.okButton.setTextSize(15);
        }
    }


    /**
     * Builds a localized date from the skeleton (weekday, day, full month, year) and a time that
     * follows the device's 12/24-hour setting. With pTime true the result is the date, a space,
     * then the time; with false it is the time only.
     */
    private String getDateWithFormat(Date pDate, boolean pTime, Context pContext){
        String lFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEdMMMMyyyy");

        SimpleDateFormat lFormatDate = new SimpleDateFormat(lFormat, Locale.getDefault());
        java.text.DateFormat lFormatTime = DateFormat.getTimeFormat(pContext.getApplicationContext());

        StringBuilder lStringBuilder = new StringBuilder();
        if(pTime){
            lStringBuilder.append(lFormatDate.format(pDate));
            lStringBuilder.append(" ");
        }
        lStringBuilder.append(lFormatTime.format(pDate));

        return  lStringBuilder.toString();
    }


    /**
     * Opens a 24-hour time picker; on Ok the time is applied to today's date. A time before
     * minTime is clamped, e.g. minTime 10:30 and a pick of 09:00 stores and shows 10:30. init sets
     * minTime in both branches, so the null check passes after onCreate.
     */
    private void percutedClick(View v){
        AlertDialog.Builder lbuilder = new AlertDialog.Builder(this.mContext);

        TimePicker lTimePicker = new TimePicker(this.mContext);
        lTimePicker.setIs24HourView(true);

        lbuilder.setView(lTimePicker);
        lbuilder.setNeutralButton("Ok", (dialogInterface, i) -> {
            Calendar lCalendar = Calendar.getInstance();

            lCalendar.set(Calendar.HOUR_OF_DAY, lTimePicker.getCurrentHour());
            lCalendar.set(Calendar.MINUTE, lTimePicker.getCurrentMinute());

            if(TubePotDialog.this.minTime != null){
                if(lCalendar.getTime().before(TubePotDialog.this.minTime)){
                    TubePotDialog.this.percutedDateData = TubePotDialog.this.minTime;
                    TubePotDialog.this.percutedEdit.setText(getDateWithFormat(TubePotDialog.this.percutedDateData, false, TubePotDialog.this.mContext));
                }
                else {
                    TubePotDialog.this.percutedDateData = lCalendar.getTime();
                    TubePotDialog.this.percutedEdit.setText(getDateWithFormat(TubePotDialog.this.percutedDateData, false, TubePotDialog.this.mContext));
                }
            }

        });

        lbuilder.setCancelable(false);
        lbuilder.show();
    }

    /**
     * Two-step pick: Ok on the date dialog opens a time dialog, and only Ok there stores the
     * combined collection date.
     */
    private void collectClick(View v){
        AlertDialog.Builder lbuilder = new AlertDialog.Builder(this.mContext);

        DatePicker lDatePicker = new DatePicker(this.mContext);

        lbuilder.setView(lDatePicker);
        lbuilder.setNeutralButton("Ok", (dialogInterface, i) -> {
            AlertDialog.Builder lbuilderHour = new AlertDialog.Builder(TubePotDialog.this.mContext);

            TimePicker lTimePicker = new TimePicker(TubePotDialog.this.mContext);
            lTimePicker.setIs24HourView(true);

            lbuilderHour.setView(lTimePicker);
            lbuilderHour.setNeutralButton("Ok", (dialogInterfaceHour, ibis) -> {
                Calendar lCalendar = Calendar.getInstance();
                lCalendar.set(Calendar.DAY_OF_MONTH, lDatePicker.getDayOfMonth());
                lCalendar.set(Calendar.MONTH, lDatePicker.getMonth());
                lCalendar.set(Calendar.YEAR, lDatePicker.getYear());
                lCalendar.set(Calendar.HOUR_OF_DAY, lTimePicker.getCurrentHour());
                lCalendar.set(Calendar.MINUTE, lTimePicker.getCurrentMinute());
                TubePotDialog.this.collectDateData = lCalendar.getTime();

                // The new bound keeps today's date with the chosen hour and minute, not the chosen
                // day.
                Calendar lConservationDate = Calendar.getInstance();

                lConservationDate.set(Calendar.HOUR_OF_DAY, lTimePicker.getCurrentHour());
                lConservationDate.set(Calendar.MINUTE, lTimePicker.getCurrentMinute());
                TubePotDialog.this.minTime = lConservationDate.getTime();

                // A percutage time earlier than the new bound is pulled up to it, e.g. collection
                // at 15:00 moves a 14:00 percutage to 15:00.
                if(TubePotDialog.this.percutedDateData != null){
                    if(TubePotDialog.this.percutedDateData.before(TubePotDialog.this.minTime)){
                        TubePotDialog.this.percutedDateData = TubePotDialog.this.minTime;
                        TubePotDialog.this.percutedEdit.setText(getDateWithFormat(TubePotDialog.this.percutedDateData, false, TubePotDialog.this.mContext));
                    }
                }

                TubePotDialog.this.collectEdit.setText(getDateWithFormat(lCalendar.getTime(), true, TubePotDialog.this.mContext));
            });

            lbuilderHour.setCancelable(false);
            lbuilderHour.show();
        });


        lbuilder.setCancelable(false);
        lbuilder.show();
    }

    /**
     * Writes the dialog's values into the tube's sample, creating it with the tube's server key
     * and appending it to the list when absent. Unchecking percutage clears its date. The color
     * sample count is always set to 1, and dismissing triggers any dismiss listener so callers can
     * refresh.
     */
    private void saveClick(View v){
        SampleBeans lSample = getSample();
        if(lSample == null){
            lSample = new SampleBeans();
            lSample.setColorPK(this.mTube.getServerPK());
            this.mSampleRecord.getAppointment().getSampleList().add(lSample);
        }

        if(this.collectDateData != null){
            lSample.setCollectionDate(this.collectDateData);
        }

        lSample.setConservationModeId(this.mConservationModeAdapter.getItem(this.conservationSpinner.getSelectedItemPosition()).getServerId());
        if(this.percuteCheckBox.isChecked()){
            lSample.setPercutageId(CatalogDao.YES);
        }
        else{
            lSample.setPercutageId(CatalogDao.NO);
        }

        if(lSample.getPercutageId().equals(CatalogDao.YES)){
            if(this.percutedDateData != null){
                lSample.setPercutageDate(this.percutedDateData);
            }
        }
        else{
            lSample.setPercutageDate(null);
        }

        lSample.setColorSampleCount(1);

        this.dismiss();
    }

    private void cancelClick(View v){
        this.dismiss();
    }

    /**
     * Removes the tube's sample from the list and clears its appointment link; dismisses either
     * way.
     */
    private void deleteClick(View v){
        SampleBeans sample = getSample();

        if(sample != null){

            this.mSampleRecord.getAppointment().getSampleList().remove(sample);
            sample.setAppointment(null);
        }

        this.dismiss();
    }


    /**
     * Scans the whole list, so the last matching sample wins when there are duplicates; returns
     * null when none matches.
     */
    private SampleBeans getSample(){
        SampleBeans sample = null;

        for(SampleBeans lSample : this.mSampleRecord.getAppointment().getSampleList()){
            if(lSample.getColorPK().equals(this.mTube.getServerPK())){
                sample = lSample;
            }
        }

        return sample;
    }

}
