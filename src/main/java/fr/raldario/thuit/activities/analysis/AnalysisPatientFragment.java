/*
 * Supplies the pager page that shows the current appointment together with the same patient's
 * earlier appointments. The adapter is built lazily on first request, and the patient's history is
 * read synchronously from the local SQL DAO.
 */
package fr.raldario.thuit.activities.analysis;

import android.util.Log;
import android.widget.Toast;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.PatientBioAnalysisAdapter;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.util.List;

public class AnalysisPatientFragment extends AnalysisFragment {
	private static final String TAG = "fr.raldario";
	
	private PatientBioAnalysisAdapter mAdapter;
	private List<AppointmentBeans> mPastAppointments;

	public AnalysisPatientFragment() {}
	
	/**
	 * The adapter is built only once. It needs mSampleRecord to be set first, for example by the
	 * pager activity. If the DAO fails, a toast is shown and the adapter receives a null list, and
	 * because mAdapter is then non-null, the query is never retried.
	 */
	@Override
	public PatientBioAnalysisAdapter getAdapter() {
		if (mAdapter == null) {
			AppointmentBeans appointment = mSampleRecord.getAppointment();
			mAdapter = new PatientBioAnalysisAdapter(getActivity(), mEnvironment, appointment);
			
			if (mPastAppointments == null) {
				try {
					// The lookup uses the primary key of the appointment's patient and runs on the
					// calling thread.
					List<AppointmentBeans> pastAppointments = new AppointmentDaoImpl(getActivity())
							.findByPatient(mEnvironment, appointment.getPatient().getPK());
					mPastAppointments = pastAppointments;
					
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
