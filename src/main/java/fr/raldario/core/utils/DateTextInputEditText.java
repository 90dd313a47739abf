/*
 * A Material text field with the same digit-only, separator-inserting date entry, but its format
 * works in UTC and getDate builds the Date itself from the digits instead of calling the format's
 * parser. The pattern comes from the default locale, and init records where separators go. The
 * inner watcher rewrites each edit, and getDate reads day, month and year at the positions of
 * their letters in the pattern. setDate also formats in UTC, so a value from getDate shows the
 * same day when written back.
 */
package fr.raldario.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;

import com.google.android.material.textfield.TextInputEditText;

import fr.raldario.core.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTextInputEditText extends TextInputEditText {

    /**
     * Position in the text mapped to the separator required there, taken from the pattern in init.
     */
    private SparseArrayCompat<Character> mSeparatorIndexes;
    private SimpleDateFormat mDateFormat;

    public DateTextInputEditText(Context context) {
        super(context);
        init(context, null);
    }

    public DateTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DateTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Unlike DateEditText, no hint is set here; the lenient flag is read from the same
     * DateEditText styleable.
     */
    public void init(Context context, AttributeSet attrs) {
        String pattern;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMyyyy");
        }
        else {
            pattern = "dd/MM/yyyy";
        }

        mDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        // UTC matches getDate, which builds midnight UTC. A formatter in a zone behind UTC would
        // show that instant as the previous day.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DateEditText);
            if (a != null) {
                mDateFormat.setLenient(a.getBoolean(R.styleable.DateEditText_lenient, false));
                a.recycle();
            }
            else {
                mDateFormat.setLenient(false);
            }
        }
        else {
            mDateFormat.setLenient(false);
        }

        setDateFormat(mDateFormat);

        // Number input brings up a digit keypad; the separators come from the watcher, not from
        // the user.
        setInputType(InputType.TYPE_CLASS_NUMBER);

        addTextChangedListener(new BirthdayTextWatcher());
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(pattern.length())});

        // Positions of the separator characters in the pattern
        mSeparatorIndexes = new SparseArrayCompat<>();
        char c;
        for (int i = 0; i < pattern.length(); ++i) {
            c = pattern.charAt(i);
            if ("dmyhHMNoSslLtTWZ".indexOf(c) == -1) {
                mSeparatorIndexes.put(i, c);
            }
        }
    }

    public java.text.DateFormat getDateFormat() {
        return mDateFormat;
    }

    public String getDateFormatPattern() {
        return mDateFormat.toPattern();
    }

    public void setDateFormat(SimpleDateFormat format) {
        mDateFormat = format;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(mDateFormat.toPattern().length())});
    }

    @Nullable
    public Date getDate() {
        String txt = getText().toString();
        String pattern = getDateFormatPattern();

        // Only fully typed text is read; anything shorter or longer returns null.
        if (txt.length() != pattern.length()) {
            return null;
        }

        // These are the offsets of the first d, M and y in the pattern. The reads below take two
        // day digits, two month digits and four year digits, so for dd/MM/yyyy the text 05/03/2021
        // gives day 5 at 0, month 3 at 3 and year 2021 at 6.
        int dayIndex = pattern.indexOf('d');
        int monthIndex = pattern.indexOf('M');
        int yearIndex = pattern.indexOf('y');

        int day = Integer.parseInt(txt.substring(dayIndex, dayIndex + 2));
        int month = Integer.parseInt(txt.substring(monthIndex, monthIndex + 2));
        int year = Integer.parseInt(txt.substring(yearIndex, yearIndex + 4));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The Calendar follows the format's lenient flag. When lenient, "31/02/2020"
        // gives 2 March 2020; otherwise such a date returns null.
        calendar.setLenient(mDateFormat.isLenient());
        // Calendar months start at zero, hence month - 1; hour, minute and second are zeroed so
        // the result is midnight UTC.
        calendar.set(year, month - 1, day, 0, 0, 0);
        // set does not clear the milliseconds that getInstance took from the current time. Without
        // this line, two reads of the same text could give unequal Dates.
        calendar.set(Calendar.MILLISECOND, 0);
        try {
            // A strict Calendar throws here, not in set, when a field is out of range, and that is
            // turned into null.
            return calendar.getTime();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setDate(Date date) {
        setText(mDateFormat.format(date));
    }

    private class BirthdayTextWatcher implements TextWatcher {

        private String mCurrent = "";
        private int mSelection;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Stops the second pass that the setText call below causes.
            if (mCurrent.equals(s.toString())) {
                return;
            }

            // Digits only, with each missing separator inserted at its recorded position;
            // sepOffset counts the inserts so the cursor can be shifted.
            StringBuilder newText = new StringBuilder(s.toString().replaceAll("[^\\d]", ""));
            int sepOffset = 0;
            Character c;
            for (int i = 0; i < newText.length(); ++i) {
                c = mSeparatorIndexes.get(i);
                if (c != null && c != newText.charAt(i)) {
                    newText.insert(i, c);
                    ++sepOffset;
                }
            }
            mCurrent = newText.toString();
            setText(mCurrent);
            // The cursor goes after the edit plus the inserted separators.
            mSelection = start + count + sepOffset;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Clamped to the text length because deleting a digit can drop a trailing separator:
            // removing 3 from 12/3 leaves 12 while the cursor target is 3, so it lands at 2.
            setSelection(Math.min(mSelection, mCurrent.length()));
        }
    }
}
