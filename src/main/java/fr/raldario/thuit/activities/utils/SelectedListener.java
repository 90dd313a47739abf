package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.view.View;

import fr.raldario.thuit.environment.Environment;

/**
 * Item callbacks that pass the Context and Environment along with the view and its adapter
 * position. onLongPressItem also returns a boolean.
 */
public interface SelectedListener {

        /**
         * Callback method to be invoked when an item has been selected.
         *
         * @param context  the context
         * @param environment  the environment
         * @param view  The view that was clicked.
         * @param position  The position of the view in the adapter.
         */
        void onSelectedItem(final Context context, final Environment environment,
                            final View view, int position);

        /**
         * Callback method to be invoked when an item in this view has been
         * click and held.
         *
         * @param context  the context
         * @param environment  the environment
         * @param view  The view that was clicked.
         * @param position  The position of the view in the adapter.
         */
        boolean onLongPressItem(final Context context, final Environment environment,
                                final View view, int position);
}
