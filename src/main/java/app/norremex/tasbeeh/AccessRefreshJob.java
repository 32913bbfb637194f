/*
 * Keeps a periodic background check of paid access running while a signed-in session is stored.
 * ensureScheduled registers one persisted six-hourly job that needs any network. onStartJob runs
 * PaidAccess.status() on a worker thread. Back on the main thread it reschedules prayer alerts,
 * refreshes the widget and finishes the job, asking for a retry when the check threw. activeJob
 * ties each posted result to its own run, so a run that was stopped never reports completion.
 */
package app.norremex.tasbeeh;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public final class AccessRefreshJob extends JobService {
	private static final int JOB_ID = 4182;
	private final Handler main = new Handler(Looper.getMainLooper());
	private JobParameters activeJob;

	static void ensureScheduled(Context context) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		// Returns early while the job is pending, so repeated calls leave the existing schedule
		// and its period alone.
		if (scheduler.getPendingJob(JOB_ID) != null) return;
		scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context,
			AccessRefreshJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
			.setPeriodic(TimeUnit.HOURS.toMillis(6)).setPersisted(true).build());
	}

	@Override public boolean onStartJob(JobParameters parameters) {
		if (!AccountActivity.hasSavedSession(this)) return false;
		activeJob = parameters;
		new Thread(() -> {
			boolean failed = true;
			try {
				new PaidAccess(getApplicationContext()).status();
				failed = false;
			} catch (Exception ignored) {}
			boolean retry = failed;
			main.post(() -> {
				if (activeJob != parameters) return;
				activeJob = null;
				PrayerAlerts.schedule(this);
				PrayerWidget.refresh(this);
				jobFinished(parameters, retry);
			});
		}, "paid-access-refresh").start();
		return true;
	}

	@Override public boolean onStopJob(JobParameters parameters) {
		if (activeJob == parameters) activeJob = null;
		// Returning true asks the scheduler to run the job again later.
		return true;
	}
}
