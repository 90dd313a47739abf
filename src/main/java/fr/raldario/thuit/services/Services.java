/*
 * Builds the job instances the android-job scheduler asks for by tag, and schedules the three
 * periodic jobs those tags name. create and startJobs must use the same tag strings: create
 * returns null for a tag it does not know, so that job cannot run. Each request needs a connected
 * network. setUpdateCurrent(true) makes a repeated startJobs call replace the job already
 * scheduled under that tag instead of adding another one.
 */
package fr.raldario.thuit.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

public class Services implements JobCreator {
	@Nullable
	@Override
	public Job create(@NonNull String tag) {
		// The switch matches the exact tag string that each request in startJobs is built with.
		switch (tag) {
            case SyncService.TAG:
                return new SyncService();
			case "job_record_tag":
				return new RecordService();
            case "job_purge_tag":
                return new PurgeService();
		}

		return null;
	}

	public static void startJobs(@NonNull final Context pContext) {
		// Runs about every 15 minutes, with a 5 minute flex window at the end of each period in
		// which the scheduler may start it.
		final JobRequest.Builder request = new JobRequest.Builder(SyncService.TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15L), TimeUnit.MINUTES.toMillis(5))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setUpdateCurrent(true);

		request.build().schedule();

        final JobRequest.Builder recordRequest = new JobRequest.Builder("job_record_tag")
                .setPeriodic(TimeUnit.MINUTES.toMillis(15L), TimeUnit.MINUTES.toMillis(5))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setUpdateCurrent(true);

        recordRequest.build().schedule();

        // Daily period with a 12 hour flex window, so the purge may start anywhere in the second
        // half of each day-long period.
        final JobRequest.Builder purgeRequest = new JobRequest.Builder("job_purge_tag")
                .setPeriodic(TimeUnit.DAYS.toMillis(1L), TimeUnit.HOURS.toMillis(12L))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setUpdateCurrent(true);

        purgeRequest.build().schedule();
	}
}
