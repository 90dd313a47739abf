/*
 * Shows the discounts linked to the current sampler's gateway record and gives menu access to the
 * account screen and the partner website. On each resume it reads the gateway record from local
 * SQL, then starts SamplerPasserelleTask to fetch the parameters and record over REST. On success
 * that task starts DiscountsTask, which fills the adapter and stops the swipe spinner. The
 * activity fields are shared state: the tasks write the fetched beans and flags into them, and the
 * menu handlers read them to choose between a wait dialog, the account screen, auto-login or a
 * direct browser launch.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.DiscountAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.DiscountBeans;
import fr.raldario.thuit_core.beans.PasserelleParamsBeans;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;
import fr.raldario.thuit_core.dao.rest.AutoLoginDaoImpl;
import fr.raldario.thuit_core.dao.rest.DiscountDaoImpl;
import fr.raldario.thuit_core.dao.sql.PasserelleParamsDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl;

import java.util.List;

import org.springframework.web.client.ResourceAccessException;

public class PrivateSalesActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeLayout;
    private DiscountAdapter mAdapter;
    private List<DiscountBeans> mDiscounts;
    private SamplerPasserelleBeans mSamplerPasserelle;
    private PasserelleParamsBeans mPasserelleParams;
    /**
     * Gates the account menu item; set false when no local gateway record exists and set back to
     * true by any successful remote lookup.
     */
    private Boolean accountEnable = true;
    /**
     * Chooses the website path: true asks the server for an auto-login URL, false opens the
     * parameter URL directly.
     */
    private Boolean samplerPasserelleExist = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_sales);
        try {
            // Reads the gateway parameters from local SQL; on DaoException the field stays null
            // and the website paths fall back to the built-in default URL.
            mPasserelleParams = new PasserelleParamsDaoImpl(this).find(mEnvironment);
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        mSwipeLayout = findViewById(R.id.discount_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // The spinner starts on and is turned off only by the task callbacks.
        mSwipeLayout.setRefreshing(true);


        RecyclerView recyclerView = findViewById(R.id.discount_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DiscountAdapter(this, mEnvironment);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Re-read on every resume so the flags reflect records written since the last visit.
            mSamplerPasserelle = new SamplerPasserelleDaoImpl(this).findByServerPK(mEnvironment, mEnvironment.getSampler().getServerPK());
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Without a local record, the account item shows the wait dialog and the website item
        // skips auto-login until the remote task says otherwise.
        if (mSamplerPasserelle == null) {
            accountEnable = false;
            samplerPasserelleExist = false;
        }

        // The remote lookup always runs. With a local record the discounts also load at once, and
        // a successful lookup starts another DiscountsTask, so two discount loads can be in
        // flight.
        new SamplerPasserelleTask(this, mEnvironment).execute();
        if (mSamplerPasserelle != null) {
            new DiscountsTask(this, mEnvironment).execute();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_private_sales, menu);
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

        if (id == R.id.action_account) {
            // accountEnable is false only between a resume with no local record and the remote
            // task's success.
            if (accountEnable) {
                Intent intent = AccountPrivateSalesActivity.newInstance(this);
                startActivity(intent);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.private_sales_wait_info_title)
                        .setMessage(R.string.private_sales_wait_info_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            }

            return true;
        }
        if (id == R.id.action_websit) {
            // The website item has no return of its own, so after launching it the call also
            // reaches the superclass handler below.
            if (samplerPasserelleExist) {
                new AutoLoginTask(this, mEnvironment).execute();
            } else {
                String url = "http://www.partner-sales.example";
                if (mPasserelleParams != null) {
                    url = mPasserelleParams.getVpWsUrl();
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh repeats the same sequence as onResume, minus the local SQL read.
        new SamplerPasserelleTask(this, mEnvironment).execute();
        if (mSamplerPasserelle != null) {
            new DiscountsTask(this, mEnvironment).execute();
        }
    }

    /**
     * Builds the launch intent; the bundle is empty, so the activity expects no extras.
     */
    public static Intent newInstance(Context pContext) {
        Intent intent = new Intent(pContext, PrivateSalesActivity.class);

        Bundle bundle = new Bundle();
        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Non-static so it can assign the activity's fields and show dialogs bound to
     * PrivateSalesActivity.this.
     */
    private class SamplerPasserelleTask extends PadAsyncTask<Void, String, Void> {

        SamplerPasserelleTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected Void doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException {
            try {
                // The REST DAOs are fully qualified because the SQL DAOs with the same simple
                // names are imported. If the second call throws, mSamplerPasserelle keeps its
                // earlier value, so a record found locally is still used.
                mPasserelleParams = new fr.raldario.thuit_core.dao.rest.PasserelleParamsDaoImpl(getContext()).find(getEnvironment());
                mSamplerPasserelle = new fr.raldario.thuit_core.dao.rest.SamplerPasserelleDaoImpl(getContext()).find(getEnvironment(), getEnvironment().getSampler().getServerPK());
            } catch (DaoException e) {
                // Swallowing DaoException makes the task report success, so onSuccessExecute
                // decides from whatever the fields now hold.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(Void aVoid) {
            // Any completed lookup enables the account item, even when no record was found, so the
            // user can create one.
            accountEnable = true;
            // DiscountsTask clears the spinner in this branch; the else branch must clear it
            // itself.
            if (mSamplerPasserelle != null) {
                samplerPasserelleExist = true;
                new DiscountsTask(getContext(), getEnvironment()).execute();
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.private_sales_no_account_title)
                        .setMessage(R.string.private_sales_no_account_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = AccountPrivateSalesActivity.newInstance(PrivateSalesActivity.this);
                                startActivity(intent);
                            }
                        })
                        .create().show();
                mSwipeLayout.setRefreshing(false);
            }

        }

        @Override
        protected void onFailExecute(Exception e) {
            super.onFailExecute(e);

            // ResourceAccessException is Spring's I/O failure on a REST call, so it gets the
            // connection-needed dialog. Other failures prompt for account creation only when no
            // record is known; otherwise they stay silent.
            if (e instanceof ResourceAccessException) {
                new AlertDialog.Builder(getContext())
                        .setTitle(PrivateSalesActivity.this.getString(R.string.account_private_sales_error_title))
                        .setMessage(PrivateSalesActivity.this.getString(R.string.account_private_sales_error_need_connection))
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            } else if (!samplerPasserelleExist) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.private_sales_no_account_title)
                        .setMessage(R.string.private_sales_no_account_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = AccountPrivateSalesActivity.newInstance(PrivateSalesActivity.this);
                                startActivity(intent);
                            }
                        })
                        .create().show();
            }
            // Cleared on every failure path so the spinner never stays on.
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Static, so it reaches the activity only by casting its context to PrivateSalesActivity.
     */
    private static class DiscountsTask extends PadAsyncTask<Void, Void, Void> {


        DiscountsTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected Void doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException {
            // The result goes into the activity field; on DaoException the previous list is kept
            // and success still runs.
            try {
                ((PrivateSalesActivity) getContext()).mDiscounts = new DiscountDaoImpl(getContext()).findByVpPk(getEnvironment(), ((PrivateSalesActivity) getContext()).mSamplerPasserelle.getVpPk());
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(Void aVoid) {
            ((PrivateSalesActivity) getContext()).mAdapter.setmDiscounts(((PrivateSalesActivity) getContext()).mDiscounts);
            ((PrivateSalesActivity) getContext()).mAdapter.notifyDataSetChanged();
            ((PrivateSalesActivity) getContext()).mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception e) {
            super.onFailExecute(e);
            // Guards the cast because the context may no longer be available when the failure is
            // delivered.
            if (getContext() != null) {
                ((PrivateSalesActivity) getContext()).mSwipeLayout.setRefreshing(false);

            }
        }
    }

    /**
     * Resolves the website URL on a background thread and always ends by opening a browser,
     * whether it succeeds or fails.
     */
    private static class AutoLoginTask extends PadAsyncTask<Void, String, String> {

        private ProgressDialog mProgressDialog;

        AutoLoginTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(getContext());
            // Not cancelable, so the user waits until a URL is resolved.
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
        protected String doIt(Void... voids) throws DaoException, LoginException, UpdateException, ResetException {
            try {
                publishProgress(getContext().getString(R.string.private_sales_auto_login));
                // Asks the server for an auto-login URL for this sampler; a DaoException is logged
                // and turns into a null URL rather than a failure.
                return new AutoLoginDaoImpl(getContext()).findBySamplerPk(getEnvironment(), getEnvironment().getSampler().getServerPK()).getUrl();
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(String url) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            // A null or empty URL falls back first to the gateway parameter URL, then to the
            // built-in default.
            if (url == null || url.length() == 0) {
                if (((PrivateSalesActivity) getContext()).mPasserelleParams != null) {
                    url = ((PrivateSalesActivity) getContext()).mPasserelleParams.getVpWsUrl();
                } else {
                    url = "http://www.partner-sales.example";
                }
            }
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        @Override
        protected void onFailExecute(Exception e) {
            super.onFailExecute(e);
            mProgressDialog.dismiss();
            mProgressDialog = null;
            // Failures use the same fallback chain, so the website item opens a page even when
            // auto-login cannot be reached.
            String url = "http://www.partner-sales.example";
            if (((PrivateSalesActivity) getContext()).mPasserelleParams != null) {
                url = ((PrivateSalesActivity) getContext()).mPasserelleParams.getVpWsUrl();
            }
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
