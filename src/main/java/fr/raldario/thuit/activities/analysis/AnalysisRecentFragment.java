/*
 * Supplies the pager page that shows the current appointment next to the three latest appointments
 * of the current sampler. The adapter is built lazily on first request, with a synchronous read
 * from the local SQL DAO.
 */
package fr.raldario.thuit.activities.analysis;

import android.util.Log;
import android.widget.Toast;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.RecentBioAnalysisAdapter;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.util.List;

public class AnalysisRecentFragment extends AnalysisFragment {
	private static final String TAG = "fr.raldario";
	
	private RecentBioAnalysisAdapter mAdapter;
	private List<AppointmentBeans> mPastAppointments;

	public AnalysisRecentFragment() {}
	
	/**
	 * The adapter is built only once and needs mSampleRecord to be set first. If the DAO fails, a
	 * toast is shown and the adapter receives a null list that is never reloaded.
	 */
	@Override
	public RecentBioAnalysisAdapter getAdapter() {
		if (mAdapter == null) {
			AppointmentBeans appointment = mSampleRecord.getAppointment();
			mAdapter = new RecentBioAnalysisAdapter(getActivity(), mEnvironment, appointment);
			
			if (mPastAppointments == null) {
				try {
					// Asks for the last 3 appointments, keyed by the sampler's server primary key
					// and not by the patient.
					List<AppointmentBeans> findLast = new AppointmentDaoImpl(getActivity())
							.findLast(mEnvironment, mEnvironment.getSampler().getServerPK(), 3);
					mPastAppointments = findLast;
				} catch (DaoException e) {
					Log.e(TAG, "Erreur lors du chargement des examens", e);
					Toast.makeText(getActivity(), R.string.analysis_pager_error_load_analysis, Toast.LENGTH_SHORT).show();
				}
			}
			
			mAdapter.setPastAppointments(mPastAppointments);
		}
		
		return mAdapter;
	}
}
