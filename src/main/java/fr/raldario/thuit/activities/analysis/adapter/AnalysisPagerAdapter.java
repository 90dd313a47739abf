/*
 * Supplies a three-page pager of the lexicon, patient and recent analysis fragments, each built
 * from the same sample record. getItem, getPageTitle and getPageIcon map positions 0, 1 and 2 to a
 * fragment, a string and a drawable in the same order, and getCount fixes the page count at 3. All
 * four must change together when a page is added or moved.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.AnalysisFragment;
import fr.raldario.thuit.activities.analysis.AnalysisLexiqueFragment;
import fr.raldario.thuit.activities.analysis.AnalysisPatientFragment;
import fr.raldario.thuit.activities.analysis.AnalysisRecentFragment;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;

public class AnalysisPagerAdapter extends FragmentPagerAdapter {

	private Context mContext;
	private SampleRecord mSampleRecord;

	public AnalysisPagerAdapter(FragmentManager fm,
			Context pContext, Environment pEnvironment,
			SampleRecord pSampleRecord) {
		super(fm);
		mContext = pContext;
		mSampleRecord = pSampleRecord;
	}

	@Override
	public AnalysisFragment getItem(int position) {
		// A fresh Bundle is built per call and carries the record under the key the fragments read
		// it from; FragmentPagerAdapter calls getItem only when the FragmentManager does not
		// already hold that page's fragment.
		Bundle args = new Bundle();

		args.putSerializable("fr.raldario.thuit.activities.analysis.AnalysisFragment.record", mSampleRecord);

		switch (position) {
		case 0:
			return (AnalysisFragment) Fragment.instantiate(mContext, AnalysisLexiqueFragment.class.getName(), args);
		case 1:
			return (AnalysisFragment) Fragment.instantiate(mContext, AnalysisPatientFragment.class.getName(), args);
		case 2:
			return (AnalysisFragment) Fragment.instantiate(mContext, AnalysisRecentFragment.class.getName(), args);
		// Positions outside 0..2 give null; getCount keeps the pager from asking for them.
		default:
			return null;
		}

	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case 0:
				return mContext.getString(R.string.analysis_pager_tab_lexique);
			case 1:
				return mContext.getString(R.string.analysis_pager_tab_patient);
			case 2:
				return mContext.getString(R.string.analysis_pager_tab_recent);
			default:
				return super.getPageTitle(position);
		}
	}

	@Override
	public int getCount() {
		return 3;
	}

	public int getPageIcon(int position) {
		switch (position) {
		case 0:
			return R.drawable.ic_menu_exam_lexique;
		case 1:
			return R.drawable.ic_menu_exam_patient;
		case 2:
			return R.drawable.ic_menu_exam_last;
		default:
			// 0 means no icon for positions outside the three pages.
			return 0;
		}
	}

}
