/*
 * Shows the app's version, build code and a description built from the app name. It also holds the
 * service URL in a field that the layout presumably keeps hidden, until a long press on the logo
 * makes it visible.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;

public class AboutActivity extends AppCompatActivity {
    protected static final String TAG = "fr.raldario";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        final TextView version = (TextView) this.findViewById(R.id.about_version);
        // VERSION_CODE is an int, so it is turned into a string before it fills the second format
        // argument.
        version.setText(getString(R.string.about_label_version, Environment.VERSION_DISPLAY, Integer.toString(Environment.VERSION_CODE)));

        final EditText url = (EditText) this.findViewById(R.id.about_url);
        url.setText(Environment.URL);

        final ImageView logo = (ImageView) this.findViewById(R.id.about_logo);
        // Returning false leaves the long click unconsumed, so other long-click handling still
        // runs after the URL is revealed.
        logo.setOnLongClickListener(v -> {
            url.setVisibility(View.VISIBLE);
            return false;
        });

        final TextView spitch = (TextView) this.findViewById(R.id.about_speech);
        spitch.setText(getString(R.string.about_label_spitch, getString(R.string.app_name)));
    }

    /**
     * Builds an explicit intent with no extras for starting this screen.
     */
    public static Intent newInstance(final Context pContext) {
        return new Intent(pContext, AboutActivity.class);
    }
}
