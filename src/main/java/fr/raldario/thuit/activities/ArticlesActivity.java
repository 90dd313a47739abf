/*
 * Lets the user build an order by setting quantities on a list of articles, then hands the order
 * to OrderActivity for saving. On creation it takes the order from saved state or the launch
 * intent, or builds a new one from the environment's sampler and user keys. It then fills the list
 * from the local article store at once and starts ArticlesTask, which calls the remote article DAO
 * and re-reads the local store with the current search text. Quantity changes reported by the
 * adapter add, update or remove lines on the shared mOrderHeader. That header is saved across
 * recreation and replaced by the result coming back from OrderActivity.
 */
package fr.raldario.thuit.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.ArticlesAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.ArticleBeans;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.beans.OrderLineBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.sql.ArticleDaoImpl;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ArticlesActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "fr.raldario";

    /**
     * Key under which the order header is stored both in the launch intent extras and in the
     * saved-instance bundle, so onCreate reads either source the same way.
     */
    public static final String EXTRA_ORDER = "fr.raldario.thuit.activities.ArticlesActivity.order";

    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Order being built; its line list is changed in place by mSelectedListener, and the same
     * object is serialized on save and sent to OrderActivity.
     */
    private OrderHeaderBeans mOrderHeader;

    private ArticlesAdapter mAdapter;

    /**
     * Search text, null until the search view reports a change; used both by the adapter filter
     * and by every local article query.
     */
    private String mSearchString;

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.activity_articles);

        // A saved bundle wins over the intent extras, so after recreation the edited order comes
        // back rather than the one passed at launch. newInstance(Context) stores null under
        // EXTRA_ORDER, which leads to initOrder.
        Bundle savedInstanceState = pSavedInstanceState != null ? pSavedInstanceState : getIntent().getExtras();
        mOrderHeader = (OrderHeaderBeans) savedInstanceState.getSerializable(EXTRA_ORDER);
        if (mOrderHeader == null) {
            initOrder();
        }

        mSwipeLayout = findViewById(R.id.articles_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        // Set the adapter
        RecyclerView listView = findViewById(R.id.articles_list);
        listView.setLayoutManager(new LinearLayoutManager(this));

        // Starts empty so the list is still set up, with no rows, if the local query fails; the
        // failure is only reported to Crashlytics.
        List<ArticleBeans> articles = new LinkedList<>();
        try {
            articles = new ArticleDaoImpl(this).findBySearch(mEnvironment, mSearchString);
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        mAdapter = new ArticlesAdapter(this, mEnvironment);
        // The adapter gets the very header instance whose line list the listener below edits.
        mAdapter.setOrderHeader(mOrderHeader);
        mAdapter.setArticles(articles);
        mAdapter.setSelectedListener(mSelectedListener);

        listView.setAdapter(mAdapter);
        StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(mAdapter);
        listView.addItemDecoration(headersDecoration);

        // A refresh starts right after the local data is shown, so every creation, including after
        // rotation, also goes through the remote DAO.
        new ArticlesTask(this, this.mEnvironment).execute();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Builds a fresh unsynced order dated now, using the sampler and the default care
     * establishment; how the sample establishment is found depends on the sampler's function id.
     */
    private void initOrder() {
        mOrderHeader = new OrderHeaderBeans();
        mOrderHeader.setOrderDate(new Date());
        mOrderHeader.setSamplerPK(mEnvironment.getSampler().getServerPK());
        mOrderHeader.setLaboratoryCarePK(mEnvironment.getEstablishmentCareDefault().getServerPK());

        // in replacement mode, the sample establishment is taken from the user's keys
        if (mEnvironment.getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)) {
            UserKeyBeans sampler = null;
            // Iterates over a copy of the key list. The loop does not stop at a match, so when
            // several keys carry that form field id the last one wins; when none does, the sample
            // establishment PK stays unset.
            for (UserKeyBeans key : new LinkedList<>(mEnvironment.getUser().getKeys())) {
                if (key.getFormFieldId().equals(UserKeyBeans.REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE)) {
                    sampler = key;
                }
            }
            if (sampler != null) {
                mOrderHeader.setEstablishmentSamplePK(String.valueOf(sampler.getDataId()));
            }
        } else {
            mOrderHeader.setEstablishmentSamplePK(mEnvironment.getSampler().getEstablishmentSamplerPK());
        }
        mOrderHeader.setSync(false);
    }

    @Override
    public void onRefresh() {
        new ArticlesTask(this, mEnvironment).execute();
    }

    /**
     * Static nested task that reaches the screen only by casting getContext(), so it must be
     * constructed with an ArticlesActivity as context.
     */
    static class ArticlesTask extends PadAsyncTask<Void, List<ArticleBeans>, List<ArticleBeans>> {

        ArticlesTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ((ArticlesActivity) getContext()).mSwipeLayout.setRefreshing(true);
        }

        @Override
        protected List<ArticleBeans> doIt(Void... pVoids) throws DaoException, LoginException {
            try {
                // The return value of the remote find is discarded; the rows shown come only from
                // the local query that follows, which reads the search text as it is when the task
                // runs.
                new fr.raldario.thuit_core.dao.rest.ArticleDaoImpl(getContext()).find(getEnvironment());

                return new ArticleDaoImpl(getContext()).findBySearch(getEnvironment(), ((ArticlesActivity) getContext()).mSearchString);
            } catch (DaoException pE) {
                FirebaseCrashlytics.getInstance().recordException(pE);
                return null;
            }
        }

        @Override
        protected void onSuccessExecute(List<ArticleBeans> pArticles) {
            // Null means the DAO step failed; the adapter is left untouched.
            if (pArticles == null) {
                ((ArticlesActivity) getContext()).mSwipeLayout.setRefreshing(false);
                return;
            }
            ((ArticlesActivity) getContext()).mAdapter.setArticles(pArticles);
            ((ArticlesActivity) getContext()).mAdapter.notifyDataSetChanged();
            ((ArticlesActivity) getContext()).mSwipeLayout.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception pE) {
            // This is the only handler that checks the context for null before casting it.
            if (getContext() != null) {
                ((ArticlesActivity) getContext()).mSwipeLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onLoginFailExecute(LoginException pE) {
            ((ArticlesActivity) getContext()).mSwipeLayout.setRefreshing(false);

            // The spinner is stopped first, then the base class handles the login failure.
            super.onLoginFailExecute(pE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_articles, pMenu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) pMenu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String pQuery) {
                // Submitting does nothing more, since filtering already happens on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String pS) {
                // Each change updates the stored text, so the next refresh queries with it, and
                // filters the adapter's current rows without touching storage.
                ArticlesActivity.this.mSearchString = pS;
                ArticlesActivity.this.mAdapter.getFilter().filter(ArticlesActivity.this.mSearchString);
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        int id = pItem.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_save) {
            // An order with no lines is not passed on; a dialog explains why and the item is
            // reported as not handled.
            if (mOrderHeader.getOrderLineList().isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.articles_error_empty)
                        .setPositiveButton(android.R.string.yes, null);
                builder.create().show();
                return false;
            }
            // Request code 14 is the value onActivityResult checks for.
            startActivityForResult(OrderActivity.newInstance(this, mOrderHeader), 14);
            return true;
        }
        return super.onOptionsItemSelected(pItem);
    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);
        if (pRequestCode == 14) {
            if (pResultCode == Activity.RESULT_OK) {
                // The returned copy replaces the local header. A non-null status PK closes this
                // screen; otherwise the user stays here with the returned order.
                mOrderHeader = (OrderHeaderBeans) pData.getSerializableExtra("fr.raldario.thuit.activities.OrderActivity.order");

                if (mOrderHeader.getStatusPK() != null) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without a prompt, so lines not yet passed to OrderActivity are
        // dropped.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);

        pOutState.putSerializable(EXTRA_ORDER, mOrderHeader);
    }

    public static Intent newInstance(Context pContext) {
        return newInstance(pContext, null);
    }

    public static Intent newInstance(Context pContext, OrderHeaderBeans pOrderHeader) {
        Intent intent = new Intent(pContext, ArticlesActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_ORDER, pOrderHeader);
        intent.putExtras(extras);
        return intent;
    }

    private ArticlesAdapter.ArticlesSelectedListener mSelectedListener = new ArticlesAdapter.ArticlesSelectedListener() {
        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            return false;
        }

        @Override
        public void onQuantityChanged(Context pContext, Environment pEnvironment, ArticlesAdapter.ArticlesViewHolder pHolder, int pPosition, ArticleBeans pArticle, int pOldQuantity, int pNewQuantity) {
            // The change is chosen from the old and new quantities: 0 to 3 adds a line with
            // quantity 3, 3 to 0 removes the line, and 3 to 5 sets the existing line to 5.
            if (pOldQuantity == 0) {
                createOrderLine(pArticle, pNewQuantity);
            } else if (pNewQuantity == 0) {
                deleteOrderLine(pArticle);
            } else {
                updateOrderLine(pArticle, pNewQuantity);
            }
        }

        private void createOrderLine(ArticleBeans pArticle, int pNewQuantity) {
            OrderLineBeans orderLine = new OrderLineBeans();
            orderLine.setOrderHeader(mOrderHeader);
            orderLine.setArticlePK(pArticle.getServerPK());
            orderLine.setQuantity(pNewQuantity);

            mOrderHeader.getOrderLineList().add(orderLine);
        }

        // Removes only the first line whose article PK equals the article's server PK; the break
        // ends iteration right after the iterator removal.
        private void deleteOrderLine(ArticleBeans pArticle) {
            Iterator<OrderLineBeans> iterator = mOrderHeader.getOrderLineList().iterator();
            while (iterator.hasNext()) {
                OrderLineBeans next = iterator.next();
                if (next.getArticlePK().equals(pArticle.getServerPK())) {
                    iterator.remove();
                    break;
                }
            }
        }

        // When no line exists for the article, the quantity change is ignored.
        private void updateOrderLine(ArticleBeans pArticle, int pNewQuantity) {
            OrderLineBeans orderLine = getOrderLine(pArticle);
            if (orderLine != null) {
                orderLine.setQuantity(pNewQuantity);
            }
        }

        // Matches lines by the article's server PK and returns null when the header is null or no
        // line matches.
        private OrderLineBeans getOrderLine(ArticleBeans pArticle) {
            if (mOrderHeader != null) {
                for (OrderLineBeans orderLine : mOrderHeader.getOrderLineList()) {
                    if (pArticle.getServerPK().equals(orderLine.getArticlePK())) {
                        return orderLine;
                    }
                }
            }

            return null;
        }
    };
}
