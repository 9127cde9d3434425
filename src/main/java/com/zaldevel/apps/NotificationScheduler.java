package com.zaldevel.apps;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Keeps one periodic NotificationWorker queued, so the checks go on while the app is closed.
 */
public final class NotificationScheduler {

    private static final String WORK_NAME = "notification_periodic";
    /** The shortest interval that WorkManager allows. */
    private static final long INTERVAL_MINUTES = 15;

    private NotificationScheduler() {}

    public static void schedule(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                NotificationWorker.class, INTERVAL_MINUTES, TimeUnit.MINUTES)
                .build();
        // KEEP leaves an already queued schedule as it is, so each start does not reset it.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
