// Stand-in for Firebase JobDispatcher's GooglePlayDriver: schedules jobs on a main-looper Handler, one per tag, and runs their JobService when due and its constraints are met.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;

public final class GooglePlayDriver implements Driver {
    private static final String TAG = "FJD.GooglePlayDriver";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Jobs are held only in this static map and are lost with the process, unlike the library,
     * where Google Play services keeps them.
     */
    private static final Map<String, Scheduled> JOBS = new HashMap<>();
    private final Context context;

    private static final class Scheduled {
        final Job job;
        final Context context;
        Runnable due;
        JobService running;
        int retries;

        Scheduled(Job job, Context context) {
            this.job = job;
            this.context = context;
        }
    }

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int schedule(Job job) {
        MAIN.post(() -> {
            Scheduled old = JOBS.get(job.tag);
            if (old != null && !job.replaceCurrent) return;
            if (old != null) {
                MAIN.removeCallbacks(old.due);
                if (old.running != null) stop(old);
            }
            Scheduled scheduled = new Scheduled(job, context);
            JOBS.put(job.tag, scheduled);
            runIn(scheduled, windowStart(job));
        });
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    private static int windowStart(Job job) {
        return job.trigger instanceof JobTrigger.ExecutionWindowTrigger ? ((JobTrigger.ExecutionWindowTrigger) job.trigger).getWindowStart() : 0;
    }

    private static void runIn(Scheduled scheduled, int seconds) {
        scheduled.due = () -> run(scheduled);
        MAIN.postDelayed(scheduled.due, seconds * 1000L);
    }

    private static void run(Scheduled scheduled) {
        if (JOBS.get(scheduled.job.tag) != scheduled) return;
        // Unmet constraints are polled again every 30 seconds.
        if (!constraintsMet(scheduled.context, scheduled.job.constraints)) {
            runIn(scheduled, 30);
            return;
        }
        try {
            // Makes the JobService by reflection and attaches a context itself, rather than the
            // system binding to it as a Service as in the library. The service therefore needs a
            // no-argument constructor.
            JobService service = scheduled.job.service.getDeclaredConstructor().newInstance();
            service.attach(scheduled.context);
            scheduled.running = service;
            Log.d(TAG, "start " + scheduled.job.tag + " on " + scheduled.job.service.getName());
            if (!service.onStartJob(scheduled.job)) done(scheduled, false);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "cannot start " + scheduled.job.service.getName(), e);
            JOBS.remove(scheduled.job.tag);
        }
    }

    private static void stop(Scheduled scheduled) {
        JobService service = scheduled.running;
        scheduled.running = null;
        service.onStopJob(scheduled.job);
        service.onDestroy();
    }

    static void finished(JobService service, JobParameters job, boolean needsReschedule) {
        MAIN.post(() -> {
            Scheduled scheduled = JOBS.get(job.getTag());
            if (scheduled != null && scheduled.running == service) done(scheduled, needsReschedule);
        });
    }

    private static void done(Scheduled scheduled, boolean needsReschedule) {
        scheduled.running.onDestroy();
        scheduled.running = null;
        Log.d(TAG, "finished " + scheduled.job.tag + (needsReschedule ? ", retry" : ""));
        if (needsReschedule) {
            runIn(scheduled, scheduled.job.retryStrategy.backoffSeconds(++scheduled.retries));
        } else if (scheduled.job.recurring) {
            scheduled.retries = 0;
            runIn(scheduled, windowStart(scheduled.job));
        } else {
            JOBS.remove(scheduled.job.tag);
        }
    }

    private static boolean constraintsMet(Context context, int constraints) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        if ((constraints & Constraint.ON_ANY_NETWORK) != 0 && !connected) return false;
        if ((constraints & Constraint.ON_UNMETERED_NETWORK) != 0 && (!connected || connectivity.isActiveNetworkMetered())) return false;
        if ((constraints & Constraint.DEVICE_CHARGING) != 0) {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }
        return true;
    }
}
