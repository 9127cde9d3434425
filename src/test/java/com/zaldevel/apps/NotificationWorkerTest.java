/*
 * Exercises NotificationWorker and NotificationScheduler against the catalog server. Its apps.json
 * and notifications.json bodies come from UPDATE and NOTIFICATIONS. The worker is built directly
 * with bare WorkerParameters and run synchronously through doWork. Posted titles, alarms held by
 * ShadowAlarmManager and the tracker's keys then show what the run did. The default Locale and the
 * exact-alarm permission are global, so restore resets both after each test.
 */
package com.zaldevel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NotificationWorkerTest {

    /**
     * Four entries, one per case: a past active item, a far-future active item, an inactive past
     * item, and an active item with an empty time. Only the first ever posts, and only the second
     * can get an alarm.
     */
    static final String NOTIFICATIONS = "{\"notifications\":["
            + "{\"title_en\":\"Due\",\"title_it\":\"Scaduta\",\"message_en\":\"Now\",\"url\":\"https://due.example\","
            + "\"scheduledAt\":\"01.01.2025 10:00\",\"active\":true},"
            + "{\"title_en\":\"Future\",\"message_en\":\"Later\",\"scheduledAt\":\"01.01.2099 09:30\",\"active\":true},"
            + "{\"title_en\":\"Off\",\"message_en\":\"Inactive\",\"scheduledAt\":\"01.01.2025 10:00\",\"active\":false},"
            + "{\"title_en\":\"Timeless\",\"message_en\":\"No time\",\"scheduledAt\":\"\",\"active\":true}]}";
    /**
     * Uses versionCode 8 for this app's own package. That is above the 7 which
     * SettingsActivityTest treats as up to date, so it reads as an update.
     */
    static final String UPDATE = "{\"apps\":[{\"packageName\":\"com.zaldevel.apps\",\"name\":\"ZaldeVel Apps\","
            + "\"versionCode\":8,\"versionName\":\"1.0.8\",\"changelog\":\"Faster\"}]}";

    @Rule
    public final CatalogServer catalog = new CatalogServer();

    private final Application context = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
        // Turns the exact-alarm permission back off, since one test enables it.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
    }

    @Test
    public void startSchedulesOnePeriodicCheckAndBroadcastsUpdatesInTheLocaleLanguage() throws Exception {
        catalog.put("/apps.json", UPDATE);
        Locale.setDefault(Locale.ITALIAN);
        MainActivity activity = TestApp.launch(new Intent(Intent.ACTION_MAIN)).get();
        // With the Italian locale the update title comes out in Italian. Waiting for it shows that
        // launching MainActivity already ran a check.
        TestApp.waitFor(() -> titles().contains("ZaldeVel Apps — Nuovo aggiornamento disponibile"));

        WorkManager workManager = WorkManager.getInstance(context);
        List<WorkInfo> periodic = workManager.getWorkInfosForUniqueWork("notification_periodic").get();
        assertEquals(1, periodic.size());
        // Scheduling again must keep the existing periodic work, since its id is unchanged. The
        // one-time work must exist, and there must still be only one notification.
        NotificationScheduler.schedule(activity);
        assertEquals(periodic.get(0).getId(), workManager.getWorkInfosForUniqueWork("notification_periodic").get().get(0).getId());
        assertFalse(workManager.getWorkInfosForUniqueWork("notification_one_time").get().isEmpty());
        assertEquals(1, titles().size());
    }

    @Test
    public void workerFiresDueSchedulesFutureCleansUpAndRecordsTheFetch() {
        catalog.put("/apps.json", UPDATE).put("/notifications.json", NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        NotificationTracker tracker = new NotificationTracker(context);
        // Marks a key that is absent from the served list, so the run's cleanup is expected to
        // drop it.
        tracker.markTriggered("01.01.2020 10:00|Deleted");

        // doWork runs on the test thread. Idling afterwards drains the main looper before any
        // results are read.
        assertEquals(ListenableWorker.Result.success(), worker().doWork());
        TestApp.idle();

        // The update comes first, then only the past active entry. The future, inactive and
        // time-less entries post nothing.
        assertEquals(List.of("ZaldeVel Apps — New update available", "Due"), titles());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The single alarm must fire at the millis NotificationItem computes for the future
        // entry's time string, so the worker and the item must parse times the same way.
        assertEquals(new NotificationItem("Future", "", "", "", "", "", "", "01.01.2099 09:30", true).getScheduledEpochMillis(),
                scheduled.get(0).triggerAtTime);
        assertFalse(tracker.isTriggered("01.01.2020 10:00|Deleted"));
        // A fired key is recorded as its scheduled string and English title, joined by a pipe.
        assertTrue(tracker.isTriggered("01.01.2025 10:00|Due"));
        assertTrue(tracker.getLastFetchMillis() > 0);
    }

    @Test
    public void futureNotificationGetsNoAlarmWithoutExactAlarms() {
        // No apps.json is served and exact alarms stay off, so only the due entry posts and no
        // alarm is set.
        catalog.put("/notifications.json", NOTIFICATIONS);
        worker().doWork();
        TestApp.idle();
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(List.of("Due"), titles());
    }

    @Test
    public void aRunThatCannotFetchTheListsFiresNothingAgainLater() {
        catalog.put("/apps.json", UPDATE).put("/notifications.json", NOTIFICATIONS);
        worker().doWork();
        TestApp.idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing the posted notifications leaves the tracker alone, so later runs are judged
        // only by what they newly post.
        manager.cancelAll();

        // Pointing the catalog URL at a path where nothing is served makes this run's fetches
        // fail.
        System.setProperty(UpdateChecker.CATALOG_URL_PROPERTY, catalog.url() + "offline/");
        worker().doWork();
        System.setProperty(UpdateChecker.CATALOG_URL_PROPERTY, catalog.url());
        // With the lists back, this run must post nothing. That holds only if the failed run did
        // not clear the keys already marked as fired.
        worker().doWork();
        TestApp.idle();
        assertTrue(titles().isEmpty());
    }

    private NotificationWorker worker() {
        // Bare parameters: a random id, empty input, no tags, zero attempts and generation, and
        // null executors, factory and updaters. This is enough for calling doWork directly.
        return new NotificationWorker(context, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The titles come back in the order the shadow recorded the posts, which the list
        // comparisons rely on.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        return titles;
    }
}
