/*
 * Immutable record for one server-scheduled notification, holding English, Italian and Bulgarian
 * titles and messages, an optional URL, an active flag and a schedule string. It picks the text
 * for the device language and derives a key from the schedule and English title. It also converts
 * the schedule string into epoch milliseconds in the device time zone.
 */
package com.zaldevel.apps;

import java.util.Calendar;
import java.util.Locale;

public class NotificationItem {

    private final String titleEn;
    private final String titleIt;
    private final String titleBg;
    private final String messageEn;
    private final String messageIt;
    private final String messageBg;
    private final String url;
    /**
     * Expected as day.month.year hour:minute with optional seconds, the form
     * getScheduledEpochMillis parses.
     */
    private final String scheduledAt;
    private final boolean active;

    public NotificationItem(String titleEn, String titleIt, String titleBg,
                            String messageEn, String messageIt, String messageBg,
                            String url, String scheduledAt, boolean active) {
        this.titleEn = titleEn;
        this.titleIt = titleIt;
        this.titleBg = titleBg;
        this.messageEn = messageEn;
        this.messageIt = messageIt;
        this.messageBg = messageBg;
        this.url = url;
        this.scheduledAt = scheduledAt;
        this.active = active;
    }

    public String getTitleEn() { return titleEn; }
    public String getTitleIt() { return titleIt; }
    public String getTitleBg() { return titleBg; }
    public String getMessageEn() { return messageEn; }
    public String getMessageIt() { return messageIt; }
    public String getMessageBg() { return messageBg; }
    public String getUrl() { return url; }
    public String getScheduledAt() { return scheduledAt; }
    public boolean isActive() { return active; }

    public String getLocalizedTitle() {
        String lang = Locale.getDefault().getLanguage();
        // Italian or Bulgarian is used only when the device language matches and that text is
        // non-empty; otherwise English is returned.
        if ("it".equals(lang) && !titleIt.isEmpty()) return titleIt;
        if ("bg".equals(lang) && !titleBg.isEmpty()) return titleBg;
        return titleEn;
    }

    public String getLocalizedMessage() {
        String lang = Locale.getDefault().getLanguage();
        // Same fallback as the title: a blank translation falls back to English.
        if ("it".equals(lang) && !messageIt.isEmpty()) return messageIt;
        if ("bg".equals(lang) && !messageBg.isEmpty()) return messageBg;
        return messageEn;
    }

    public boolean hasUrl() {
        // Whitespace-only URLs count as absent, the same test the receiver applies before opening
        // a URL.
        return url != null && !url.trim().isEmpty();
    }

    /**
     * Returns a unique key for this notification: scheduledAt + titleEn.
     */
    public String getKey() {
        // Two items with the same schedule and English title share one key. A null part appears as
        // the text null in the key.
        return scheduledAt + "|" + titleEn;
    }

    /**
     * Parses scheduledAt (format "dd.MM.yyyy HH:mm" or "dd.MM.yyyy HH:mm:ss")
     * and returns the epoch millis.  Returns 0 on parse failure.
     */
    public long getScheduledEpochMillis() {
        // A null or empty schedule gives 0, the same value as a parse failure.
        if (scheduledAt == null || scheduledAt.isEmpty()) return 0;
        try {
            // A missing time part makes parts[1] throw, and a non-numeric field makes parseInt
            // throw; both reach the catch and give 0.
            String[] parts = scheduledAt.split(" ");
            String[] dateParts = parts[0].split("\\.");
            String[] timeParts = parts[1].split(":");
            int day = Integer.parseInt(dateParts[0]);
            int month = Integer.parseInt(dateParts[1]);
            int year = Integer.parseInt(dateParts[2]);
            int hour = Integer.parseInt(timeParts[0]);
            int minute = Integer.parseInt(timeParts[1]);
            // Seconds are optional: a time of 14:30 gives second 0, and 14:30:15 gives 15.
            int second = timeParts.length > 2 ? Integer.parseInt(timeParts[2]) : 0;
            // Calendar.getInstance uses the default time zone, so one string maps to different
            // instants in different zones. Its lenient default rolls out-of-range fields forward,
            // so minute 75 becomes 15 past the next hour.
            Calendar cal = Calendar.getInstance();
            // Calendar months start at 0, so month 3 in the string is stored as 2.
            cal.set(year, month - 1, day, hour, minute, second);
            // getInstance starts from the current time, so the leftover milliseconds are cleared;
            // otherwise the same string would give a different value on each call.
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTimeInMillis();
        } catch (Exception e) {
            return 0;
        }
    }
}
