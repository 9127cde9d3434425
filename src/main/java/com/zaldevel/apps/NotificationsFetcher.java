package com.zaldevel.apps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the server's notification list, notifications.json beside apps.json. Blocks, so it must
 * run off the main thread. As in UpdateChecker, it never throws: a list that can't be fetched gives
 * null, and a failure while reading it an empty or partial list.
 */
public final class NotificationsFetcher {
    public static final String NOTIFICATIONS_URL = "https://www.app-catalog.example/store/notifications.json";

    private NotificationsFetcher() {}

    public static List<NotificationItem> fetchNotifications() {
        List<NotificationItem> items = new ArrayList<>();
        try {
            String json = UpdateChecker.fetchJsonFromUrl(UpdateChecker.catalogUrl(NOTIFICATIONS_URL));
            if (json == null) return null;
            JSONArray notifications = new JSONObject(json).getJSONArray("notifications");
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject n = notifications.getJSONObject(i);
                items.add(new NotificationItem(
                        n.optString("title_en", ""),
                        n.optString("title_it", ""),
                        n.optString("title_bg", ""),
                        n.optString("message_en", ""),
                        n.optString("message_it", ""),
                        n.optString("message_bg", ""),
                        n.optString("url", ""),
                        n.optString("scheduledAt", ""),
                        n.optBoolean("active", false)
                ));
            }
        } catch (Exception ignored) {}
        return items;
    }
}
