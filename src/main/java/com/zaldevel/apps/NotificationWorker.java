/*
 * Runs as a WorkManager job that raises notifications for available app updates and for remote
 * scheduled notifications, all delivered through NotificationAlarmReceiver. Update notices and
 * remote items whose time has passed are broadcast at once, while future remote items get an exact
 * alarm-clock alarm. Each notification has a string key, and the tracker skips keys already
 * triggered. Keys seen in this run collect in currentKeys, which both the update check and the
 * remote loop fill. Stale keys are cleaned up afterward only when both lists were fetched, and the
 * fetch time is then recorded.
 */
package com.zaldevel.apps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NotificationWorker extends Worker {

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        NotificationTracker tracker = new NotificationTracker(ctx);
        // Shared by checkForNewVersion and the remote loop, so it must be filled by both before
        // cleanup reads it.
        Set<String> currentKeys = new HashSet<>();
        long now = System.currentTimeMillis();

        // ---- Local update notification ----
        boolean listsFetched = checkForNewVersion(ctx, tracker, currentKeys);

        // ---- Remote notifications ----
        List<NotificationItem> notifications = NotificationsFetcher.fetchNotifications();
        // A null list means the fetch failed. It is replaced by an empty list so the loop is a
        // no-op, and listsFetched turns false to block cleanup.
        if (notifications == null) {
            listsFetched = false;
            notifications = Collections.emptyList();
        }

        for (NotificationItem n : notifications) {
            // Inactive or unscheduled items leave no key in currentKeys.
            if (!n.isActive()) continue;
            String schedStr = n.getScheduledAt();
            if (schedStr == null || schedStr.isEmpty()) continue;

            // Added even when already triggered, so the cleanup below keeps its key
            String key = n.getKey();
            currentKeys.add(key);

            // Already triggered? skip
            if (tracker.isTriggered(key)) continue;

            long scheduledMillis = n.getScheduledEpochMillis();
            // Zero marks a time that cannot be used. The item is skipped, but its key was already
            // added above, so cleanup keeps it.
            if (scheduledMillis == 0L) continue;

            // With now=1,000,000 and scheduled=999,000, diff is 1,000 and the item fires now. With
            // scheduled=1,060,000, diff is -60,000 and an alarm is set. A diff of exactly 0 fires
            // now.
            long diff = now - scheduledMillis;

            if (diff >= 0) {
                // Time has already passed — fire immediately
                fireImmediate(ctx, n, key);
            } else {
                // Still in the future — schedule exact alarm
                scheduleAlarm(ctx, n, key, scheduledMillis);
            }
        }

        // ---- Cleanup stale keys (deleted notifications) ----
        // Skipped when a list was not fetched: its keys are unknown, and dropping them would fire
        // its shown notifications again.
        if (listsFetched) tracker.cleanupStaleKeys(currentKeys);

        // Record last fetch time
        tracker.setLastFetchMillis(now);

        // Success is returned even when a fetch failed, so WorkManager does not retry this run.
        return Result.success();
    }

    /** Returns false when the update list was not fetched or the check failed. */
    private boolean checkForNewVersion(Context ctx, NotificationTracker tracker,
                                       Set<String> currentKeys) {
        try {
            List<UpdateChecker.UpdateInfo> updates = UpdateChecker.checkAllInstalledAppsForUpdates(ctx);
            // Both a null list and any exception return false. This can happen after some update
            // broadcasts were already sent.
            if (updates == null) return false;
            for (UpdateChecker.UpdateInfo update : updates) {
                // Key is unique per package and versionCode
                String versionKey = "app_update_" + update.packageName + "_" + update.versionCode;

                currentKeys.add(versionKey);
                if (tracker.isTriggered(versionKey)) continue;

                // Only Italian and Bulgarian have their own texts; every other language gets
                // English.
                String lang = Locale.getDefault().getLanguage();
                String title, message;
                if ("it".equals(lang)) {
                    title = update.appName + " — Nuovo aggiornamento disponibile";
                    message = "Versione " + update.versionName + " è disponibile.";
                    if (update.changelog != null && !update.changelog.isEmpty()) {
                        message += "\n\nNovità:\n" + update.changelog;
                    }
                } else if ("bg".equals(lang)) {
                    title = update.appName + " — Налично е ново обновление";
                    message = "Версия " + update.versionName + " е налична.";
                    if (update.changelog != null && !update.changelog.isEmpty()) {
                        message += "\n\nКакво е ново:\n" + update.changelog;
                    }
                } else {
                    title = update.appName + " — New update available";
                    message = "Version " + update.versionName + " is available.";
                    if (update.changelog != null && !update.changelog.isEmpty()) {
                        message += "\n\nWhat's new:\n" + update.changelog;
                    }
                }

                Intent intent = new Intent(ctx, NotificationAlarmReceiver.class);
                intent.putExtra(NotificationAlarmReceiver.EXTRA_KEY, versionKey);
                intent.putExtra(NotificationAlarmReceiver.EXTRA_TITLE, title);
                intent.putExtra(NotificationAlarmReceiver.EXTRA_MESSAGE, message);
                intent.putExtra(NotificationAlarmReceiver.EXTRA_URL, update.downloadUrl);
                intent.putExtra(NotificationAlarmReceiver.EXTRA_PACKAGE_NAME, update.packageName);
                // Updates have no schedule, so the send time stands in as their scheduled time.
                intent.putExtra(NotificationAlarmReceiver.EXTRA_SCHEDULED_MILLIS, System.currentTimeMillis());
                ctx.sendBroadcast(intent);
            }
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    private void fireImmediate(Context ctx, NotificationItem n, String key) {
        Intent intent = new Intent(ctx, NotificationAlarmReceiver.class);
        intent.putExtra(NotificationAlarmReceiver.EXTRA_KEY, key);
        intent.putExtra(NotificationAlarmReceiver.EXTRA_TITLE, n.getLocalizedTitle());
        intent.putExtra(NotificationAlarmReceiver.EXTRA_MESSAGE, n.getLocalizedMessage());
        intent.putExtra(NotificationAlarmReceiver.EXTRA_URL, n.getUrl());
        intent.putExtra(NotificationAlarmReceiver.EXTRA_SCHEDULED_MILLIS, n.getScheduledEpochMillis());
        ctx.sendBroadcast(intent);
    }

    private void scheduleAlarm(Context ctx, NotificationItem n, String key, long scheduledMillis) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager the item is left unscheduled. Its key is not marked here, so a
        // later run reaches it again.
        if (am == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later without exact-alarm permission, future items are not
            // scheduled now. Once their time passes, a later run fires them through fireImmediate.
            if (!am.canScheduleExactAlarms()) {
                // Exact alarms not permitted — skip scheduling
                return;
            }
        }

        Intent intent = new Intent(ctx, NotificationAlarmReceiver.class);
        intent.putExtra(NotificationAlarmReceiver.EXTRA_KEY, key);
        intent.putExtra(NotificationAlarmReceiver.EXTRA_TITLE, n.getLocalizedTitle());
        intent.putExtra(NotificationAlarmReceiver.EXTRA_MESSAGE, n.getLocalizedMessage());
        intent.putExtra(NotificationAlarmReceiver.EXTRA_URL, n.getUrl());
        intent.putExtra(NotificationAlarmReceiver.EXTRA_SCHEDULED_MILLIS, scheduledMillis);

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // The key's hash is the request code, so each key has its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras when a later run reschedules the same key. Two
        // keys with equal hashes would share one PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, key.hashCode(), intent, pendingFlags);

        // setAlarmClock needs a show intent; a dummy broadcast is used for it.
        Intent showIntent = new Intent(ctx, NotificationAlarmReceiver.class); // Dummy for system UI
        // The offset of 10000 keeps this request code apart from the alarm's own.
        PendingIntent showPi = PendingIntent.getBroadcast(ctx, key.hashCode() + 10000, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(scheduledMillis, showPi);
        // setAlarmClock fires at the exact time even in Doze. Setting it again with the same
        // PendingIntent replaces the earlier alarm instead of adding one.
        am.setAlarmClock(info, pi);
    }
}
