/*
 * Displays one order. While it has no status it can be edited and saved; once it has a status it
 * can be duplicated. onCreate reads the order from saved state or the intent, shows its date and
 * status label, fills the laboratory and deposit spinners from local DAOs and lists its lines.
 * When a status is set, those spinners and the comment field are locked. Spinner choices write
 * server keys straight into mOrder. Saving sets a status, stores the order locally and then sends
 * it to the server in a background task. Back and save both return the current order to the caller
 * as RESULT_OK.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.FloatLabelSpinner;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.ArticleAdapter;
import fr.raldario.thuit.activities.adapter.CollectorAdapter;
import fr.raldario.thuit.activities.adapter.LaboratoryCareAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitEnterpriseDaoImpl;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class OrderActivity extends ThuitActivity {

    private static final String TAG = "fr.raldario";
    /**
     * One key serves the launch intent, the saved state and the result intent.
     */
    public static final String EXTRA_ORDER = "fr.raldario.thuit.activities.OrderActivity.order";

    private OrderHeaderBeans mOrder;
    private CollectorAdapter mCollectorAdapter;
    private LaboratoryCareAdapter mLaboratoryCareAdapter;
    private EditText mComment;

    @Override
    protected void onCreate(Bundle pSavedInstance) {

        super.onCreate(pSavedInstance);
        setContentView(R.layout.activity_order);

        // Saved state is preferred so that spinner choices survive recreation; first launch reads
        // the extras that newInstance put in the intent.
        Bundle bundleToRead = pSavedInstance != null ? pSavedInstance : getIntent().getExtras();

        mOrder = (OrderHeaderBeans) bundleToRead.getSerializable(EXTRA_ORDER);

        TextView tv = findViewById(R.id.order_date);
        // Date and time in the device locale's short style.
        DateFormat formatDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        tv.setText(formatDate.format(mOrder.getOrderDate()));

        tv = findViewById(R.id.order_status);

        // A null status is the state this screen treats as unsaved: the status row is hidden and
        // the fields further down stay editable.
        if (mOrder.getStatusPK() == null) {
            tv.setVisibility(View.GONE);
        }
        else {
            try {

                CatalogDaoImpl catalogDao = new CatalogDaoImpl(this);
                // The status key is resolved to a catalog label. If none is found, the view keeps
                // its layout text. A DAO error is only reported.
                CatalogBeans status = catalogDao.findByServerPK(mEnvironment, mOrder.getStatusPK());
                if (status != null) {
                    tv.setText(status.getLabel());
                }
            }
            catch(DaoException pEx){
                FirebaseCrashlytics.getInstance().recordException(pEx);
            }
        }

        loadLaboratoryCareAdapter();

        FloatLabelSpinner spinner = findViewById(R.id.order_laboratory_care);
        spinner.getSpinner().setAdapter(mLaboratoryCareAdapter);
        // The spinner is disabled when the loaded laboratory list is empty.
        spinner.setEnabled(!mLaboratoryCareAdapter.getLaboratories().isEmpty());
        spinner.setSelection(mLaboratoryCareAdapter.getPosition(mOrder.getLaboratoryCarePK()));
        spinner.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView,
                                     int position, long id) {

                EnterpriseBeans enterprise = (EnterpriseBeans) mLaboratoryCareAdapter.getItem(position);
                // The choice goes straight into mOrder, so it is returned by backAction even if
                // the order is never saved.
                mOrder.setLaboratoryCarePK(enterprise.getServerPK());
            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
            }
        });

        loadCollectors();

        spinner = findViewById(R.id.order_deposit);
        spinner.getSpinner().setAdapter(mCollectorAdapter);
        spinner.setEnabled(!mCollectorAdapter.getCollectors().isEmpty());
        spinner.setSelection(mCollectorAdapter.getPosition(mOrder.getCollectorPK()));
        spinner.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView,
                                     int position, long id) {
                // Position 0 means no collector and clears the key; any other position stores that
                // enterprise's server key.
                if (position == 0) {
                    mOrder.setCollectorPK(null);
                }
                else {
                    EnterpriseBeans enterprise = (EnterpriseBeans) mCollectorAdapter.getItem(position);
                    mOrder.setCollectorPK(enterprise.getServerPK());
                }
            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
            }
        });

        RecyclerView recyclerView = findViewById(R.id.order_articles);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ArticleAdapter adapter = new ArticleAdapter(this, mEnvironment);
        recyclerView.setAdapter(adapter);
        adapter.setOrderLines(mOrder.getOrderLineList());

        mComment = findViewById(R.id.order_comment);
        mComment.setText(mOrder.getComment());

        // An order with a status is read-only here: both spinners and the comment are disabled,
        // and the spinner backgrounds are removed so they look like plain text.
        if (mOrder.getStatusPK() != null) {

            spinner = findViewById(R.id.order_laboratory_care);
            spinner.getSpinner().setEnabled(false);
            spinner.getSpinner().setBackground(null);

            spinner = findViewById(R.id.order_deposit);
            spinner.getSpinner().setEnabled(false);
            spinner.getSpinner().setBackground(null);

            mComment.setEnabled(false);
        }

        // Keeps the keyboard hidden on entry even though the comment field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Fills the laboratory spinner with the laboratories linked to the current sampler, sorted by
     * name ignoring case. The environment's default care establishment is added when it is not
     * among them. The TreeSet deduplicates through its comparator, so names that differ only in
     * case collapse into one entry. For example, linked "Lab B" and "lab a" plus a default
     * "Centre" give Centre, lab a, Lab B. On a DAO error the adapter gets no laboratories and the
     * error is only reported.
     */
    private void loadLaboratoryCareAdapter() {
        mLaboratoryCareAdapter = new LaboratoryCareAdapter(this, mEnvironment);
        mLaboratoryCareAdapter.setCenterText(true);

        try {
            ThuitEnterpriseDaoImpl enterpriseDao = new ThuitEnterpriseDaoImpl(this);

            List<EnterpriseBeans> linkedLaboratories = enterpriseDao.findByEntityType(
                    mEnvironment,
                    -112L,
                    mEnvironment.getSampler().getServerPK(),
                    UserKeyBeans.SAMPLER_KEY_LABORATORYCARE);

            TreeSet<EnterpriseBeans> ar = new TreeSet(new Comparator<EnterpriseBeans>() {
                @Override
                public int compare(EnterpriseBeans pEnt1, EnterpriseBeans pEnt2) {
                    return pEnt1.getName().compareToIgnoreCase(pEnt2.getName());
                }
            });
            boolean isDefault = false;

            // Presence of the default is checked by server key, while the set itself compares by
            // name.
            for (EnterpriseBeans laboratory : linkedLaboratories) {

                if (mEnvironment.getEstablishmentCareDefault().getServerPK().equals(laboratory.getServerPK())) {
                    isDefault = true;
                }
            }
            ar.addAll(linkedLaboratories);

            if (! isDefault) {
                ar.add(mEnvironment.getEstablishmentCareDefault());
            }

            mLaboratoryCareAdapter.setLaboratories(ar);
            mLaboratoryCareAdapter.notifyDataSetChanged();
        }
        catch(DaoException pEx){
            FirebaseCrashlytics.getInstance().recordException(pEx);
        }
    }

    /**
     * Merges the user's collectors and the sampler's deposit enterprises into one set sorted by
     * name, ignoring case. Collectors are added first, so when a deposit has the same name
     * ignoring case as a collector, the collector entry is kept. On a DAO error the adapter gets
     * no collectors and the error is only reported.
     */
    private void loadCollectors() {
        mCollectorAdapter = new CollectorAdapter(this, mEnvironment);
        mCollectorAdapter.setCenterText(true);

        try {

            EstablishmentSampleDaoImpl estSamDao = new EstablishmentSampleDaoImpl(this);
            List<EstablishmentSampleBeans> listEsa = estSamDao.findCollector(mEnvironment, mEnvironment.getUser().getServerPK());
            ThuitEnterpriseDaoImpl enterpriseDao = new ThuitEnterpriseDaoImpl(this);
            List<EnterpriseBeans> listDeposit = enterpriseDao.findByEntityType(
                    mEnvironment,
                    -321L,
                    mEnvironment.getSampler().getServerPK(),
                    UserKeyBeans.SAMPLER_KEY_DEPOSIT);

            TreeSet<EnterpriseBeans> ar = new TreeSet(new Comparator<EnterpriseBeans>() {
                @Override
                public int compare(EnterpriseBeans pEnt1, EnterpriseBeans pEnt2) {
                    return pEnt1.getName().compareToIgnoreCase(pEnt2.getName());
                }
            });

            ar.addAll(listEsa);
            ar.addAll(listDeposit);

            mCollectorAdapter.setCollectors(ar);
            mCollectorAdapter.notifyDataSetChanged();
        }
        catch(DaoException pEx){
            FirebaseCrashlytics.getInstance().recordException(pEx);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_order, menu);

        // Unsaved orders offer save only; orders with a status offer duplicate only.
        if (mOrder.getStatusPK() == null) {
            menu.findItem(R.id.action_duplicate).setVisible(false);
        }
        else {
            menu.findItem(R.id.action_save).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pMenuItem) {

        switch (pMenuItem.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_save:
                save();
                // backAction runs right after save has queued the upload, so the caller receives
                // the order with its new status and comment.
                backAction();
                return true;

            case R.id.action_duplicate:
                finish();
                // The copy gets the current time as its date and a null status, the state this
                // screen treats as unsaved. This activity finishes without setting a result.
                OrderHeaderBeans orderDup = new OrderHeaderBeans(mOrder);
                orderDup.setOrderDate(new Date());
                orderDup.setStatusPK(null);
                startActivity(ArticlesActivity.newInstance(this, orderDup));
                break;
        }

        return super.onOptionsItemSelected(pMenuItem);
    }

    @Override
    public void onBackPressed() {
        // Back is redirected so that leaving returns the order as RESULT_OK instead of cancelling.
        backAction();
    }

    private void backAction() {

        // Returns mOrder as it is in memory, including unsaved spinner choices; the comment text
        // is copied into it only by save.
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_ORDER, mOrder);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sets a fixed status key, copies the comment, stores the order locally and starts the upload
     * task. A local save failure is only reported, and the upload still starts.
     */
    private void save() {

        mOrder.setStatusPK("-70094");
        mOrder.setComment(mComment.getText().toString());
        // A duplicate starts marked synchronised (the beans' default), which the REST DAO would not send.
        mOrder.setSync(false);

        OrderHeaderDaoImpl orderDao = new OrderHeaderDaoImpl(this);
        try {
            orderDao.save(mEnvironment, mOrder);
        }
        catch (DaoException pEx){
            FirebaseCrashlytics.getInstance().recordException(pEx);
        }

        // The task skips orders that already have a server key.
        new ArticlesTask(this, mEnvironment).execute(mOrder);
    }

    @Override
    protected void onSaveInstanceState (Bundle pBundle) {
        super.onSaveInstanceState(pBundle);
        // The comment text is not copied here; it is only written into mOrder by save.
        pBundle.putSerializable(EXTRA_ORDER, mOrder);
    }

    // intents
    public static Intent newInstance(Context pContext, OrderHeaderBeans pOrder) {
        Intent intent = new Intent(pContext, OrderActivity.class) ;
        Bundle bundle = new Bundle();
        // Put in the extras under EXTRA_ORDER, where onCreate reads it on first launch.
        bundle.putSerializable(EXTRA_ORDER, pOrder);
        intent.putExtras(bundle);

        return intent;
    }

    // static classes
    private static class ArticlesTask extends PadAsyncTask<OrderHeaderBeans, Void, Void> {

        ArticlesTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        /**
         * Uses only the first argument. An order that already has a server key is treated as
         * already sent and skipped; otherwise it is posted through the REST order DAO. A REST
         * DaoException is reported and swallowed, so doIt returns normally; other declared
         * exceptions propagate to its caller.
         */
        @Override
        protected Void doIt(OrderHeaderBeans... pOptions) throws DaoException, LoginException {

            OrderHeaderBeans orderHeaderBeans = pOptions[0];

            if (orderHeaderBeans.getServerPK() != null) {
                return null;
            }

            // sends the order to the server
            fr.raldario.thuit_core.dao.rest.OrderHeaderDaoImpl orderDao =
                    new fr.raldario.thuit_core.dao.rest.OrderHeaderDaoImpl(getContext());
            try {
                orderDao.create(getEnvironment(), orderHeaderBeans);
            }
            catch (DaoException pEx){
                FirebaseCrashlytics.getInstance().recordException(pEx);
            }
            return null;
        }
    }
}
