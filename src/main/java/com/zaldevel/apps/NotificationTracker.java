package com.zaldevel.apps;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * Tracks which notifications have already been triggered so we don't fire
 * the same one twice.  Stored in SharedPreferences.
 */
public class NotificationTracker {

    private static final String PREFS_NAME = "notification_tracker";
    private static final String KEY_TRIGGERED = "triggered_keys";
    /** Stores the epoch millis of the last fetch */
    private static final String KEY_LAST_FETCH = "last_fetch_millis";

    /**
     * Triggered keys are kept as one JSON array string under KEY_TRIGGERED.
     */
    private final SharedPreferences prefs;

    public NotificationTracker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Returns true if this notification key has already been triggered. */
    public boolean isTriggered(String key) {
        Set<String> triggered = getTriggeredSet();
        return triggered.contains(key);
    }

    /** Marks a notification key as triggered. */
    public void markTriggered(String key) {
        Set<String> triggered = getTriggeredSet();
        triggered.add(key);
        saveTriggeredSet(triggered);
    }

    private Set<String> getTriggeredSet() {
        // A missing or unparsable value gives a set holding only the items read before the error,
        // so every other key counts as not triggered.
        String json = prefs.getString(KEY_TRIGGERED, "[]");
        Set<String> set = new HashSet<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                set.add(arr.getString(i));
            }
        } catch (Exception ignored) {
        }
        return set;
    }

    private void saveTriggeredSet(Set<String> set) {
        JSONArray arr = new JSONArray();
        for (String s : set) {
            arr.put(s);
        }
        // apply writes to disk later, but the in-memory value changes at once, so a following
        // isTriggered in the same process sees the key.
        prefs.edit().putString(KEY_TRIGGERED, arr.toString()).apply();
    }

    /** Remove triggered keys that are not in the given set of current keys. */
    public void cleanupStaleKeys(Set<String> currentKeys) {
        Set<String> triggered = getTriggeredSet();
        // Every key absent from currentKeys is dropped, whatever its prefix. An empty set clears
        // all keys.
        triggered.retainAll(currentKeys);
        saveTriggeredSet(triggered);
    }

    public long getLastFetchMillis() {
        // Returns 0 when no fetch has been recorded.
        return prefs.getLong(KEY_LAST_FETCH, 0);
    }

    public void setLastFetchMillis(long millis) {
        prefs.edit().putLong(KEY_LAST_FETCH, millis).apply();
    }
}
