/*
 * Builds a non-cancelable comment dialog for a biology analysis, with a text field and shortcut
 * buttons for each non-blank value in the analysis's '#'-separated choice list. The title and
 * buttons must be set through the wrapper methods before show(), because show() creates the dialog
 * from the builder. show() wraps the buttons into stacked horizontal rows by their measured width,
 * and tapping one appends its text plus a space to the input. getInput returns null until show()
 * has run.
 */
package fr.raldario.thuit.activities.analysis;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Gravity;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.R;

public class AnalysisCommentDialog {
    /**
     * Looked up only after dialog.show(), once the dialog's content view exists.
     */
    private EditText mInput;

    private final Activity mActivity;
    private final BiologyAnalysisBeans mBiologyAnalysis;
    private final AlertDialog.Builder mBuilder;

    public AnalysisCommentDialog(Activity pActivity, BiologyAnalysisBeans pBiologyAnalysis) {
        mActivity = pActivity;
        mBuilder = new AlertDialog.Builder(mActivity);
        mBiologyAnalysis = pBiologyAnalysis;
    }

    public void show() {
        mBuilder.setView(R.layout.dialog_analysis_comment);
        mBuilder.setCancelable(false);

        AlertDialog dialog = mBuilder.create();
        // Requests the soft keyboard as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
        mInput = (EditText) dialog.findViewById(R.id.analysis_comment_input);
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int widthCurrent = 0;
        // Rows may use the screen width minus 32dp. For example, a 1080px screen at density 2.625
        // loses 84px, leaving 996px.
        int widthMax = size.x - getPx(32);

        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.analysis_comment_input_shortcut);
        LinearLayout linearInternalLayout = null;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        // The first row is created before the loop, so there is always a row to add buttons to.
        linearInternalLayout = new LinearLayout(mActivity);
        linearInternalLayout.setLayoutParams(params);
        linearInternalLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(linearInternalLayout);

        // Blank entries are skipped, so "A##B" gives only the buttons A and B.
        String[] values = mBiologyAnalysis.getValueChoice().split("#");
        for (String value : values) {
            if (!value.trim().isEmpty()) {
                Button button = new Button(mActivity);
                LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsButton.weight = 1;
                button.setLayoutParams(paramsButton);

                button.setText(value);
                button.setOnClickListener(this::onShortcutClick);
                // The button is measured before layout so its width is known for wrapping.
                button.measure(display.getWidth(), display.getHeight());
                int widthButton = button.getMeasuredWidth();
                // Start a new row when the button no longer fits in the current one
                if (widthCurrent + widthButton + getPx(8) > widthMax) {
                    linearInternalLayout = new LinearLayout(mActivity);
                    linearInternalLayout.setLayoutParams(params);
                    linearInternalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.addView(linearInternalLayout);

                    widthCurrent = 0;
                }
                linearInternalLayout.addView(button);
                // Each button uses its width plus 8dp of spacing. With 996px available, 21px
                // spacing and 400px buttons, the first two fill 842px; the third would need
                // 1263px, so it starts a new row.
                widthCurrent += widthButton + getPx(8);
            }
        }
    }

    /**
     * Converts dp to pixels with the activity's display metrics; the fraction is dropped by the
     * int cast.
     */
    private int getPx(int pDp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDp, mActivity.getResources().getDisplayMetrics());
    }

    private void onShortcutClick(View pValue) {
        // The trailing space keeps successive shortcuts apart in the text.
        String value = ((Button) pValue).getText().toString() + " ";
        mInput.getText().append(value);
    }

    public void setTitle(CharSequence pTitle) {
        mBuilder.setTitle(pTitle);
    }

    public void setTitle(@StringRes int pTitleId) {
        mBuilder.setTitle(pTitleId);
    }

    public EditText getInput() {
        return mInput;
    }

    /**
     * Returns the builder so calls can be chained; it only takes effect if called before show().
     */
    public AlertDialog.Builder setPositiveButton(@StringRes int pButtonTextId, DialogInterface.OnClickListener pListener) {
        return mBuilder.setPositiveButton(pButtonTextId, pListener);
    }

    public AlertDialog.Builder setNegativeButton(@StringRes int pButtonTextId, DialogInterface.OnClickListener pListener) {
        return mBuilder.setNegativeButton(pButtonTextId, pListener);
    }
}
