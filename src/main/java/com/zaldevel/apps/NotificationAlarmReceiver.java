/*
 * Shows one notification per broadcast, built from string extras. A broadcast is dropped when it
 * has no title or when NotificationTracker has already recorded its key. The key also decides the
 * tap target: app_update_ keys open MainActivity on the Apps tab with the package's detail, other
 * keys open the URL when one is present, and the rest open MainActivity. A partial wake lock
 * capped at ten seconds covers the work and is released in a finally block.
 */
package com.zaldevel.apps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Receives notification broadcasts and displays the notification.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "scheduled_notifications";
    /**
     * Offset added to the key's hash to form the notification id. Java int addition wraps, so a
     * hash near Integer.MAX_VALUE gives a negative id, which notify accepts.
     */
    private static final int NOTIFICATION_ID_BASE = 9000;

    public static final String EXTRA_KEY = "notif_key";
    public static final String EXTRA_TITLE = "notif_title";
    public static final String EXTRA_MESSAGE = "notif_message";
    public static final String EXTRA_URL = "notif_url";
    /** Optional: for app-update notifications, the notification opens
     * MainActivity on the Apps tab and shows the detail for this package. */
    public static final String EXTRA_PACKAGE_NAME = "notif_package_name";
    public static final String EXTRA_SCHEDULED_MILLIS = "notif_scheduled_millis";

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra(EXTRA_KEY);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        String url = intent.getStringExtra(EXTRA_URL);
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);

        // A missing or empty title ends handling before the tracker is touched. Such a broadcast
        // is not recorded, and a later one with the same key can still show.
        if (title == null || title.isEmpty()) return;

        // Hold a WakeLock so the receiver has enough time to build/post notification
        // even if the device screen turned off.
        android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
        android.os.PowerManager.WakeLock wl = null;
        if (pm != null) {
            wl = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "ZaldeVel:NotificationAlarmReceiver");
            // The timeout releases the lock even if the finally block were never reached.
            wl.acquire(10 * 1000L /* 10 seconds */);
        }
        try {
            NotificationTracker tracker = new NotificationTracker(context);
            // The key is marked before posting, so if posting fails it still counts as shown and
            // is not retried. apply() updates the in-memory preferences at once, so another
            // broadcast for the same key handled right after is dropped.
            if (tracker.isTriggered(key)) return;
            tracker.markTriggered(key);

            // Called on every broadcast. Creating a channel whose id already exists is allowed and
            // does not add a second channel.
            createNotificationChannel(context);

            Intent launchIntent;
            // MainActivity builds keys for installed-app updates with the app_update_ prefix. This
            // branch takes priority over the URL, so an update's download URL is not what the tap
            // opens.
            if (key != null && key.startsWith("app_update_")) {
                // App-update notification: open the Apps tab with the app's detail
                launchIntent = new Intent(context, MainActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // These extras are the ones MainActivity reads in onCreate and onNewIntent to
                // switch to Apps and hold the package.
                launchIntent.putExtra("select_tab", "apps");
                if (packageName != null && !packageName.isEmpty()) {
                    launchIntent.putExtra("show_app_detail", packageName);
                }
            } else if (url != null && !url.trim().isEmpty()) {
                // Opens the URL in whatever app handles it. NEW_TASK is needed to start an
                // activity from a receiver context.
                launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                launchIntent = new Intent(context, MainActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // Using the key's hash as request code keeps a separate PendingIntent per key. With
            // one shared code, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier
            // notification's intent. A null key uses 0.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, key != null ? key.hashCode() : 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // A null message becomes empty text. Both strings pass through stripUrlSpans, so only
            // the notification's content intent reacts to a tap.
            CharSequence safeMessage = message != null ? message : "";
            safeMessage = stripUrlSpans(safeMessage);
            CharSequence safeTitle = stripUrlSpans(title);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(safeTitle)
                    .setContentText(safeMessage)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(safeMessage))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);

            // Built from the same hash as the request code, so a repeated key replaces its
            // notification rather than adding one. A key whose hash is 5 gets id 9005.
            int notifId = NOTIFICATION_ID_BASE + (key != null ? key.hashCode() : 0);
            try {
                NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                // Without the notification permission, notify can throw SecurityException; it is
                // swallowed and the key stays marked.
                nm.notify(notifId, builder.build());
            } catch (SecurityException ignored) {
                // Permission missing; nothing we can do
            }
        } finally {
            // isHeld guards against releasing a lock whose ten-second timeout already expired,
            // since releasing an unheld lock throws.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
    }

    /**
     * Once the channel exists, later calls can update its name and description but not its
     * importance.
     */
    private void createNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Scheduled Notifications",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Notifications scheduled by the server");
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }

    /** Remove any URLSpan from the text so only the whole-notification
     *  tap opens the URL. */
    private CharSequence stripUrlSpans(CharSequence text) {
        // Null becomes empty text. The SpannableString copy carries over any spans, so they are
        // removed without touching the caller's text; a plain String yields a copy with none.
        if (text == null) return "";
        android.text.SpannableString ss = new android.text.SpannableString(text);
        // Remove all URLSpan objects
        android.text.style.URLSpan[] spans = ss.getSpans(0, ss.length(), android.text.style.URLSpan.class);
        for (android.text.style.URLSpan span : spans) {
            ss.removeSpan(span);
        }
        return ss;
    }
}
