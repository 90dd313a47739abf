/*
 * Runs as a periodic background job that sends local data to the server, fetches server data and
 * then tells the app about it. onRunJob calls the steps in a fixed order: pending sampler,
 * analysis results, videos, then orders, followed by the log upload and the last-download stamp. A
 * step that throws skips every later step, and the run fails. A sampler handed over through the
 * static sampler method waits in a shared volatile field until a run uploads it. Updates reach the
 * UI through broadcasts and, while the app is in the background, a notification.
 */
package fr.raldario.thuit.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evernote.android.job.Job;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.rest.VideoDaoImpl;
import fr.raldario.core.dao.rest.VideoSeenDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.rest.SamplerDaoImpl;

import java.util.Date;
import java.util.List;

public class SyncService extends Job {
	public static final String SYNC_ORDER = "SYNC_ORDER";

    private static final String NOTIFICATION_ID = "notificationId";
    /**
     * Serves as the fixed notification id, so each new results notification replaces the previous
     * one, and as the extra value of every broadcast.
     */
    private static final int ANALYSIS_RESULT_NOTIFICATION = -1;
    private static final String ANALYSIS_RESULT_CHANNEL = "analysis_results";

	public static final String BROADCAST_BADGE = "fr.raldario.thuit.BADGE";

	public static final String TAG = "job_sync_tag";

	/**
	 * Pending sampler to upload; sampler() writes it, and synchronizeSampler clears it only after
	 * that exact instance has been sent.
	 */
	private static volatile SamplerBeans mSampler;

	@NonNull
	@Override
	protected Result onRunJob(@NonNull Params params) {
		Log.wtf("SLC_SERVICE", "onStartJob SyncService");

		// Without a ThuitApplication or its environment, nothing is synced and the run reports
		// failure.
		if(getContext().getApplicationContext() instanceof ThuitApplication) {
			Environment environment = ((ThuitApplication) getContext().getApplicationContext()).getEnvironment();
			if (environment != null) {
				Logger.log(LogLevel.DEBUG, getContext(), environment, "Synchronisation data executée", getClass(), "onRunJob");
				// Most steps catch their own DAO errors; anything else thrown here skips the
				// remaining steps, so the last-sync date is only updated after every earlier step
				// has returned.
				try {
					synchronizeSampler(environment);
					synchronizeAnalysiseResult(environment);
					synchronizeVideo(environment);
					synchronizeOrder(environment);
					Logger.uploadLogFile(getContext(), environment);
					updateLastSync(environment);

					return Result.SUCCESS;
				} catch (Exception e) {
                    // pas de log ici
				}
			}
		}
		return Result.FAILURE;
	}
	
	/**
	 * Synchronized with the compare-and-clear in synchronizeSampler, so a sampler stored during an
	 * upload is not wiped by that upload's cleanup.
	 */
	public static synchronized void sampler(SamplerBeans pSampler) {
		mSampler = pSampler;
	}

	private void synchronizeSampler(Environment pEnvironment) {
		// synchro current sampleur si besoin
		final SamplerBeans sampler = mSampler;
		if(sampler == null) {
			return;
		}
		try {
			new SamplerDaoImpl(getContext()).update(pEnvironment, sampler);
			// Clears only if no newer sampler arrived meanwhile; on a DaoException the field is
			// left as it is and the next run sends it again.
			synchronized (SyncService.class) {
				if (mSampler == sampler) {
					mSampler = null;
				}
			}
		} catch (DaoException ignore) {
		}
	}

	private void synchronizeAnalysiseResult(final Environment pEnvironment) {
		if(!pEnvironment.getParams().isAnalysisResultActive()) {
			return; // inactif
		}

		// Stays null when there is no office, and is then passed as null to the count.
		String offreServerPK = null;
		if (pEnvironment.getOffice() != null) {
			offreServerPK = pEnvironment.getOffice().getServerPK();
		}

		try {
			// Fetches this sampler's results from the server; this method only logs each one.
			final List<AnalysisResultHeaderBeans> findTaskPatientList = new fr.raldario.thuit_core.dao.rest.AnalysisResultHeaderDaoImpl(getContext())
					.findBySampler(pEnvironment, pEnvironment.getSampler().getServerPK());

			for(AnalysisResultHeaderBeans result : findTaskPatientList) {
				Logger.log(LogLevel.DEBUG, getContext(), pEnvironment, "Result recevied " + result.getResultSglPk() + " (" + result.getId() + ")", getClass(), "synchronizeAnalysiseResult");
			}

			fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl dao = new fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl(getContext());
			// Counts the local results for this sampler and office with the flag set to false;
			// this number becomes the notification text and badge.
			final long count = dao.count(pEnvironment, pEnvironment.getSampler().getServerPK(),
					offreServerPK, Boolean.FALSE);

			// Notifies only when the server sent at least one result, the local count is positive
			// and no ThuitActivity is in the foreground; for example, 0 results fetched means no
			// notification even if the count is 3.
			if (findTaskPatientList.size() > 0 && count > 0 && !ThuitActivity.isInForeground(getContext())) {
				Notification notification = createAnalysisResultNotification(count);
				NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(ANALYSIS_RESULT_NOTIFICATION, notification);

				sendBroadcast(BROADCAST_BADGE);
			}
		} catch (DaoException ignore) {
		}
	}

