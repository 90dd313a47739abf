package fr.raldario.thuit.activities.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import fr.raldario.thuit.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Fragment to pick a day. When it is clearable, a third button sends the callback a year of 0.
 *
 */
public class DatePicker extends DialogFragment {

    private static final String ARG_THEME = "fr.raldario.thuit.activities.utils.DatePicker.theme";
    private static final String ARG_DATE = "fr.raldario.thuit.activities.utils.DatePicker.date";
    private static final String ARG_MIN = "fr.raldario.thuit.activities.utils.DatePicker.min";
    private static final String ARG_MAX = "fr.raldario.thuit.activities.utils.DatePicker.max";
    private static final String ARG_CLEARABLE = "fr.raldario.thuit.activities.utils.DatePicker.clearable";

    private DatePickerDialog.OnDateSetListener mCallBack;

    // ************************************************************
    // ======================= Factories ==========================
    // ************************************************************

    /**
     * @return a picker on the current day
     */
    public static DatePicker newInstance() {
        return newInstance(0, null, null, null, false);
    }

    /**
     * @param pDate selected day, or null for the current day
     * @param pMaxDate last day that can be picked, or null
     */
    public static DatePicker newInstance(Date pDate, Date pMaxDate) {
        return newInstance(0, pDate, null, pMaxDate, false);
    }

    /**
     * @param pDate selected day, or null for the current day
     * @param pMinDate first day that can be picked, or null
     * @param pMaxDate last day that can be picked, or null
     * @param pClearable whether the date can be cleared
     */
    public static DatePicker newInstance(Date pDate, Date pMinDate, Date pMaxDate, boolean pClearable) {
        return newInstance(0, pDate, pMinDate, pMaxDate, pClearable);
    }

    /**
     * @param pTheme theme of the dialog
     * @param pDate selected day, or null for the current day
     * @param pMinDate first day that can be picked, or null
     * @param pMaxDate last day that can be picked, or null
     */
    public static DatePicker newInstance(int pTheme, Date pDate, Date pMinDate, Date pMaxDate) {
        return newInstance(pTheme, pDate, pMinDate, pMaxDate, false);
    }

    private static DatePicker newInstance(int pTheme, Date pDate, Date pMinDate, Date pMaxDate, boolean pClearable) {
        Bundle args = new Bundle();
        args.putInt(ARG_THEME, pTheme);
        args.putLong(ARG_DATE, (pDate != null ? pDate : new Date()).getTime());
        if (pMinDate != null) {
            args.putLong(ARG_MIN, pMinDate.getTime());
        }
        if (pMaxDate != null) {
            args.putLong(ARG_MAX, pMaxDate.getTime());
        }
        args.putBoolean(ARG_CLEARABLE, pClearable);
        DatePicker fragment = new DatePicker();
        fragment.setArguments(args);
        return fragment;
    }

    // ************************************************************
    // ======================== Methods ===========================
    // ************************************************************

    /**
     * Set the callback of the fragment; call it before show.
     */
    public void setCallBack(DatePickerDialog.OnDateSetListener pCallBack) {
        mCallBack = pCallBack;
    }

    @Override
    public Dialog onCreateDialog(Bundle pSavedInstanceState) {
        Bundle args = getArguments();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(args.getLong(ARG_DATE));

        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), args.getInt(ARG_THEME), mCallBack,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        if (args.containsKey(ARG_MIN)) {
            dialog.getDatePicker().setMinDate(args.getLong(ARG_MIN));
        }
        if (args.containsKey(ARG_MAX)) {
            dialog.getDatePicker().setMaxDate(args.getLong(ARG_MAX));
        }
        if (args.getBoolean(ARG_CLEARABLE)) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.date_picker_clear), (pDialog, pWhich) -> {
                if (mCallBack != null) {
                    mCallBack.onDateSet(dialog.getDatePicker(), 0, 0, 0);
                }
            });
        }
        return dialog;
    }
}
