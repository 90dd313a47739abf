/*
 * Shows a sample record's analyses in a swipeable pager with one action-bar tab per page, and
 * keeps the two in step both ways: choosing a tab moves the pager, and swiping selects the tab and
 * pushes the current record into that page's fragment before refreshing its adapter. The record is
 * read from the launch intent or from saved state, is saved again in onSaveInstanceState, and is
 * handed back as the activity result when the user leaves through Up or Back. On creation and on
 * each pull-to-refresh, a static background task asks the REST DAO for the laboratory's biology
 * analyses. Each result callback of that task that is shown here stops the refresh spinner before
 * the base handling runs.
 */
package fr.raldario.thuit.activities.analysis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.rest.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.AnalysisPagerAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;

import org.springframework.web.client.HttpStatusCodeException;

public class AnalysisPagerActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "fr.raldario";

	/**
	 * The same key is used for the launch extra, the saved instance state and the result intent,
	 * so one getSerializable call reads any of the three.
	 */
	public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.analysis.AnalysisPagerActivity.record";
	
	private ViewPager mViewPager;
    protected SwipeRefreshLayout mSwipeRefresh;
    private SampleRecord mSampleRecord;

    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_analysis_pager);
		
		Bundle extras = getIntent().getExtras();
		// On first launch savedInstanceState is null and the launch extras are used. After a
		// configuration change the saved bundle is used instead, so a record replaced during the
		// session is not lost. The activity expects to be started through newInstance so that the
		// extras hold the record.
		Bundle bundle = (savedInstanceState == null)? extras : savedInstanceState;
		
		mSampleRecord = (SampleRecord) bundle.getSerializable(EXTRA_RECORD);

        mSwipeRefresh = (SwipeRefreshLayout)findViewById(R.id.analysis_refresh);
        mSwipeRefresh.setOnRefreshListener(this);

		mViewPager = (ViewPager)findViewById(R.id.analysis_pager);
		
		// The adapter gets the record and the inherited mEnvironment, and it decides how many
		// pages there are and which icon each page has.
		AnalysisPagerAdapter adapter = new AnalysisPagerAdapter(getSupportFragmentManager(), this, mEnvironment, mSampleRecord);
		
		// Only selection matters here: the tab's position is used directly as the pager index.
		// Unselect and reselect do nothing.
		ActionBar.TabListener mTabListener = new ActionBar.TabListener() {
			
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
			
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mViewPager.setCurrentItem(tab.getPosition());
			}
			
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		};
		
		
		final ActionBar supportActionBar = getSupportActionBar();
		
		// The tab navigation API and setOnPageChangeListener are deprecated, which the annotation
		// on onCreate covers.
		supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// Tabs are added once per page, in page order, so tab position N always matches page N.
		// Both listeners depend on that mapping.
		for (int i = 0, l = adapter.getCount(); i < l; i++) {
			supportActionBar.addTab(supportActionBar.newTab()
								.setIcon(adapter.getPageIcon(i))
								.setTabListener(mTabListener));
		}
	    mViewPager.setAdapter(adapter);
	    

	    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int pState) {}

			@Override
			public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) {}

			@Override
			public void onPageSelected(int pPosition) {
				getSupportActionBar().setSelectedNavigationItem(pPosition);
				mViewPager.setCurrentItem(pPosition);

                // fragments created by the pager are tagged "android:switcher:<pager id>:<position>"
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.analysis_pager + ":" + pPosition);
                // The pager may not have created the fragment for this position yet, so a null
                // result is skipped. A fragment that exists gets the activity's current record,
                // which may have been replaced through setSampleRecord, and then has its list
                // rebound. The cast assumes every page fragment is an AnalysisFragment.
                if (fragment != null) {
                    ((AnalysisFragment)fragment).mSampleRecord = mSampleRecord;
                    ((AnalysisFragment)fragment).getAdapter().notifyDataSetChanged();
                }
			}});

        // The sync runs on every creation, including each recreation after rotation.
        new BiologyAnalysisSync(this, mEnvironment).execute();
	}
	
	/**
	 * Builds the intent that onCreate expects, with the record serialized under EXTRA_RECORD.
	 */
	public static Intent newInstance(Context pContext, SampleRecord pSampleRecord) {
		Intent i = new Intent(pContext, AnalysisPagerActivity.class);

		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_RECORD, pSampleRecord);
		i.putExtras(bundle);
		
		return i;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_analysis_pager, menu);
        // The call action is hidden when the environment has no emergency phone. Selecting it is
        // not handled in this class, so it falls through to the superclass.
        if (mEnvironment.getEmergencyPhone() == null)
            menu.findItem(R.id.action_apps_call).setVisible(false);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here, and it ends the screen the same way Back does.
        switch (item.getItemId()) {
            case android.R.id.home:
                returnAnalysis();
                return true;
    	}

    	return super.onOptionsItemSelected(item);
	}

    @Override
    public void onBackPressed() {
        // Back replaces the default finish so that the record is always returned with RESULT_OK.
        returnAnalysis();
    }

    @Override
    public void onRefresh() {
        // Reruns the same sync. The spinner that the gesture turned on is turned off by the task's
        // callbacks.
        new BiologyAnalysisSync(this, mEnvironment).execute();
    }

	/**
	 * Returns the activity's current record, including any record set through setSampleRecord, so
	 * the caller sees the changes made in the pages.
	 */
	private void returnAnalysis() {
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_RECORD, mSampleRecord);
		Intent i = new Intent();
		i.putExtras(bundle);

		setResult(RESULT_OK, i);
		finish();
	}

	
	/**
	 * Row click handler. The clicked view's tag must hold that row's BiologyAnalysisBeans, which
	 * is passed on to the detail screen.
	 */
	public void detailActivity(View pView) {
		BiologyAnalysisBeans beans = (BiologyAnalysisBeans) pView.getTag();
		Intent detailIntent = AnalysisDetailActivity.newIntance(this, mEnvironment, beans);
		startActivity(detailIntent);
	}

    /**
     * A record set here reaches a page fragment on the next page change, and the caller when the
     * screen is left.
     */
    public void setSampleRecord(SampleRecord pSampleRecord) {
        mSampleRecord = pSampleRecord;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under EXTRA_RECORD so that onCreate's saved-state branch restores it.
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * Because the class is static, it holds no implicit reference to the activity and reaches it
     * only by casting getContext(). That cast assumes the task was built with an
     * AnalysisPagerActivity.
     */
    static class BiologyAnalysisSync extends PadAsyncTask<Void, Void, Void> {

        BiologyAnalysisSync(Activity pActivity, Environment pEnvironment) {
            super(pActivity, pEnvironment);
        }

        @Override
        protected Void doIt(Void... pParams) throws DaoException, LoginException, UpdateException, ResetException {
            // The returned analyses are not used here. An HTTP error status is swallowed so that
            // doIt returns normally, while DAO, login, update and reset exceptions propagate to
            // the base task.
            try {
                new BiologyAnalysisDaoImpl(getContext()).findByLaboratory(getEnvironment(), getEnvironment().getLaboratoryPerformerPK());
            }
            catch (HttpStatusCodeException e) {
                // HTTP error status is ignored
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(Void result) {
            AnalysisPagerActivity activity = (AnalysisPagerActivity) getContext();
            activity.mSwipeRefresh.setRefreshing(false);
        }


        @Override
        protected void onFailExecute(Exception e) {

            // The context is checked before the spinner is touched, and the base failure handling
            // runs in either case.
            if (getContext() != null) {
                AnalysisPagerActivity activity = (AnalysisPagerActivity) getContext();
                activity.mSwipeRefresh.setRefreshing(false);
            }

            super.onFailExecute(e);
        }

        /**
         * This handler and the update, reset and disable handlers below all stop the spinner first
         * and then delegate to the base task.
         */
        @Override
        protected void onLoginFailExecute(LoginException e) {
            AnalysisPagerActivity activity = (AnalysisPagerActivity) getContext();
            activity.mSwipeRefresh.setRefreshing(false);
            super.onLoginFailExecute(e);
        }

        @Override
        protected void onUpdateException(UpdateException e) {
            AnalysisPagerActivity activity = (AnalysisPagerActivity) getContext();
            activity.mSwipeRefresh.setRefreshing(false);
            super.onUpdateException(e);
        }

        @Override
        protected void onResetException(ResetException e) {
            AnalysisPagerActivity activity = (AnalysisPagerActivity) getContext();
            activity.mSwipeRefresh.setRefreshing(false);
            super.onResetException(e);
        }

        @Override
        protected void onDisableException(DisableException e) {
            AnalysisPagerActivity activity = (AnalysisPagerActivity) getContext();
            activity.mSwipeRefresh.setRefreshing(false);
            super.onDisableException(e);
        }
    }
}
