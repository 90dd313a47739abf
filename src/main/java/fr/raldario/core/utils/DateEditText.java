/*
 * An EditText for typing a numeric date: it takes a day, month and four-digit-year pattern from
 * the default locale, allows only digits, caps the length at the pattern's length and puts the
 * pattern's separators back in as the user types. init builds the SimpleDateFormat and records
 * where separators go. The inner watcher rewrites each edit into digits plus separators and then
 * moves the cursor. getDate and setDate convert between that text and a Date through the same
 * format.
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
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;

import fr.raldario.core.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateEditText extends EditText {

    /**
     * Maps a character position in the text to the separator that must stand there. init fills it
     * from the pattern, and letter positions have no entry.
     */
    private SparseArrayCompat<Character> mSeparatorIndexes;
    private SimpleDateFormat mDateFormat;

    public DateEditText(Context context) {
        super(context);
        init(context, null);
    }

    public DateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DateEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Called from every constructor. On API 18 and up the pattern follows the locale's preferred
     * order and separators; below that it is fixed at dd/MM/yyyy.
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

        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DateEditText);
            if (a != null) {
                // Parsing is strict unless the lenient attribute is set, so getDate rejects
                // out-of-range fields such as month 13 instead of rolling them over.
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

        // A hint from XML is kept; only a missing hint is replaced by the raw pattern.
        if(getHint() == null) {
            setHint(pattern);
        }
        setInputType(InputType.TYPE_CLASS_NUMBER);

        addTextChangedListener(new BirthdayTextWatcher());
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(pattern.length())});

        // Positions of the separator characters in the pattern
        mSeparatorIndexes = new SparseArrayCompat<>();
        char c;
        for (int i = 0; i < pattern.length(); ++i) {
            c = pattern.charAt(i);
            // Any character that is not a letter in this list counts as a separator; for
            // dd/MM/yyyy this records '/' at positions 2 and 5.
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

    /**
     * Replaces the format and resets the maximum text length to the new pattern's length.
     */
    public void setDateFormat(SimpleDateFormat format) {
        mDateFormat = format;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(mDateFormat.toPattern().length())});
    }

    @Nullable
    public Date getDate() {
        try {
            String text = getText().toString();
            // Text shorter than the full pattern is treated as incomplete and yields null without
            // being parsed.
            if (text.length() < mDateFormat.toPattern().length()) {
                return null;
            }
            return mDateFormat.parse(text);
        }
        catch (ParseException e) {
            // Text that does not fit the pattern, or that names an impossible date when parsing is
            // strict, gives null instead of an exception.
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
            // The setText call below re-enters this method with the rewritten text; matching it
            // against mCurrent ends that second pass.
            if (mCurrent.equals(s.toString())) {
                return;
            }

            // Keeps only the digits, then inserts each expected separator where it is absent. With
            // separators at 2 and 5, the digits 123 become 12/3 and sepOffset becomes 1.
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
            // Puts the cursor after the edit plus any added separators: typing the third digit at
            // start 2 gives 2 + 1 + 1 = 4, just after 12/3.
            mSelection = start + count + sepOffset;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Clamped because the target can pass the end: typing 4 after 12/3 gives start 4,
            // count 1 and one separator, so 6, which is clamped to the length 5.
            setSelection(Math.min(mSelection, mCurrent.length()));
        }
    }
}
