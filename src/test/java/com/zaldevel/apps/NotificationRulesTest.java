/*
 * Checks NotificationItem and NotificationTracker without any UI. It covers how a scheduled time
 * string becomes epoch millis, how the title and message are chosen from the default Locale, and
 * how the key is formed. It also covers how the tracker records triggered keys and prunes them.
 * The default Locale is saved when the test instance is built and restored after each test,
 * because the language test changes this JVM-wide setting.
 */
package com.zaldevel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void scheduledTimeParsesMinutesOrSecondsAndGivesZeroWhenItCannot() {
        Calendar expected = Calendar.getInstance();
        // Cleared first so that no milliseconds from the current time leak into the expected
        // value.
        expected.clear();
        expected.set(2026, Calendar.MARCH, 5, 14, 30, 0);
        assertEquals(expected.getTimeInMillis(), item("05.03.2026 14:30").getScheduledEpochMillis());
        expected.set(Calendar.SECOND, 15);
        assertEquals(expected.getTimeInMillis(), item("05.03.2026 14:30:15").getScheduledEpochMillis());
        expected.set(2026, Calendar.FEBRUARY, 1, 0, 0, 0);
        // Day 32 rolls over into the first day of the next month, so parsing is lenient rather
        // than rejecting out-of-range fields.
        assertEquals(expected.getTimeInMillis(), item("32.01.2026 00:00").getScheduledEpochMillis());
        // A date without a time, free text and null each give 0 instead of throwing.
        assertEquals(0, item("05.03.2026").getScheduledEpochMillis());
        assertEquals(0, item("tomorrow 10:00").getScheduledEpochMillis());
        assertEquals(0, item(null).getScheduledEpochMillis());
    }

    @Test
    public void textsFollowTheLanguageAndFallBackToEnglish() {
        // Going by the assertions, the arguments are the English, Italian and Bulgarian titles,
        // then the same three for the message, then the URL, the scheduled time and the active
        // flag.
        NotificationItem item = new NotificationItem("Hi", "Ciao", "", "Msg", "", "Съобщение", " ", "01.01.2026 10:00", true);
        Locale.setDefault(Locale.ITALIAN);
        assertEquals("Ciao", item.getLocalizedTitle());
        assertEquals("Msg", item.getLocalizedMessage());
        // The empty Bulgarian title falls back to English, while the Bulgarian message is used as
        // given.
        Locale.setDefault(new Locale("bg"));
        assertEquals("Hi", item.getLocalizedTitle());
        assertEquals("Съобщение", item.getLocalizedMessage());
        // A language with no field of its own gets English, and a URL of only spaces counts as
        // none.
        Locale.setDefault(Locale.GERMAN);
        assertEquals("Hi", item.getLocalizedTitle());
        assertFalse(item.hasUrl());
        // The key is the raw scheduled string and the English title, joined by a pipe.
        assertEquals("01.01.2026 10:00|Hi", item.getKey());
    }

    @Test
    public void trackerMarksKeysOnceAndCleansUpThoseNoLongerListed() {
        NotificationTracker tracker = new NotificationTracker(RuntimeEnvironment.getApplication());
        assertFalse(tracker.isTriggered("a"));
        tracker.markTriggered("a");
        tracker.markTriggered("b");
        assertTrue(tracker.isTriggered("a"));
        // Keys missing from the given set are removed. Listing a key that was never marked does
        // not mark it.
        tracker.cleanupStaleKeys(Set.of("b", "c"));
        assertFalse(tracker.isTriggered("a"));
        assertTrue(tracker.isTriggered("b"));
        assertFalse(tracker.isTriggered("c"));
        // With no fetch recorded yet, the last fetch time reads as 0.
        assertEquals(0, tracker.getLastFetchMillis());
    }

    private static NotificationItem item(String scheduledAt) {
        return new NotificationItem("t", "", "", "m", "", "", null, scheduledAt, true);
    }
}
