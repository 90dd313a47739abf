package fr.raldario.thuit.activities.utils;

import androidx.fragment.app.FragmentManager;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.Calendar;
import java.util.Date;

/**
 * Fragment to pick an hour
 *
 */
public class TimePicker {

    /** Material Design Time Picker object **/
    private TimePickerDialog dialog;

    // ************************************************************
    // ======================= Factories ==========================
    // ************************************************************

    /**
     * Create an instance of the fragment
     *
     * @return the created TimePicker
     */
    public static TimePicker newInstance() {
        return newInstance(new Date());
    }

    /**
     * Create an instance of the fragment
     *
     * @param pDate selected hour
     * @return the created TimePicker
     */
    public static TimePicker newInstance(Date pDate) {
        return newInstance(pDate, null, null);
    }

    /**
     * Create an instance of the fragment
     *
     * @param pDate selected hour
     * @param pMinDate min date
     * @param pMaxDate max date
     * @return the created TimePicker
     */
    public static TimePicker newInstance(Date pDate, Date pMinDate, Date pMaxDate) {
        return new TimePicker(pDate, pMinDate, pMaxDate);
    }

    // ************************************************************
    // ====================== Constructors ========================
    // ************************************************************

    /**
     * Create an instance of the fragment
     *
     * @param pDate selected hour
     * @param pMinDate min date
     * @param pMaxDate max date
     */
    public TimePicker(Date pDate, Date pMinDate, Date pMaxDate) {
        // pDate must not be null. Only its hour and minute preselect the dialog.
        Calendar date = Calendar.getInstance();
        date.setTime(pDate);

        Timepoint minDate = null;
        if (pMinDate != null){
            Calendar minDateCal = Calendar.getInstance();
            minDateCal.setTime(pMinDate);
            // A bound is applied only when it falls on the same day of year as pDate. Otherwise
            // that side is left open.
            if (minDateCal.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)){
                // Seconds are dropped, so a min of 14:37:50 becomes 14:37:00.
                minDate = new Timepoint(minDateCal.get(Calendar.HOUR_OF_DAY), minDateCal.get(Calendar.MINUTE), 0);
            }
        }

        Timepoint maxDate = null;
        if(pMaxDate != null){
            Calendar maxDateCal = Calendar.getInstance();
            maxDateCal.setTime(pMaxDate);
            if (maxDateCal.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)){
                // Same rule as the min bound: same day of year only, seconds dropped.
                maxDate = new Timepoint(maxDateCal.get(Calendar.HOUR_OF_DAY), maxDateCal.get(Calendar.MINUTE), 0);
            }
        }

        // No listener yet; it is set through setCallBack. The last argument selects 24-hour mode.
        dialog =  TimePickerDialog.newInstance(null, date.get(Calendar.HOUR_OF_DAY),date.get(Calendar.MINUTE), true);
        if (minDate != null)
            dialog.setMinTime(minDate);

        if (maxDate != null)
            dialog.setMaxTime(maxDate);
    }

    // ************************************************************
    // ======================== Methods ===========================
    // ************************************************************

    /**
     * Set the callback of the fragment
     */
    public void setCallBack(TimePickerDialog.OnTimeSetListener ontime) {
        // Call before show so that a chosen time is delivered.
        dialog.setOnTimeSetListener(ontime);
    }

    /**
     * Show the fragment
     *
     * @param manager the manager of fragments
     * @param tag the fragment tag
     */
    public void show(FragmentManager manager, String tag){
        dialog.show(manager,tag);
    }
}
