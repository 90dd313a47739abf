/*
 * Shows a sampler's appointments for one day (today when no date is set) in a list with sticky
 * headers, and lets the user open, scan for, map or sync them. Each load reads the local database
 * for the sampler, the current office and the day, and RdvTask then tries the REST service and
 * falls back to the local rows on an HTTP status error. The fields mDate and mOfficePK drive every
 * load, and the office spinner can change mOfficePK and rebuild the user's keys. onResume
 * registers the broadcast receivers and reloads the list from the database, and onPause saves the
 * sampler, starts its upload and unregisters the receivers.
 */
package fr.raldario.thuit.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.dao.sql.VideoDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.core.utils.FloatLabelSpinner;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit.activities.adapter.SamplerEstablishmentAdapter;
import fr.raldario.thuit.activities.analysis.catalog.CatalogAnalysActivity;
import fr.raldario.thuit.activities.dmdiv.LabpadSyncActivity;
import fr.raldario.thuit.activities.menu.AppointmentMenu;
import fr.raldario.thuit.activities.utils.ContextMenuRecyclerView;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.StickyRecyclerHeadersTouchListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.services.SyncService;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;
import fr.raldario.thuit_core.dao.rest.ThuitFactDaoImpl;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.DmdivResultDaoImpl;
import fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerDaoImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class AppointmentsActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Intent and saved-state keys. onCreate reads both from the saved bundle, or from the launch
     * extras on first start.
     */
    private final static String EXTRA_ALERT_PASSWORD = "fr.raldario.thuit.activities.AppointmentsActivity.mAlertPassword";
    private final static String EXTRA_DATE = "fr.raldario.thuit.activities.AppointmentsActivity.mDate";
    /**
     * Tag used by android.util.Log in onResume.
     */
    private static final String TAG = "fr.raldario";

    private SwipeRefreshLayout mSwipeLayout;
    private AppointmentsAdapter mAdapter;
    private SamplerEstablishmentAdapter mSamplerEstablishmentAdapter;
    private AppointmentMenu mContextMenu;
    private ContextMenuRecyclerView mRecyclerView;
    /**
     * Day being shown. Null means today: every load replaces null with new Date(), and onResume
     * sets a date that is today back to null.
     */
    private Date mDate;
    private FloatLabelSpinner mSpinnerRemplacement;
    /**
     * Server PK of the current office in mEnvironment. It stays null when no office is set, and
     * each appointment query and badge count passes it along.
     */
    private String mOfficePK;

    /**
     * Reloads the list from the local database when a sync broadcast carries extras, using the
     * same sampler, office and day as the other loads. A DaoException is only reported, so the
     * list keeps its old content.
     */
    private BroadcastReceiver appointmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                try {
                    Date date = mDate == null ? new Date() : mDate;

                    List<AppointmentBeans> appointments = new AppointmentDaoImpl(AppointmentsActivity.this)
                            .findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK(), mOfficePK, date);

                    mAdapter.setAppointments(appointments);
                    mAdapter.notifyDataSetChanged();
                } catch (DaoException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    };
    /**
     * Rebuilds the overflow badge counts when a badge broadcast carries extras. Broadcasts without
     * extras are ignored.
     */
    private BroadcastReceiver badgeBroadcardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras == null) return;

            AppointmentsActivity.this.overflowBadge();

        }
    };
    /**
     * Shows the offline banner when there is no active network or it is not connected, and hides
     * it otherwise.
     */
    private BroadcastReceiver connectivityStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            ConnectivityManager cm =
                    (ConnectivityManager) AppointmentsActivity.this.getSystemService(
                            Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            TextView appsOfflineText = (TextView) findViewById(R.id.apps_offline);

            if (activeNetwork == null || !activeNetwork.isConnected()) {
                appsOfflineText.setVisibility(View.VISIBLE);
            } else {
                appsOfflineText.setVisibility(View.GONE);

            }

        }
    };
    /**
     * Click handling for the appointment rows, installed on the adapter in onCreate.
     */
    private SelectedListener selectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(final Context pContext, Environment pEnvironment, View pV, int pPosition) {
            // Positions with no appointment, such as a null item from the adapter, are ignored.
            final AppointmentBeans appointment = mAdapter.getItem(pPosition);

            if (appointment == null) {
                return;
            }

            // Builds the sample record from the tapped appointment and opens it in
            // AppointmentActivity.
            SampleRecordFactory recordFactory = new SampleRecordFactory(pContext, mEnvironment);
            recordFactory.withAppointment(appointment);
            pContext.startActivity(AppointmentActivity.newInstance(pContext, recordFactory.build()));
        }

        @Override
        public boolean onLongPressItem(Context pContext, Environment pEnvironment, View pV, int pPosition) {
            // Opens the context menu for the pressed row, which leads to onCreateContextMenu, then
            // logs a select_content analytics event. Returning true consumes the long press.
            mRecyclerView.openContextMenu(pPosition);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "patient menu");
            FirebaseAnalytics.getInstance(AppointmentsActivity.this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            return true;
        }
    };

    /**
     * Wires the list, its sticky headers and its listeners, shows the office spinner for
     * replacement samplers, and starts the first RdvTask load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointments);


        Bundle args = getIntent().getExtras();

        // On first launch there is no saved state, so the launch extras from newInstance take its
        // place and supply EXTRA_DATE. After recreation, the mDate stored in onSaveInstanceState
        // is used instead.
        if (savedInstanceState == null) {
            savedInstanceState = args;
        }

        // mOfficePK must be set before loadSamplerEstablishment, because the spinner preselects
        // the entry that matches it.
        if (mEnvironment.getOffice() != null) {
            mOfficePK = mEnvironment.getOffice().getServerPK();
        }
        savedInstanceState.getBoolean(EXTRA_ALERT_PASSWORD, Boolean.FALSE);
        mDate = (Date) savedInstanceState.getSerializable(EXTRA_DATE);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.apps_swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // The refresh spinner runs from the start; RdvTask's success or failure callbacks turn it
        // off.
        mSwipeLayout.setRefreshing(true);

        // Only samplers whose function is SAMPLER_FUNCTION_REMPLACEMENT see the office chooser.
        // mSpinnerRemplacement is looked up before loadSamplerEstablishment because that method
        // fills it.
        if (mEnvironment.getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)) {
            View hrGrey = findViewById(R.id.apps_hr_grey);
            RelativeLayout remplacement = (RelativeLayout) findViewById(R.id.apps_relative_remplacement);
            mSpinnerRemplacement = (FloatLabelSpinner) findViewById(R.id.spinner_remplacement);
            hrGrey.setVisibility(View.VISIBLE);
            remplacement.setVisibility(View.VISIBLE);
            loadSamplerEstablishment();
        }


        mRecyclerView = (ContextMenuRecyclerView) findViewById(R.id.apps_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new AppointmentsAdapter(this, mEnvironment);
        // The headers decoration reads header ids and views from the same adapter that holds the
        // rows.
        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
        mRecyclerView.addItemDecoration(headersDecor);

        mAdapter.setSelectedListener(selectedListener);

        mRecyclerView.setAdapter(mAdapter);

        registerForContextMenu(mRecyclerView);

        StickyRecyclerHeadersTouchListener touchListener = new StickyRecyclerHeadersTouchListener(mRecyclerView, headersDecor);
        // A header tap passes the status of the appointment at that header's position to the
        // adapter's toggle.
        touchListener.setOnHeaderClickListener(new StickyRecyclerHeadersTouchListener.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(View header, int position, long headerId) {
                AppointmentBeans.Status status = mAdapter.getItem(position).getStatus();
                mAdapter.toggle(status);
            }
        });
        mRecyclerView.addOnItemTouchListener(touchListener);
        // Sticky header views are cached by the decoration, so they are invalidated on every data
        // change to keep them in line with the new rows.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });

        // First load. It shows the local rows as a fallback and the REST rows when the service
        // answers.
        new RdvTask(this, mEnvironment).execute();


        TextView textView = (TextView) findViewById(R.id.apps_offline);
        textView.setText(getString(R.string._error_offline, getString(R.string.app_name)));
    }

    /**
     * Draws the count of pending items on the action bar's overflow button. The work is posted to
     * the decor view so it runs after the current layout pass, when the overflow button should
     * exist.
     */
    private void overflowBadge() {
        final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override
            public void run() {
                final String overflowDescription = getString(R.string.accessibility_overflow);
                final ArrayList<View> outViews = new ArrayList<>();
                // The overflow button has no id here, so it is found by its content description.
                // If nothing matches, nothing is drawn.
                decor.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) return;

                AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                long count;

                // The badge adds three counts: unsynced analysis result headers for this sampler
                // and office, unsynced videos, and Labpad DMDIV results not yet synced. For
                // example, 2 + 1 + 0 gives a badge of 3. A DaoException is reported and the icon
                // is left as it was.
                try {
                    count = new AnalysisResultHeaderDaoImpl(AppointmentsActivity.this)
                            .count(mEnvironment, mEnvironment.getSampler().getServerPK(), mOfficePK, false);
                    count += new VideoDaoImpl(AppointmentsActivity.this).count(mEnvironment, Boolean.FALSE);
                    count += new DmdivResultDaoImpl(AppointmentsActivity.this).findNotSync(mEnvironment, CatalogDao.DMDIV_LABPAD).size();
                    overflow.setImageDrawable(buildCounterDrawable((int) count,
                            R.drawable.ic_menu_moreoverflow_normal_holo_light));
                } catch (DaoException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Renders the badge layout off-screen into a bitmap and returns it as a drawable. A
     * backgroundImageId of 0 keeps the layout's own background.
     */
    private Drawable buildCounterDrawable(int count, int backgroundImageId) {
        View view = LayoutInflater.from(this).inflate(R.layout.menu_notification_badge_layout, null);
        if (backgroundImageId != 0) {
            view.setBackgroundResource(backgroundImageId);
        }

        TextView textView = (TextView) view.findViewById(R.id.count);
        // A count of 0 hides the number and leaves only the background. Otherwise the number is
        // shown as plain text, for example 12 gives "12".
        if (count == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(String.valueOf(count));
        }


        // On API 18 and below the detached view, inflated with a null parent, is given explicit
        // layout params before it is measured.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(view.getMeasuredWidth(), view.getMeasuredHeight());
            view.setLayoutParams(params);
        }

        // The view has no parent, so it is measured with UNSPECIFIED specs to get its natural size
        // and then laid out at that size. Without this the drawing cache would be empty.
        final int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(measureSpec, measureSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The drawing cache is copied with Bitmap.createBitmap before the cache is disabled, so
        // the returned drawable keeps its pixels.
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        final Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Fills the replacement spinner with the sampler's establishments that are active now, and
     * handles a choice by switching the office, updating the user's keys and reloading the list.
     */
    private void loadSamplerEstablishment() {
        List<SamplerEstablishmentBeans> samplerEstablishmentBeans = new ArrayList<>();
        List<EstablishmentSampleBeans> establishmentSampleBeans = new ArrayList<>();
        Date today = new Date();

        for (SamplerEstablishmentBeans sampleEstablishment : mEnvironment.getSampler().getSamplerEstablishmentList()) {
            // An entry is active when its begin date is null or not after now, and its end date is
            // null or strictly after now. An end date earlier than the current instant excludes
            // the entry even when it falls on the same day.
            if ((sampleEstablishment.getBeginDate() == null || today.after(sampleEstablishment.getBeginDate()) || today.equals(sampleEstablishment.getBeginDate()))
                    && (sampleEstablishment.getEndDate() == null || today.before(sampleEstablishment.getEndDate()))) {

                samplerEstablishmentBeans.add(sampleEstablishment);
                try {
                    // The matching establishment sample is looked up by id for display. On
                    // DaoException the establishment is still added but no sample is, so the two
                    // lists passed to the adapter can then differ in length.
                    EstablishmentSampleBeans establishmentSample = (EstablishmentSampleBeans) new EstablishmentSampleDaoImpl(AppointmentsActivity.this).findByServerPK(mEnvironment, Long.toString(sampleEstablishment.getEstablishmentSampleId()));
                    establishmentSampleBeans.add(establishmentSample);
                } catch (DaoException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }

        }

        // The adapter receives both lists and is notified before it is set on the spinner.
        mSamplerEstablishmentAdapter = new SamplerEstablishmentAdapter(AppointmentsActivity.this, mEnvironment);
        mSamplerEstablishmentAdapter.setSamplerEstablishments(samplerEstablishmentBeans);

        mSamplerEstablishmentAdapter.setEstablishmentSamples(establishmentSampleBeans);
        mSamplerEstablishmentAdapter.notifyDataSetChanged();
        mSpinnerRemplacement.getSpinner().setAdapter(mSamplerEstablishmentAdapter);
        // Preselects the entry whose position the adapter reports for the current office PK.
        mSpinnerRemplacement.setSelection(mSamplerEstablishmentAdapter.getPosition(mOfficePK));
        // The chosen listener is attached after setSelection.
        mSpinnerRemplacement.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                // Iterates a copy of the user's keys and keeps the first one for the
                // REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE form field, if any.
                List<UserKeyBeans> keyBeansList = new LinkedList<>(mEnvironment.getUser().getKeys());
                UserKeyBeans userKey = null;
                for (UserKeyBeans key : keyBeansList) {
                    if (key.getFormFieldId().equals(UserKeyBeans.REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE)) {
                        userKey = key;
                        break;
                    }
                }

                // Looks up the chosen establishment's sample. On DaoException the office becomes
                // null and mOfficePK keeps its previous value.
                final SamplerEstablishmentBeans samplerEstablishmentBeans = (SamplerEstablishmentBeans) mSamplerEstablishmentAdapter.getItem(position);

                EstablishmentSampleBeans establishmentSample;
                try {
                    establishmentSample = (EstablishmentSampleBeans) new EstablishmentSampleDaoImpl(AppointmentsActivity.this).findByServerPK(mEnvironment, Long.toString(samplerEstablishmentBeans.getEstablishmentSampleId()));
                } catch (DaoException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    establishmentSample = null;
                }

                // The chosen sample becomes the environment's office; mOfficePK only follows it
                // when it is not null.
                mEnvironment.setOffice(establishmentSample);
                if(mEnvironment.getOffice() != null){
                    mOfficePK = mEnvironment.getOffice().getServerPK();
                }
                
                // The key is removed, changed and added back rather than changed in place. The
                // user is marked unsynced so that the changed key is uploaded.
                if (userKey != null) {
                    mEnvironment.getUser().getKeys().remove(userKey);
                    userKey.setDataId(samplerEstablishmentBeans.getEstablishmentSampleId());
                    mEnvironment.getUser().getKeys().add(userKey);
                    mEnvironment.getUser().setSync(Boolean.FALSE);
                }
                // Same day rule as the other loads: null stands for now.
                Date date = mDate == null ? new Date() : mDate;

                EnterpriseBeans enterprise = null;
                List<AppointmentBeans> appointments = null;

                // Both lookups share one try block, so a failure in the first leaves both values
                // null. A null enterprise is still stored in the environment, and a null list is
                // still handed to the adapter.
                try {
                    enterprise = (EnterpriseBeans) new EnterpriseDaoImpl(AppointmentsActivity.this).findByServerPK(mEnvironment, Long.toString(samplerEstablishmentBeans.getLaboratoryCareDefaultId()));
                    appointments = new AppointmentDaoImpl(AppointmentsActivity.this)
                            .findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK(), mOfficePK, date);
                } catch (DaoException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                mEnvironment.setEstablishmentCareDefault(enterprise);

                mAdapter.setAppointments(appointments);
                mAdapter.notifyDataSetChanged();

                // Rebuilds the laboratory, pharmacy and deposit keys for the new office.
                resetRacingKey();

            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Replaces the user's laboratory-care, pharmacy and deposit keys with ones derived from the
     * current office. The list is a copy, so keys can be removed from the user's collection while
     * it is iterated.
     */
    private void resetRacingKey() {
        List<UserKeyBeans> keys = new LinkedList<>(mEnvironment.getUser().getKeys());
        for (UserKeyBeans key : keys) {
            if (key.getFormFieldId().equals(UserKeyBeans.SAMPLER_KEY_LABORATORYCARE)
                    || key.getFormFieldId().equals(UserKeyBeans.SAMPLER_KEY_PHARMACY)
                    || key.getFormFieldId().equals(UserKeyBeans.SAMPLER_KEY_DEPOSIT)) {
                mEnvironment.getUser().getKeys().remove(key);
            }
        }

        Collection<EnterpriseBeans> enterprises = new ArrayList<>();

        // An office with a deposit racing id takes its enterprises from that racing's deposit
        // list. Otherwise the enterprises come from entity-type and collector queries.
        if (mEnvironment.getOffice() != null && mEnvironment.getOffice().getDepositRacingId() != null) {
            RacingBeans racing = null;
            try {
                racing = (RacingBeans) new RacingDaoImpl(AppointmentsActivity.this).findByServerPK(mEnvironment, Long.toString(mEnvironment.getOffice().getDepositRacingId()));
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // If the racing cannot be loaded, no enterprise keys are added, and only the
            // placeholders below remain.
            if (racing != null) {
                for (RacingDepositBeans racingDeposit : racing.getDepositList()) {
                    enterprises.add(racingDeposit.getDeposit());
                }
                checkKeys(enterprises);
            }

            // Each of the three form fields that got no key from checkKeys receives a placeholder
            // key with data id -1.
            uncheckKeys(UserKeyBeans.SAMPLER_KEY_LABORATORYCARE);
            uncheckKeys(UserKeyBeans.SAMPLER_KEY_PHARMACY);
            uncheckKeys(UserKeyBeans.SAMPLER_KEY_DEPOSIT);

        } else {
            // Gathers enterprises of the listed entity types plus collector establishment samples.
            // Collector samples fit in this collection, so EstablishmentSampleBeans is a subtype
            // of EnterpriseBeans. Placeholders are not added in this branch.
            List<EnterpriseBeans> laboratoryCareList = new EnterpriseDaoImpl(AppointmentsActivity.this).findByEntityType(mEnvironment, -112L);
            List<EnterpriseBeans> pharmacyList = new EnterpriseDaoImpl(AppointmentsActivity.this).findByEntityType(mEnvironment, -321L, Long.valueOf(-70026L));
            List<EstablishmentSampleBeans> depositList = new EstablishmentSampleDaoImpl(AppointmentsActivity.this).findCollector(mEnvironment);
            List<EnterpriseBeans> otherList = new EnterpriseDaoImpl(AppointmentsActivity.this).findByEntityType(mEnvironment, -321L);

            enterprises.addAll(laboratoryCareList);
            enterprises.addAll(pharmacyList);
            enterprises.addAll(depositList);
            enterprises.addAll(otherList);
            checkKeys(enterprises);

        }

    }

    /**
     * Adds one long-typed user key per form field that UserKeyDaoImpl maps to each enterprise's
     * entity type and nature.
     */
    private void checkKeys(Collection<EnterpriseBeans> enterprises) {
        for (EnterpriseBeans enterprise : enterprises) {
            // For example, an enterprise with server PK "42" whose type maps to two form fields
            // yields two keys, each with data id 42.
            Long[] formFields = UserKeyDaoImpl.recoverFormFields(enterprise.getEntityType(), enterprise.getNatureId());
            for (int i = 0; i < formFields.length; i++) {
                UserKeyBeans key = new UserKeyBeans();
                key.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
                key.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
                // Long.parseLong throws NumberFormatException if the enterprise's server PK is not
                // numeric.
                key.setDataId(Long.parseLong(enterprise.getServerPK()));
                key.setFormFieldId(formFields[i]);
                mEnvironment.getUser().getKeys().add(key);
            }

        }
    }

    /**
     * Adds a placeholder key with data id -1 for formField only when the user has no key for that
     * form field. Existing keys are collected but left in place.
     */
    private void uncheckKeys(Long formField) {
        List<UserKeyBeans> listKeys = new LinkedList<>(mEnvironment.getUser().getKeys());
        List<UserKeyBeans> listKeysToDelete = new ArrayList<>();
        for (UserKeyBeans userKeyBeans : listKeys) {
            if (userKeyBeans.getFormFieldId().equals(formField)) {
                listKeysToDelete.add(userKeyBeans);
            }
        }

        if (listKeysToDelete.size() == 0) {

            UserKeyBeans key = new UserKeyBeans();
            key.setTypeId(UserKeyBeans.KEY_TYP_NUM_LONG);
            key.setUserId(Long.valueOf(mEnvironment.getUser().getServerPK()));
            key.setDataId(-1L);
            key.setFormFieldId(formField);
            mEnvironment.getUser().getKeys().add(key);
        }
    }

    /**
     * Forwards permission results to Nammu so that the PermissionCallback passed by
     * PermissionRequest is called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @SuppressWarnings("UnusedParameters")
    public void onPatientClick(View pView) {
        startActivity(PatientsActivity.newInstance(this));
    }

    /**
     * Button handler that scans a QR code after the camera permission is granted.
     */
    @SuppressWarnings("UnusedParameters")
    public void onQrcodeClick(final View pView) {
        // Asks for the camera permission with a QR-specific rationale. A refusal shows an error
        // dialog instead of the scanner.
        PermissionRequest.checkCameraPermission(this, R.string.permission_label_camera_rationale_qrcode, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                // The scanner is limited to the QR_CODE format. Request code 10 has no branch in
                // onActivityResult.
                Intent intent = RecordScannerActivity.newInstance(AppointmentsActivity.this, mEnvironment, Collections.singleton("QR_CODE"));
                startActivityForResult(intent, 10);
            }

            @Override
            public void permissionRefused() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AppointmentsActivity.this);
                builder.setTitle(getString(R.string._error))
                        .setMessage(getString(R.string.permission_error_camera))
                        .setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }
        });
    }

    /**
     * Same flow as onQrcodeClick, but for one-dimensional barcodes and with its own rationale
     * text.
     */
    @SuppressWarnings("UnusedParameters")
    public void onBarcodeClick(View pView) {
        PermissionRequest.checkCameraPermission(this, R.string.permission_label_camera_rationale_barcode, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                // The scanner is limited to ZXing's one-dimensional code types.
                Intent intent = RecordScannerActivity.newInstance(AppointmentsActivity.this, mEnvironment, IntentIntegrator.ONE_D_CODE_TYPES);
                startActivityForResult(intent, 10);
            }

            @Override
            public void permissionRefused() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AppointmentsActivity.this);
                builder.setTitle(getString(R.string._error))
                        .setMessage(getString(R.string.permission_error_camera))
                        .setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }
        });
    }

    /**
     * Keeps the shown day across recreation. onCreate prefers this bundle to the launch extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_DATE, mDate);
        // The alert-password flag is always saved as false.
        outState.putSerializable(EXTRA_ALERT_PASSWORD, Boolean.FALSE);
    }

    /**
     * Builds the action menu with counter badges. onResume calls invalidateOptionsMenu, so the
     * counts are recomputed each time the activity resumes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        getMenuInflater().inflate(R.menu.menu_appointments, pMenu);

        // Show the icons of the overflow menu items
        if (pMenu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                // If the reflection fails, the error is reported and the menu is shown without
                // overflow icons.
                final Method method = pMenu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                method.setAccessible(true);
                method.invoke(pMenu, true);
            } catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // The call action is hidden when no emergency phone number is configured.
        if (mEnvironment.getEmergencyPhone() == null) {
            MenuItem item = pMenu.findItem(R.id.action_apps_call);
            item.setVisible(false);
        }

        long count;
        MenuItem analysisResultMenuItem = pMenu.findItem(R.id.action_apps_analysis_result);
        // The icon is replaced with a counter badge only when the count is positive. Background 0
        // keeps the badge layout's own background.
        if (analysisResultMenuItem != null) {
            try {
                count = new AnalysisResultHeaderDaoImpl(AppointmentsActivity.this).count(mEnvironment, mEnvironment.getSampler().getServerPK(), mOfficePK, false);
                if (count > 0) {
                    analysisResultMenuItem.setIcon(buildCounterDrawable((int) count, 0));
                }
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        MenuItem vodMenuItem = pMenu.findItem(R.id.action_apps_vod);
        if (vodMenuItem != null) {
            try {
                count = new VideoDaoImpl(AppointmentsActivity.this).count(mEnvironment, false);
                if (count > 0) {
                    vodMenuItem.setIcon(buildCounterDrawable((int) count, 0));
                }
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // The Labpad sync item is shown only when the Labpad catalog exists locally and its
        // getDateO is null; otherwise it is hidden.
        CatalogBeans labpadCatalog = new CatalogDaoImpl(this).findByServerPK(mEnvironment, CatalogDao.DMDIV_LABPAD.toString());
        MenuItem menuSyncLabpad = pMenu.findItem(R.id.action_apps_sync_labpad);
        if (labpadCatalog != null && labpadCatalog.getDateO() == null) {
            try {
                count = new DmdivResultDaoImpl(AppointmentsActivity.this).findNotSync(mEnvironment, CatalogDao.DMDIV_LABPAD).size();
                if (count > 0) {
                    menuSyncLabpad.setIcon(buildCounterDrawable((int) count, 0));
                }
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            menuSyncLabpad.setVisible(false);
        }

        return true;
    }

    /**
     * Routes action-menu choices to their screens. Request codes 7 and 21 tag the sync screens'
     * results.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        int id = pItem.getItemId();

        if (id == R.id.action_apps_call) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ui_action");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "emergency phone call");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            // The call is placed with ACTION_CALL only after the phone permission is granted. A
            // refusal shows an error dialog.
            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(intent);
                }

                @Override
                public void permissionRefused() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppointmentsActivity.this);
                    builder.setTitle(getString(R.string._error))
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                }
            });
            return true;
        } else if (id == R.id.action_apps_map) {
            // The map receives a copy of the appointments currently in the adapter.
            startActivity(MapActivity.newInstance(this, new ArrayList<>(mAdapter.getList())));
            return true;
        } else if (id == R.id.action_apps_calendar) {
            startActivity(CalendarActivity.newInstance(this));
            return true;
        } else if (id == R.id.action_apps_sync) {
            // Request code 7 is handled in onActivityResult, which refreshes the synced
            // appointments.
            startActivityForResult(SynchronizeActivity.newInstance(this), 7);
            return true;
        } else if (id == R.id.action_apps_sync_labpad) {

            startActivityForResult(LabpadSyncActivity.newInstance(this), 21);

            return true;
        } else if (id == R.id.action_apps_examens) {
            startActivity(CatalogAnalysActivity.newInstance(this));
            return true;

        } else if (id == R.id.action_apps_analysis_result) {
            startActivity(AnalysisResultsActivity.newInstance(this));
            return true;

        } else if (id == R.id.action_apps_settings) {
            startActivity(SettingsActivity.newInstance(this));
            return true;
        } else if (id == R.id.action_apps_ordo) {
            startActivity(RenewablesPrescriptionsActivity.newInstance(this));
            return true;
        } else if (id == R.id.action_apps_orders) {
            startActivity(OrdersActivity.newInstance(this));
        } else if (id == R.id.action_apps_private_sales) {
            startActivity(PrivateSalesActivity.newInstance(this));
        } else if (id == R.id.action_apps_vod) {
            startActivity(VideoActivity.newInstance(this));
            return true;
        } else if (id == R.id.action_apps_teleconsultation) {

            Intent intent = getPackageManager().getLaunchIntentForPackage("com.medadom.medadom");
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.medadom.medadom"));
            }

            startActivity(intent);
            return true;
        }
        // The orders and private sales branches start their screens without returning, so they
        // also reach this call.
        return super.onOptionsItemSelected(pItem);
    }

    /**
     * Builds a fresh AppointmentMenu for the long-pressed appointment and keeps it until
     * onContextItemSelected uses it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu pMenu, View pV, ContextMenu.ContextMenuInfo pMenuInfo) {
        super.onCreateContextMenu(pMenu, pV, pMenuInfo);

        if (pV.getId() == R.id.apps_list) {
            ContextMenuRecyclerView.RecyclerContextMenuInfo contextMenuInfo = (ContextMenuRecyclerView.RecyclerContextMenuInfo) pMenuInfo;
            AppointmentBeans appointment = mAdapter.getItem(contextMenuInfo.getPosition());


            mContextMenu = new AppointmentMenu();
            mContextMenu.setCallback((pMenuItem, pAppointment, pResult) -> {
                // Bit 4 of the result asks for the row to be refreshed. For example, a result of 5
                // (binary 101) refreshes the row, while 2 does not.
                if ((pResult & 4) != 0) {
                    mAdapter.refresh(pAppointment);
                }
            });
            mContextMenu.fill(this, mEnvironment, pMenu, appointment);


        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem pMenuItem) {
        // The menu built in onCreateContextMenu handles the item and is then dropped, so each
        // opening builds a new one.
        boolean result = mContextMenu.onSelectedItem(pMenuItem);
        mContextMenu = null;

        return result;
    }

    /**
     * Back asks for confirmation instead of leaving directly.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.appointments_label_exit_title))
                .setMessage(getString(R.string.appointments_label_exit))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // finishAffinity closes this activity and the activities below it in the
                        // same task that share its affinity.
                        AppointmentsActivity.this.finishAffinity();
                    }
                });

        AlertDialog alertDialogThree = builder.create();
        alertDialogThree.show();
    }

    /**
     * Pull-to-refresh runs the same local-then-REST load as onCreate.
     */
    @Override
    public void onRefresh() {
        mSwipeLayout.setRefreshing(true);

        new RdvTask(this, mEnvironment).execute();
    }

    /**
     * Refreshes the badges, menu and title, registers the receivers that onPause unregisters, and
     * reloads the list from the local database.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any error while posting the badge update is logged so that resuming can continue.
            overflowBadge();
        } catch (Throwable t) {
            Log.e(TAG, "Erreur lors de la modification du bouton overflowBadge", t);
        }
        invalidateOptionsMenu();

        // A stored date that turns out to be today becomes null, so the title shows the "today"
        // label and later loads use the current time.
        if (mDate != null && android.text.format.DateUtils.isToday(mDate.getTime())) {
            mDate = null;
        }

        if (mDate == null) {
            getSupportActionBar().setTitle(getString(R.string.appointments_title_today));
        } else {
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
            getSupportActionBar().setTitle(dateFormat.format(mDate));
        }


        // Registration here pairs with unregistration in onPause, so broadcasts are only handled
        // while the activity is in the foreground.
        registerReceiver(appointmentReceiver, new IntentFilter("fr.raldario.thuit.record.RecordSync.Synchronize"));
        registerReceiver(badgeBroadcardReceiver, new IntentFilter("fr.raldario.thuit.BADGE"));

        // The database read below runs synchronously on the main thread, so the spinner is on only
        // for its duration. A DaoException keeps the previous list.
        mSwipeLayout.setRefreshing(true);
        try {
            Date date = mDate == null ? new Date() : mDate;

            List<AppointmentBeans> appointments = new AppointmentDaoImpl(AppointmentsActivity.this)
                    .findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK(), mOfficePK, date);
            mAdapter.setAppointments(appointments);
            mAdapter.notifyDataSetChanged();
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        mSwipeLayout.setRefreshing(false);

        registerReceiver(connectivityStatusReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Saves the sampler locally, then starts its upload, then unregisters the receivers.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            // The local save comes first, so the sampler is stored even if the upload below fails.
            new SamplerDaoImpl(this).save(mEnvironment, mEnvironment.getSampler());
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // UserSync receives the sampler as its only parameter (params[0]).
        new UserSync(this, mEnvironment).execute(mEnvironment.getSampler());

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That case is logged and the next receiver is still removed.
        try {
            unregisterReceiver(appointmentReceiver);
        } catch (IllegalArgumentException e) {
            Logger.log(LogLevel.ERROR, this, mEnvironment, "AppointmentReceiver is not registered", getClass(), "onPause");
        }


        try {
            unregisterReceiver(badgeBroadcardReceiver);
        } catch (IllegalArgumentException e) {
            Logger.log(LogLevel.ERROR, this, mEnvironment, "BadgeBroadcastReceiver is not registered", getClass(), "onPause");
        }

        try {
            unregisterReceiver(connectivityStatusReceiver);
        } catch (IllegalArgumentException e) {
            Logger.log(LogLevel.ERROR, this, mEnvironment, "ConnectivityStatusReceiver is not registered", getClass(), "onPause");
        }
    }

    /**
     * Only the sync screen's result (request code 7 with RESULT_OK) is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result extra holds the synced appointments; each one is refreshed in the adapter
        // before a full reload runs.
        if (requestCode == 7 && resultCode == RESULT_OK) {
            @SuppressWarnings("unchecked")
            List<AppointmentBeans> appointments = (ArrayList<AppointmentBeans>) data.getSerializableExtra("fr.raldario.thuit.activities.AppointmentSyncActivity.appointments");

            for (AppointmentBeans appointment : appointments) {
                mAdapter.refresh(appointment);
            }
            mAdapter.notifyDataSetChanged();
            // After the individual refreshes, a full load brings the list in line with the server.
            new RdvTask(this, mEnvironment).execute();

        }
    }

    /**
     * Launch intent for a given day, cleared of activities above it, with the alert-password flag
     * off.
     */
    public static Intent newInstance(Context pContext, Date pDate) {
        Intent intent = new Intent(pContext, AppointmentsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_ALERT_PASSWORD, false);
        // The date is reduced to the start of its day by DateUtils.startOfDay.
        intent.putExtra(EXTRA_DATE, DateUtils.startOfDay(pDate));

        return intent;
    }

    /**
     * Launch intent that passes the date as given and lets the caller choose the alert-password
     * flag.
     */
    public static Intent newInstance(Context pContext, Date pDate, boolean pAlertPassword) {
        Intent intent = new Intent(pContext, AppointmentsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_ALERT_PASSWORD, pAlertPassword);
        intent.putExtra(EXTRA_DATE, pDate);

        return intent;
    }

    /**
     * Background load of the day's appointments. getContext must be an AppointmentsActivity,
     * because every callback casts it to reach mSwipeLayout, mAdapter, mDate and mOfficePK.
     */
    private static class RdvTask extends PadAsyncTask<Void, List<AppointmentBeans>, List<AppointmentBeans>> {

        RdvTask(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        /**
         * Turns on the refresh spinner through a post to the swipe layout.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ((AppointmentsActivity) getContext()).mSwipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    ((AppointmentsActivity) getContext()).mSwipeLayout.setRefreshing(true);
                }

            });
        }

        /**
         * Reads the local rows first so there is a fallback. A DaoException from this read ends
         * the task before the REST call is made.
         */
        @Override
        protected List<AppointmentBeans> doIt(Void... pVoids) throws DaoException, LoginException, UpdateException, ResetException {
            // Same day rule as the activity: a null mDate stands for now.
            Date date = ((AppointmentsActivity) getContext()).mDate == null ? new Date() : ((AppointmentsActivity) getContext()).mDate;

            List<AppointmentBeans> appointments = new AppointmentDaoImpl(getContext())
                    .findBySampler(getEnvironment(), getEnvironment().getSampler().getServerPK(), ((AppointmentsActivity) getContext()).mOfficePK, date);

            // An HTTP status error from either REST call makes the task return the local rows
            // instead. The patient attachments request runs before the REST list is returned.
            try {
                fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl appointmentRestDao = new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(getContext());
                List<AppointmentBeans> restAppointments = appointmentRestDao.findBySampler(getEnvironment(), getEnvironment().getSampler().getServerPK(), ((AppointmentsActivity) getContext()).mOfficePK, date);

                ThuitFactDaoImpl thuitFactDao = new ThuitFactDaoImpl(getContext());

                thuitFactDao.findPatientsAttachments(getEnvironment(), Long.valueOf(getEnvironment().getSampler().getServerPK()));

                return restAppointments;
            } catch (HttpStatusCodeException e) {
                // Returns the local rows when the server answers with an HTTP error status.
                return appointments;
            }
        }

        /**
         * Replaces the adapter's list with the loaded rows and stops the refresh spinner.
         */
        @Override
        protected void onSuccessExecute(List<AppointmentBeans> pList) {
            ((AppointmentsActivity) getContext()).mAdapter.setAppointments(pList);
            ((AppointmentsActivity) getContext()).mAdapter.notifyDataSetChanged();

            ((AppointmentsActivity) getContext()).mSwipeLayout.setRefreshing(false);
        }

        /**
         * Stops the spinner only when a context is still available.
         */
        @Override
        protected void onFailExecute(Exception pEx) {
            if (getContext() != null) {
                ((AppointmentsActivity) getContext()).mSwipeLayout.setRefreshing(false);
            }
        }

        /**
         * Each special failure below stops the spinner, then hands the exception to the base
         * class's handling.
         */
        @Override
        protected void onLoginFailExecute(LoginException pEx) {
            ((AppointmentsActivity) getContext()).mSwipeLayout.setRefreshing(false);
            super.onLoginFailExecute(pEx);
        }

        @Override
        protected void onUpdateException(UpdateException pEx) {
            ((AppointmentsActivity) getContext()).mSwipeLayout.setRefreshing(false);
            super.onUpdateException(pEx);
        }

        @Override
        protected void onResetException(ResetException pEx) {
            ((AppointmentsActivity) getContext()).mSwipeLayout.setRefreshing(false);
            super.onResetException(pEx);
        }

        @Override
        protected void onDisableException(DisableException pEx) {
            ((AppointmentsActivity) getContext()).mSwipeLayout.setRefreshing(false);
            super.onDisableException(pEx);
        }

    }

    /**
     * Uploads the sampler to the REST service in the background; onPause starts it with the
     * sampler it has just saved.
     */
    private static class UserSync extends PadAsyncTask<SamplerBeans, Void, Void> {

        UserSync(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        /**
         * An HTTP status error from the update is caught, and the sampler is handed to
         * SyncService.sampler instead. Other errors reach the base class's failure handling.
         */
        @Override
        protected Void doIt(SamplerBeans... params) throws DaoException {
            try {
                new fr.raldario.thuit_core.dao.rest.SamplerDaoImpl(getContext()).update(getEnvironment(), params[0]);
            } catch (HttpStatusCodeException ignored) {
                SyncService.sampler(params[0]);
            }
            return null;
        }

        @Override
        protected void onFailExecute(Exception pEx) {
            super.onFailExecute(pEx);
        }
    }

}
