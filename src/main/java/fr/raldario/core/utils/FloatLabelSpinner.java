/*
 * Builds its content in code: each constructor calls init, which stacks a TextView above a Spinner
 * in a vertical layout and copies android:hint from the XML attributes into that label. Callers
 * reach the spinner through getSpinner or setSelection, and setOnItemChosenListener adapts the
 * spinner's selection events to OnItemChosenListener.
 */
package fr.raldario.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * A Spinner with its label (the layout's android:hint) shown above it. Choices are reported to an
 * OnItemChosenListener together with this view.
 */
public class FloatLabelSpinner extends LinearLayout {

    private TextView mLabel;
    private Spinner mSpinner;

    public FloatLabelSpinner(Context context) {
        super(context);
        // With no attributes the hint is never read, so the label stays empty.
        init(context, null);
    }

    public FloatLabelSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FloatLabelSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        mLabel = new TextView(context);
        mSpinner = new Spinner(context);

        if (attrs != null) {
            // Only one attribute is requested, so index 0 is the hint; getText gives null when the
            // layout sets none, which leaves the label blank, and recycle must follow the read.
            final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            mLabel.setText(a.getText(0));
            a.recycle();
        }

        // The label is added first so that it sits above the spinner in the vertical layout; both
        // views take the full width.
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mSpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Spinner getSpinner() {
        return mSpinner;
    }

    public void setSelection(int position) {
        mSpinner.setSelection(position);
    }

    /**
     * Enables or disables the label and the spinner together.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mLabel.setEnabled(enabled);
        mSpinner.setEnabled(enabled);
    }

    public void setOnItemChosenListener(final OnItemChosenListener listener) {
        // Replaces any listener set earlier on the inner spinner, including one set through
        // getSpinner; a null listener fails with NullPointerException at the first event.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Passes this view rather than the inner Spinner, so one listener can tell several
                // labelled spinners apart.
                listener.onItemChosen(FloatLabelSpinner.this, parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingChosen(FloatLabelSpinner.this, parent);
            }
        });
    }

    /**
     * Told when an item of the spinner is chosen, with the labelled spinner it belongs to.
     */
    public interface OnItemChosenListener {
        void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id);

        void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView);
    }
}
