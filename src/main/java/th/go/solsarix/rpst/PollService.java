/*
 * Runs Poller.run in the background through JobScheduler. schedule registers a persisted periodic
 * job under JOB_ID unless one with that id is already pending. Each time the job fires, onStartJob
 * hands the poll to a new thread, which reports completion itself. pollNow runs the same poll on a
 * plain thread, outside the scheduler.
 */
package th.go.solsarix.rpst;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Periodic background job (~15 min) that runs one Poller round on a worker thread.
 */
public class PollService extends JobService {
    static final int JOB_ID = 1;

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    Poller.run(getApplicationContext());
                } finally {
                    // Sits in finally so the job is released even when the poll throws; passing
                    // false asks for no retry of this run, and the periodic schedule carries on.
                    jobFinished(params, false);
                }
            }
        }).start();
        // True tells JobScheduler the work goes on past this method and lasts until jobFinished is
        // called from the worker thread.
        return true; // still working on it
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true; // reschedule if cancelled
    }

    /** Schedule the ~15-min periodic poll (survives reboots, waits for network) unless already pending. */
    static void schedule(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Returning early keeps a reboot or repeated call from replacing the pending job with the
        // same id and restarting its period.
        for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return;
        // 900000 ms is 15 minutes, the shortest period JobScheduler accepts for a periodic job.
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, PollService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)                       // survive reboots
                .setPeriodic(900000L)
                .build());
    }

    /** Kick a poll now on a background thread. */
    static void pollNow(final Context context) {
        new Thread(new Runnable() {
            // Nothing needs finishing here; because Poller.run is synchronized, this waits if a
            // scheduled poll is already in progress.
            @Override public void run() { Poller.run(context.getApplicationContext()); }
        }).start();
    }
}
