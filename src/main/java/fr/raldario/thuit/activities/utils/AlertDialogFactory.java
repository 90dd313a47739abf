package fr.raldario.thuit.activities.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import fr.raldario.core.utils.DateEditText;
import fr.raldario.thuit.R;

import java.util.Date;

/**
 * Builds the application's dialogs.
 */
public final class AlertDialogFactory {

    /**
     * Answers of the birthdate dialog.
     */
    public interface OnBirthdateListener {
        /**
         * @param pBirthdate the typed date, or null when the text is not a whole date
         */
        void onDate(DialogInterface pDialog, Date pBirthdate);

        /** The dialog was cancelled, by its button or the back key. */
        void onCancel(DialogInterface pDialog);

        /** The user chose to go on without the date. */
        void onSkip(DialogInterface pDialog);
    }

    private AlertDialogFactory() {
    }

    /**
     * Creates (without showing it) a dialog asking for the patient's birthdate.
     *
     * @param pActivity the activity showing the dialog
     * @param pCanSkip whether a button lets the user go on without the date
     * @param pListener the answers
     */
    public static AlertDialog createBirthdate(Activity pActivity, boolean pCanSkip, final OnBirthdateListener pListener) {
        final DateEditText input = new DateEditText(pActivity);
        FrameLayout container = new FrameLayout(pActivity);
        int padding = Math.round(20 * pActivity.getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input);

        AlertDialog.Builder builder = new AlertDialog.Builder(pActivity)
                .setTitle(R.string.patient_label_birthdate)
                .setView(container)
                .setPositiveButton(android.R.string.ok, (pDialog, pWhich) -> pListener.onDate(pDialog, input.getDate()))
                .setNegativeButton(android.R.string.cancel, (pDialog, pWhich) -> pListener.onCancel(pDialog))
                .setOnCancelListener(pListener::onCancel);
        if (pCanSkip) {
            builder.setNeutralButton(R.string.birthdate_dialog_skip, (pDialog, pWhich) -> pListener.onSkip(pDialog));
        }
        return builder.create();
    }
}
