/*
 * Calls NotificationAlarmReceiver.onReceive directly with intents built by receive. Each test then
 * inspects what the shadow NotificationManager recorded and the PendingIntent each notification
 * carries. The tests cover posting once per key, a blank title, a blank URL and a null key. They
 * also cover an update notification whose tap opens MainActivity on the Apps tab with a details
 * dialog, both on a cold launch and through newIntent on a running activity. That last path serves
 * AppsFragmentTest.APPS so the activity can find the app after the tap.
 */
package com.zaldevel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmReceiverTest {

    @Rule
    public final CatalogServer catalog = new CatalogServer();

    /**
     * Notifications pile up across calls within one test, so each count includes earlier posts
     * from the same test.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void postsEachKeyOnceWithTitleBigTextAndIconAndItsUrlOnTap() {
        receive("k1", "Title", "Message", "https://news.example", null);
        // Same key with a different title: this second call must be ignored, so the stored
        // notification keeps the first title.
        receive("k1", "Title again", "Message", "https://news.example", null);

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("scheduled_notifications", notification.getChannelId());
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // The saved intent is what the content PendingIntent starts when the notification is
        // tapped.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://news.example", tap.getDataString());
    }

    @Test
    public void nothingWithoutATitleAndTheAppWithoutAUrl() {
        // An empty title posts nothing and also leaves the key unmarked, so a later call with a
        // title for the same key still posts.
        receive("k2", "", "Message", null, null);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertFalse(new NotificationTracker(context).isTriggered("k2"));

        // A URL of only spaces counts as no URL. The tap then falls back to MainActivity without a
        // select_tab extra.
        receive("k2", "Title", "Message", " ", null);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertFalse(tap.hasExtra("select_tab"));

        // A null key does not stop posting: the count rises from one to two.
        receive(null, "No key", "Message", null, null);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void updateNotificationTapOpensTheAppsTabWithTheAppsDetails() {
        // Because a package name is given, the tap targets MainActivity rather than the download
        // URL.
        receive("app_update_com.example.tool_3", "Tool — New update available", "Version 0.3", "https://dl.example/t.apk",
                "com.example.tool");
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Installs version 0.2 of the package and serves an app list whose @/ prefixes point at
        // this server, so the details dialog can show the installed version.
        TestApp.install("com.example.tool", 2, "0.2");
        catalog.put("/apps.json", AppsFragmentTest.APPS.replace("@/", catalog.url()));
        MainActivity activity = TestApp.launch(tap).get();
        assertDetailsOf("Tool", activity);

        // Clears the recorded dialogs so the next wait cannot be ended by the dialog from the cold
        // launch.
        ShadowDialog.reset();
        ActivityController<MainActivity> running = TestApp.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(MainActivityTest.section(running.get()) instanceof HomeFragment);
        // Delivering the tap to an activity that is already on Home must also switch it to Apps
        // and open the details.
        running.newIntent(tap);
        assertDetailsOf("Tool", running.get());

        ShadowDialog.reset();
        // A second, identical newIntent must open the details dialog again.
        running.newIntent(tap);
        assertDetailsOf("Tool", running.get());
        assertEquals("Apps", MainActivityTest.title(running.get()));
    }

    private static void assertDetailsOf(String name, MainActivity activity) {
        // Waits because the dialog does not exist right after launch. Callers reset ShadowDialog
        // first, so a dialog from an earlier step cannot end this wait.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(MainActivityTest.section(activity) instanceof AppsFragment);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(name, TestApp.text(details.getWindow().getDecorView(), R.id.dialog_app_name));
        assertEquals("Installed: 0.2", TestApp.text(details.getWindow().getDecorView(), R.id.dialog_app_version));
    }

    private void receive(String key, String title, String message, String url, String packageName) {
        // Every extra is put even when its value is null, so the receiver sees the null cases
        // through the same keys.
        new NotificationAlarmReceiver().onReceive(context, new Intent(context, NotificationAlarmReceiver.class)
                .putExtra(NotificationAlarmReceiver.EXTRA_KEY, key)
                .putExtra(NotificationAlarmReceiver.EXTRA_TITLE, title)
                .putExtra(NotificationAlarmReceiver.EXTRA_MESSAGE, message)
                .putExtra(NotificationAlarmReceiver.EXTRA_URL, url)
                .putExtra(NotificationAlarmReceiver.EXTRA_PACKAGE_NAME, packageName));
    }
}
