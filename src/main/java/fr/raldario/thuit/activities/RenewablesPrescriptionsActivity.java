/*
 * Lists renewable prescriptions from local SQL under sticky section headers and lets the user view
 * an attached file full screen. The download button runs RenewablesFilesDownload, which refreshes
 * appointments and patient attachments over REST. For local entries that lack a file link it
 * downloads the file, then hands the fresh list to the adapter. fullScreen overlays a PDF or image
 * viewer on the root coordinator layout, and tapping the overlay removes it. The adapter calls
 * back into this activity through RenewablCallback.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ortiz.touchview.TouchImageView;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.RenewablesPrescriptionsAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.dao.rest.ThuitFactDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RenewablesPrescriptionsActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener, RenewablesPrescriptionsAdapter.RenewablCallback {

    private RenewablesPrescriptionsAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renewables_prescriptions);

        mSwipeLayout = findViewById(R.id.renewable_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // Pull-to-refresh fetches nothing here: onRefresh only clears the spinner, and new data
        // comes from the download button.
        mSwipeLayout.setRefreshing(false);

        RecyclerView recyclerView = findViewById(R.id.renewable_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created before the query, so a DaoException leaves the list with an empty
        // adapter.
        mAdapter = new RenewablesPrescriptionsAdapter(this, mEnvironment, this);
        // The sticky header decoration takes its header data from the same adapter that supplies
        // the rows.
        StickyRecyclerHeadersDecoration sticky = new StickyRecyclerHeadersDecoration(mAdapter);
        recyclerView.addItemDecoration(sticky);
        recyclerView.setAdapter(mAdapter);
        try {
            List<AppointmentBeans> appointments = new AppointmentDaoImpl(this).findRenewables(mEnvironment, mEnvironment.getSampler());

            mAdapter.setAppointments(appointments);

        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            mAdapter.setAppointments(new ArrayList<>());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_renewables_prescriptions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static Intent newInstance(Context pContext) {
        Intent intent = new Intent(pContext, RenewablesPrescriptionsActivity.class);

        return intent;
    }

    /**
     * Logs a SELECT_CONTENT analytics event tagged "download_renewable" before starting the
     * download task.
     */
    public void download(View view) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "download_renewable");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        new RenewablesFilesDownload(this, mEnvironment).execute();
    }

    @Override
    public void onRefresh() {
        // Stops the gesture spinner straight away, since no load runs on refresh.
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void fullScreen(PrescriptionBeans prescription) {
        // Without a downloaded file there is nothing to show, so the call does nothing.
        if (prescription.getLink() == null) {
            return;
        }
        // The link is a path relative to the app's internal files directory.
        File image = new File(getFilesDir(), prescription.getLink());

        CoordinatorLayout main = findViewById(R.id.renewable_main);
        String filename;
        // Prefers the original's file name when one is attached; the extension alone picks the
        // viewer.
        if (prescription.getOriginal() != null) {
            filename = prescription.getOriginal().getOriginalFileName();
        } else {
            filename = prescription.getOriginalFileName();
        }
        // Takes the text after the last dot, e.g. "scan.PDF" gives "PDF", which matches
        // case-insensitively; a name with no dot yields the whole name and goes to the image
        // viewer.
        String extension = filename.substring(filename.lastIndexOf('.') + 1);

        if (extension.equalsIgnoreCase("pdf")) {
            PDFView pdfView = new PDFView(this, null);
            pdfView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            main.addView(pdfView);
            pdfView.fromFile(image).load();

            // Tapping the overlay removes it from the layout, returning to the list.
            pdfView.setOnClickListener(pdfView1 -> main.removeView(pdfView1));
        } else {
            TouchImageView touchImageView = new TouchImageView(this);
            touchImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            main.addView(touchImageView);

            touchImageView.setBackgroundColor(Color.BLACK);
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.progress_horizontal_thuit);
            // Glide is skipped once the activity is destroyed; the application context keeps the
            // request off this activity's lifecycle.
            if (!isDestroyed()) {
                Glide.with(getApplicationContext())
                        .setDefaultRequestOptions(options)
                        .load(image)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(touchImageView);
            }

            touchImageView.setOnClickListener(imageView -> main.removeView(imageView));
        }
    }

    /**
     * Returns the refreshed local appointments so that onSuccessExecute can rebind the adapter.
     */
    private static class RenewablesFilesDownload extends PadAsyncTask<Void, String, List<AppointmentBeans>> {

        private ProgressDialog mProgressDialog;

        RenewablesFilesDownload(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            mProgressDialog.setMessage(values[0]);
        }

        @Override
        protected List<AppointmentBeans> doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException {
            try {
                publishProgress(getContext().getString(R.string.renewables_prescriptions_label_download_record));
                // The REST call's return value is unused; the list that is shown comes from the
                // local query that follows.
                new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(getContext()).findBySampler(getEnvironment(), getEnvironment().getSampler().getServerPK());
                publishProgress(getContext().getString(R.string.renewables_prescriptions_label_download_renewable));
                List<AppointmentBeans> appointments = new AppointmentDaoImpl(getContext()).findRenewables(getEnvironment(), getEnvironment().getSampler());

                // Same pattern for attachments: the REST call's return value is unused, and the
                // local query supplies the facts to iterate.
                new ThuitFactDaoImpl(getContext()).findPatientsAttachments(getEnvironment(), Long.valueOf(getEnvironment().getSampler().getServerPK()));
                List<FactBeans> facts = new FactDaoImpl(getContext()).findAttachments(getEnvironment());

                // The progress total counts every item, including ones skipped because they
                // already have a link. With 3 appointments and 2 facts the message goes from 1/5
                // to 5/5.
                int size = appointments.size() + facts.size();
                int count = 0;
                for (AppointmentBeans app : appointments) {
                    // Only entries without a local link are downloaded, so repeated runs fetch
                    // just the missing files.
                    if (app.getPrescription().getLink() == null) {
                        new EnclosureDaoImpl(getContext()).download(getEnvironment(), app);
                    }
                    count++;
                    publishProgress(getContext().getString(R.string.renewables_prescriptions_label_download_renewable_count, count, size));
                }
                for (FactBeans fact : facts) {
                    if (fact.getEnclosure().getLink() == null) {
                        new EnclosureDaoImpl(getContext()).download(getEnvironment(), fact);
                    }
                    count++;
                    publishProgress(getContext().getString(R.string.renewables_prescriptions_label_download_renewable_count, count, size));
                }
                return appointments;
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // Rethrown after logging so the task reports failure and onFailExecute dismisses
                // the dialog.
                throw e;
            }
        }

        @Override
        protected void onSuccessExecute(List<AppointmentBeans> pAppoitments) {
            // The adapter is updated only for a non-null list; the dialog is dismissed either way.
            if (pAppoitments != null) {
                ((RenewablesPrescriptionsActivity) getContext()).mAdapter.setAppointments(pAppoitments);
            }
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        @Override
        protected void onFailExecute(Exception e) {
            super.onFailExecute(e);
            // Dismisses the spinner on failure too; the list stays as it was before the download.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
