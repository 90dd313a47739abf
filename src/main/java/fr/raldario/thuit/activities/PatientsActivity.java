/*
 * Shows the sampler's patient list, read from the local patient store through one shared
 * ThuitPatientDaoImpl.ThuitPatientFilter and paged 200 rows at a time. On start, and on each swipe
 * refresh, PatientTask first calls the REST sampler lookup and then reloads the first page;
 * onResume reloads it at once from the local store, and scrolling appends later pages. The search
 * box, the sex and death toggles, the mandatory birthdate dialog and the context-menu callback all
 * change mFilter or react to it, then call performFilter. A tap opens the appointment screen for
 * that patient, and a long press opens the patient context menu.
 */
package fr.raldario.thuit.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.Asynchronous;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.PatientAdapter;
import fr.raldario.thuit.activities.menu.PatientMenu;
import fr.raldario.thuit.activities.utils.AlertDialogFactory;
import fr.raldario.thuit.activities.utils.ContextMenuRecyclerView;
import fr.raldario.thuit.activities.utils.EndlessRecyclerOnScrollListener;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.rest.PatientSamplerDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitPatientDaoImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PatientsActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "fr.raldario";

    /**
     * Page size for every patient query, used both as the limit and as the offset step, so page 3
     * starts at row 400.
     */
    private static final long LIMIT_SQL = 200;
    private PatientAdapter mAdapter;

    private ContextMenuRecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeLayout;

    private PatientMenu mContextMenu;

    /**
     * The one filter object handed to the adapter and to every DAO query; search, the sex and
     * death toggles and the birthdate dialog all change its fields in place rather than replacing
     * it.
     */
    private final ThuitPatientDaoImpl.ThuitPatientFilter mFilter = new ThuitPatientDaoImpl.ThuitPatientFilter();
    /**
     * When false, onCreateOptionsMenu hides both the search field and the filter action; it
     * becomes false once the mandatory birthdate dialog returns a date callback.
     */
    private boolean mFilterEnabled=true;

    private SelectedListener selectedListener = new SelectedListener() {

        @Override
        public void onSelectedItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            // Builds a sample record from the current sampler and the tapped patient, and starts
            // the appointment screen with it.
            final PatientBeans patient = mAdapter.getItem(pPosition);
            SampleRecordFactory recordFactory = new SampleRecordFactory(pContext, mEnvironment);
            recordFactory.withSampler(mEnvironment.getSampler())
                    .withPatient(patient);
            pContext.startActivity(AppointmentActivity.newInstance(pContext,recordFactory.build()));
        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            // Goes through the context-menu registration made in onCreate, so onCreateContextMenu
            // receives this position, then records a select-content analytics event.
            mRecyclerView.openContextMenu(pPosition);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "patient menu");
            FirebaseAnalytics.getInstance(PatientsActivity.this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            return true;
        }
    };
    
    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.activity_patients);

        // && binds tighter than ||, so the add button appears only when the params allow phone
        // creation (PHONE or PHONE_WEB) and either there is no office or the office has a non-null
        // create mode equal to phone or phone/web.
        if(
            (
                mEnvironment.getParams().getPatientCreate() == ThuitParamsBeans.PatientCreate.PHONE
             || mEnvironment.getParams().getPatientCreate() == ThuitParamsBeans.PatientCreate.PHONE_WEB
            )
            &&
            (
                mEnvironment.getOffice() == null
             || mEnvironment.getOffice().getPatientCreateModeId() != null
             && (
                     mEnvironment.getOffice().getPatientCreateModeId().equals(CatalogDao.PATIENT_CREATE_PHONE)
                  || mEnvironment.getOffice().getPatientCreateModeId().equals(CatalogDao.PATIENT_CREATE_PHONE_WEB)
                )
            )

        ) {
            findViewById(R.id.patients_add).setVisibility(View.VISIBLE);
        }

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.patients_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // The spinner stays on until PatientTask reaches a success or failure callback.
        mSwipeLayout.setRefreshing(true);

        mRecyclerView = (ContextMenuRecyclerView) findViewById(R.id.patients_list);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // scrollListener() captures mLayoutManager, so the layout manager must be assigned before
        // this line.
        mRecyclerView.setOnScrollListener(scrollListener());
        mRecyclerView.setFocusable(false);
        registerForContextMenu(mRecyclerView);

        // Filter criteria are set before the adapter and the first query read them; deathday
        // starts false, so the first dcdFilter tap switches it to true.
        mFilter.establishmentSamplerPK = getEstablishmentSampler();
        mFilter.deathday = false;

        mAdapter = new PatientAdapter(this, mEnvironment, mFilter);
        mAdapter.setSelectedListener(selectedListener);
        mRecyclerView.setAdapter(mAdapter);
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
        mRecyclerView.addItemDecoration(headersDecor);

        // Both birthdate-control modes open the dialog; only the _SKIP mode also offers a skip
        // choice.
        if(CatalogDao.BIRTHDAY_MANDATORY.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK())
                || CatalogDao.BIRTHDAY_MANDATORY_SKIP.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK())) {
            mandatoryBirthdate();
        }

        PatientTask task = new PatientTask(this, mEnvironment);
        task.execute();
    }

    /**
     * Hides the list until the user acts: a date filters by birth date, cancel closes the screen,
     * and skip shows the unfiltered list with search still enabled.
     */
    public void mandatoryBirthdate() {
        mSwipeLayout.setVisibility(View.INVISIBLE);

        AlertDialogFactory.createBirthdate(
                this,
                CatalogDao.BIRTHDAY_MANDATORY_SKIP.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK()),
                new AlertDialogFactory.OnBirthdateListener() {
                    @Override
                    public void onDate(DialogInterface pDialog, Date pBrithdate) {
                        // A null date leaves the list hidden, but the menu still loses search and
                        // filter below.
                        if(pBrithdate != null) {
                            mFilter.birthday = pBrithdate;
                            performFilter();

                            mSwipeLayout.setVisibility(View.VISIBLE);
                        }
                        mFilterEnabled = false;
                        // Rebuilds the options menu so that mFilterEnabled = false takes effect.
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onCancel(DialogInterface pDialog) {
                        PatientsActivity.this.finish();
                    }

                    @Override
                    public void onSkip(DialogInterface pDialog) {
                        mSwipeLayout.setVisibility(View.VISIBLE);
                        pDialog.dismiss();
                    }
                }
        ).show();
    }

    /**
     * For a replacement sampler, returns the data id of the first user key whose form field is the
     * replacement establishment key, or null if there is none; for any other sampler, returns the
     * sampler's own establishment key.
     */
    private String getEstablishmentSampler() {
        if(mEnvironment.getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)) {
            List<UserKeyBeans> keys = new LinkedList<>(mEnvironment.getUser().getKeys());
            for(UserKeyBeans key : keys) {
                if(key.getFormFieldId().equals(UserKeyBeans.REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE)) {
                    return Long.toString(key.getDataId());
                }
            }
        }
        else {
            return mEnvironment.getSampler().getEstablishmentSamplerPK();
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the main thread straight after onCreate and on every return to this screen,
        // replacing the adapter's content with the first local page under the current filter,
        // before PatientTask finishes.
        List<PatientBeans> patients = new ThuitPatientDaoImpl(this).findBySampler(mEnvironment, mFilter, 0l, LIMIT_SQL);
                mAdapter.clear();
                mAdapter.addAll(patients);
    }


    private EndlessRecyclerOnScrollListener scrollListener() {
        return new EndlessRecyclerOnScrollListener(mLayoutManager, 100) {
            @Override
            public void onLoadMore(final int current_page) {
                Asynchronous<Void, Void, List<PatientBeans>> asyncPatient = new Asynchronous<Void, Void, List<PatientBeans>>(PatientsActivity.this) {
                    @Override
                    protected List<PatientBeans> doIt(Void... pVoids) throws DaoException, LoginException, UpdateException, ResetException {
                        ThuitPatientDaoImpl patientDao = new ThuitPatientDaoImpl(PatientsActivity.this);
                        // The offset is (page - 1) × 200, so page 2 reads rows 200 to 399; the int
                        // page is widened to long by the multiplication.
                        return patientDao.findBySampler(mEnvironment, mFilter, (current_page - 1) * LIMIT_SQL, LIMIT_SQL);
                    }

                    @Override
                    protected void onSuccessExecute(List<PatientBeans> patients) {
                        // Appends to the rows already loaded instead of replacing them.
                        mAdapter.addAll(patients);
                        mAdapter.notifyDataSetChanged();

                    }
                };
                asyncPatient.execute();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        getMenuInflater().inflate(R.menu.menu_patients, pMenu);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = pMenu.findItem(R.id.action_search);

        // The SearchView is wired only while filtering is allowed; otherwise the search item is
        // hidden.
        if(mFilterEnabled) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(getTextChangeListener());
        } else {
            searchItem.setVisible(false);
        }

        pMenu.findItem(R.id.action_filter).setVisible(mFilterEnabled);

        return super.onCreateOptionsMenu(pMenu);
    }

    private SearchView.OnQueryTextListener getTextChangeListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so nothing runs on submit; filtering
                // already happens on each text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                parseSearchText(newText);
                performFilter();

                return true;
            }

            private void parseSearchText(String pSearchText) {
                // Exactly 8 digits is read as a birth date; any other text is a name search.
                String digits = pSearchText.replaceAll("[^\\d]", "");
                String pattern = "ddMMyyyy";
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // The locale's best pattern for day, month and year is stripped of separators,
                    // so "MM/dd/yyyy" becomes "MMddyyyy" and the input "12/31/1980" reduces to
                    // "12311980", which parses in that order.
                    pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMyyyy");
                }
                pattern = pattern.replaceAll("[^dMy]", "");
                if(digits.length() == 8) {
                    mFilter.name = null;

                    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
                    try {
                        mFilter.birthday = format.parse(digits);
                    } catch (ParseException e) {
                        // If the digits do not parse as a date, the raw digit string goes into
                        // birthdayString instead.
                        mFilter.birthdayString = digits;
                    }
                } else {
                    mFilter.birthday = null;
                    mFilter.birthdayString = null;
                    // The name search gets the full typed text, digits and separators included.
                    mFilter.name = pSearchText;
                }
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Check if home is pressed
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if(item.getItemId() == R.id.action_filter) {
            View filters = findViewById(R.id.patients_filters);
            // The filter action shows or hides the filter panel.
            if(filters.getVisibility() == View.GONE) {
                filters.setVisibility(View.VISIBLE);
            } else {
                filters.setVisibility(View.GONE);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu pMenu, View pView, ContextMenu.ContextMenuInfo pMenuInfo) {
        super.onCreateContextMenu(pMenu, pView, pMenuInfo);
        if (pView.getId()==R.id.patients_list) {
            ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) pMenuInfo;
            PatientBeans patient = mAdapter.getItem(info.getPosition());
            // The menu is kept in a field because onContextItemSelected needs the same instance to
            // dispatch the chosen item.
            mContextMenu = new PatientMenu();
            mContextMenu.setCallback(new PatientMenu.PatientMenuCallBack() {
                @Override
                public void onClose(PatientMenu pMenu, PatientBeans pPatient, int pAction) {
                    // refresh the list when the menu reports action flag 0x100
                    if((pAction & 0x100)!=0) {
                        performFilter();
                    }
                }
            });
            mContextMenu.fill(this, mEnvironment, pMenu, patient);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Relies on onCreateContextMenu having set mContextMenu for this menu; the field is
        // cleared afterwards.
        boolean result = mContextMenu.onSelectedItem(item);
        mContextMenu = null;
        return result;
    }

    @Override
    public void onRefresh() {
        // Swipe refresh runs the same remote-then-local load as onCreate.
        new PatientTask(this, mEnvironment).execute();
    }

    public void sexMFilter(View v) {
        sexFilter(v, "M");
    }

    public void sexFFilter(View v) {
        sexFilter(v, "F");
    }

    public void sexIFilter(View v) {
        sexFilter(v, "I");
    }

    /**
     * Each sex code is a toggle in the filter set; a full-opacity button means the code is
     * included and a half-transparent one means it is excluded.
     */
    private void sexFilter(View v, String pSex) {
        if(mFilter.sex.contains(pSex)) {
            mFilter.sex.remove(pSex);
            v.setAlpha(0.5f);
        } else {
            mFilter.sex.add(pSex);
            v.setAlpha(1.0f);
        }
        performFilter();
    }

    public void dcdFilter(View v) {
        // A null deathday counts as off, so the first tap turns it on; after that each tap flips
        // it.
        if(mFilter.deathday == null) {
            mFilter.deathday = true;
        } else {
            mFilter.deathday = !mFilter.deathday;
        }
        if(mFilter.deathday) {
            v.setAlpha(1.0f);
        } else {
            v.setAlpha(0.5f);
        }
        performFilter();
    }

    private void performFilter() {
        // The constraint is null; the criteria reach the adapter through mFilter, the same object
        // passed to its constructor.
        mAdapter.getFilter().filter(null);
    }

    public void addPatient(View v) {
        startActivity(PatientActivity.newInstance(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
    }

    public static Intent newInstance(Context pContext) {
        final Intent patients = new Intent(pContext, PatientsActivity.class);
        return patients;
    }

    /**
     * A static nested task that reaches the activity only by casting getContext(), so it must be
     * built with a PatientsActivity as context.
     */
    private static class PatientTask extends PadAsyncTask<Void, List<PatientBeans>, Collection<PatientBeans>> {

        PatientTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected List<PatientBeans> doIt(Void... pVoids) throws DaoException, LoginException, UpdateException, ResetException {
            PatientSamplerDaoImpl patientSamplerDao = new PatientSamplerDaoImpl(getContext());
            // The result of the REST sampler lookup is discarded; the local query runs only after
            // this call returns without throwing.
            patientSamplerDao.findBySampler(getEnvironment());

            ThuitPatientDaoImpl patientDao = new ThuitPatientDaoImpl(getContext());
            // Reads the activity's current filter and returns only the first page, matching what
            // onResume loads.
            return patientDao.findBySampler(getEnvironment(), ((PatientsActivity)getContext()).mFilter, 0l, LIMIT_SQL);
        }

        @Override
        protected void onSuccessExecute(Collection<PatientBeans> pList) {
            // A null result leaves the list and the spinner unchanged.
            if(pList == null) {
                return;
            }
            if(getContext() != null) {
                ((PatientsActivity)getContext()).mAdapter.clear();
                ((PatientsActivity)getContext()).mAdapter.addAll(pList);
                ((PatientsActivity)getContext()).mSwipeLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onFailExecute(Exception e) {
            if(getContext() != null) {
                ((PatientsActivity)getContext()).mSwipeLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onLoginFailExecute(LoginException pE) {
            ((PatientsActivity)getContext()).mSwipeLayout.setRefreshing(false);
            super.onLoginFailExecute(pE);
        }

        @Override
        protected void onUpdateException(UpdateException pE) {
            ((PatientsActivity)getContext()).mSwipeLayout.setRefreshing(false);
            super.onUpdateException(pE);
        }

        @Override
        protected void onResetException(ResetException pE) {
            ((PatientsActivity)getContext()).mSwipeLayout.setRefreshing(false);
            super.onResetException(pE);
        }

        @Override
        protected void onDisableException(DisableException pE) {
            ((PatientsActivity)getContext()).mSwipeLayout.setRefreshing(false);
            super.onDisableException(pE);
        }


    }
}
