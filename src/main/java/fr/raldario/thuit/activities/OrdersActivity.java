/*
 * Shows the orders of the environment's sampler in a swipe-to-refresh list, reading them from the
 * local database and then refreshing them from the server in a background task. Local reads happen
 * on create, on every resume and whenever a "SYNC_ORDER" broadcast with extras arrives. The
 * background task runs on create and on each swipe, and each of its outcomes stops the refresh
 * spinner that onCreate turned on. Tapping an order opens it in OrderActivity, the add button
 * opens ArticlesActivity, and the menu can place an emergency call.
 */
package fr.raldario.thuit.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.OrdersAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.dao.rest.ArticleDaoImpl;
import fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl;

import java.util.ArrayList;
import java.util.List;

import pl.tajchert.nammu.PermissionCallback;

public class OrdersActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "fr.raldario";

    private OrdersAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Looks the order up by position in the adapter's current list, so positions must match the
     * list last passed to setOrders. Long press returns false, so the event is not consumed.
     */
    private SelectedListener mSelectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pV, int position) {
            OrderHeaderBeans order = mAdapter.getOrders().get(position);
            Intent intent = OrderActivity.newInstance(OrdersActivity.this, order);
            startActivity(intent);
        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int position) {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_orders);

        mSwipeLayout = findViewById(R.id.orders_refresh);
        mSwipeLayout.setOnRefreshListener(this);
        // The spinner is shown at once because OrdersTask starts at the end of onCreate. Only the
        // task's callbacks turn it off.
        mSwipeLayout.setRefreshing(true);

        RecyclerView list = findViewById(R.id.orders_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(mLayoutManager);

        // Starts as an empty list so the adapter never gets null when the local read throws. The
        // DaoException is only recorded to Crashlytics.
        List<OrderHeaderBeans> orders = new ArrayList<>();
        try {
            orders = new OrderHeaderDaoImpl(this).findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK());
        } catch (DaoException pE) {
            FirebaseCrashlytics.getInstance().recordException(pE);
        }
        mAdapter= new OrdersAdapter(this, mEnvironment);
        mAdapter.setOrders(orders);
        mAdapter.setSelectedListener(mSelectedListener);
        list.setAdapter(mAdapter);


        findViewById(R.id.orders_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                Intent intent = ArticlesActivity.newInstance(OrdersActivity.this);
                startActivity(intent);
            }
        });

        OrdersTask task = new OrdersTask(this, mEnvironment);
        task.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the two calls paired, because
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered.
        // Broadcasts therefore update the list only while the screen is in the foreground.
        registerReceiver(receiver, new IntentFilter("SYNC_ORDER"));
        try {
            // Re-reads the local database on every resume, so orders saved on other screens show
            // up on return. On first launch this repeats the read onCreate just made.
            List<OrderHeaderBeans> orders = new OrderHeaderDaoImpl(this).findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK());
            mAdapter.setOrders(orders);
            mAdapter.notifyDataSetChanged();
        } catch (DaoException pE) {
            FirebaseCrashlytics.getInstance().recordException(pE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onRefresh() {
        // Each swipe starts a new, independent task.
        OrdersTask task = new OrdersTask(this, mEnvironment);
        task.execute();
    }


    /**
     * Being a static nested class, the task holds no implicit reference to the activity. It
     * reaches the activity by casting getContext(), so it must be built with an OrdersActivity
     * context.
     */
    private static class OrdersTask  extends PadAsyncTask<Void, List<OrderHeaderBeans>, List<OrderHeaderBeans>> {

        OrdersTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected List<OrderHeaderBeans> doIt(Void... params) throws DaoException, LoginException {
            // Refresh articles and orders from the server, then read the orders from the local database
            try {
                ArticleDaoImpl artDao = new ArticleDaoImpl(getContext());
                // The return values of both REST calls are ignored. Only the local read on the
                // last line of the try block supplies the result.
                artDao.find(getEnvironment());

                fr.raldario.thuit_core.dao.rest.OrderHeaderDaoImpl headerDao = new fr.raldario.thuit_core.dao.rest.OrderHeaderDaoImpl(getContext());
                headerDao.findBySampler(getEnvironment(), getEnvironment().getSampler().getServerPK());

                return new OrderHeaderDaoImpl(getContext()).findBySampler(getEnvironment(), getEnvironment().getSampler().getServerPK());

            } catch (DaoException pE) {
                // A DaoException becomes a null result, which onSuccessExecute treats like an
                // empty list. LoginException is not caught here and leaves doIt.
                Log.w(TAG, "warning", pE);
                return null;
            }
        }

        @Override
        protected void onSuccessExecute(List<OrderHeaderBeans> pList) {
            // A null or empty result leaves the displayed orders untouched, so a failed server
            // fetch keeps the list loaded in onCreate. The spinner is stopped either way.
            if (pList != null && !pList.isEmpty()) {
                ((OrdersActivity)getContext()).mAdapter.setOrders(pList);
                ((OrdersActivity)getContext()).mAdapter.notifyDataSetChanged();
            }
            ((OrdersActivity)getContext()).mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception pException)  {
            // Checks for a null context before stopping the spinner, then logs the exception in
            // every case.
            if (getContext() != null) {
                ((OrdersActivity) getContext()).mSwipeLayout.setRefreshing(false);
            }
            Log.e(TAG, "erreur: ", pException);
        }

        @Override
        protected void onLoginFailExecute(LoginException pException) {
            ((OrdersActivity)getContext()).mSwipeLayout.setRefreshing(false);
            // Stops the spinner before handing the login failure to the base class.
            super.onLoginFailExecute(pException);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_orders, menu);
        // Hiding the call item when no emergency phone is set means the call branch in
        // onOptionsItemSelected is only reached with a number available.
        if (mEnvironment.getEmergencyPhone() == null) {
            menu.findItem(R.id.action_apps_call).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home (up) button simply closes this screen.
            finish();
            return true;
        } else if (id == R.id.action_apps_call) {
            Bundle b = new Bundle();
            // The analytics event is logged before the permission check, so it is recorded even
            // when permission is refused.
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, "emergency phone call");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    // ACTION_CALL places the call directly instead of opening the dialer, which is
                    // why it sits behind the call permission check. A number such as 112 becomes
                    // the URI tel:112.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(intent);
                }

                @Override
                public void permissionRefused() {
                    // The dialog's OK button has no listener and only dismisses it.
                    new AlertDialog.Builder(OrdersActivity.this)
                            .setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            });

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts carrying extras trigger a reload. The extras themselves are never
            // read, and any of them causes a full reload of the local orders.
            if(intent.getExtras()!=null)
            {
                try {
                    List<OrderHeaderBeans> orders = new OrderHeaderDaoImpl(OrdersActivity.this).findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK());
                    mAdapter.setOrders(orders);
                    mAdapter.notifyDataSetChanged();
                } catch (DaoException pE) {
                    FirebaseCrashlytics.getInstance().recordException(pE);
                }
            }
        }
    };

    /**
     * Builds an explicit intent for this screen with an empty extras bundle, so no arguments are
     * passed.
     */
    public static Intent newInstance(Context context) {
        Intent i = new Intent(context, OrdersActivity.class);

        Bundle b = new Bundle();
        i.putExtras(b);

        return i;
    }
}