	private void synchronizeOrder(Environment pEnvironment) {
		List<OrderHeaderBeans> listNotSync;
		try {
			// If the unsent orders cannot be read, the step ends without broadcasting.
			listNotSync = new fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl(getContext()).findNotSync(pEnvironment);
		} catch (DaoException e) {
			Log.wtf(SyncService.TAG, "erreur synchronizeOrder", e);
			return;
		}

		if(!listNotSync.isEmpty()) {
			// Each order is sent on its own: one that fails is logged, and the loop goes on with
			// the next.
			for (OrderHeaderBeans order : listNotSync) {
				try {
					new fr.raldario.thuit_core.dao.rest.OrderHeaderDaoImpl(getContext()).create(pEnvironment, order);
				} catch (Exception pE) {
                    Log.wtf(SyncService.TAG, "erreur synchronizeOrder", pE);
				}
			}

			// Sent whenever there were unsent orders, even if every upload failed.
			sendBroadcast(SYNC_ORDER);
		}
	}


	private void synchronizeVideo(Environment pEnvironment){
	    // Nothing here catches exceptions, so a runtime error from either lookup reaches onRunJob
	    // and skips the order sync, the log upload and the last-sync update.
	    VideoDaoImpl videoDao = new VideoDaoImpl(getContext());
	    videoDao.find(pEnvironment);
	    VideoSeenDaoImpl videoSeenDao = new VideoSeenDaoImpl(getContext());
	    videoSeenDao.find(pEnvironment);
        // The badge broadcast goes out on every run that gets this far, whatever the two lookups
        // returned.
        sendBroadcast(BROADCAST_BADGE);
    }

	@SuppressWarnings("deprecation")
	private void updateLastSync(Environment pEnvironment) {
		// Looks for the sampler's existing last-download key so the date is updated in place
		// rather than added twice.
		UserKeyBeans keyBeans = null;
		for(UserKeyBeans key : pEnvironment.getSampler().getKeys()) {
			if(key.getFormFieldId().equals(UserKeyBeans.KEY_LAST_DOWNLOAD)) {
				keyBeans = key;
				break;
			}
		}
		// If there is no key yet, a date-typed key for the current user is created and attached to
		// the sampler, so the save below stores it.
		if (keyBeans == null) {
			keyBeans = new UserKeyBeans();
			keyBeans.setUser(pEnvironment.getUser());
			keyBeans.setUserId(Long.valueOf(pEnvironment.getUser().getServerPK()));
			keyBeans.setTypeId(UserKeyBeans.KEY_TYP_DATE);
			keyBeans.setFormFieldId( UserKeyBeans.KEY_LAST_DOWNLOAD);
			pEnvironment.getSampler().getKeys().add(keyBeans);
		}
		// The current device time marks the last successful sync.
		keyBeans.setDataDate(new Date());
		try {
			new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(getContext()).save(pEnvironment, pEnvironment.getSampler());
		}
		catch(DaoException e) {
			// Save errors are only reported to Crashlytics; the job still ends as a success.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

    private Notification createAnalysisResultNotification(long count) {
        // Since Android 8 a notification shows only on a channel; creating it again changes nothing.
        NotificationManagerCompat.from(getContext()).createNotificationChannel(new NotificationChannelCompat.Builder(ANALYSIS_RESULT_CHANNEL,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(getContext().getString(R.string.notification_analysis_result_title)).build());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), ANALYSIS_RESULT_CHANNEL);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(getContext().getString(R.string.notification_analysis_result_title));
        // The long count is cast to int both to pick the plural text and to set the badge number;
        // for example, a count of 3 yields the text for 3 and a badge of 3.
        builder.setContentText(getContext().getResources().getQuantityString(R.plurals.notification_analysis_result, (int) count, count));
        builder.setNumber((int) count);

        return builder.build();
    }

    public void sendBroadcast(final String pAction) {
		Intent intent = new Intent(pAction);
		// The action name doubles as the extra key, with the notification id as its value.
		intent.putExtra(pAction, ANALYSIS_RESULT_NOTIFICATION);
		getContext().sendBroadcast(intent);
	}
}
