/*
 * Robolectric tests of the connect section. Every test launches the activity and selects the
 * connect tab in field initializers, which run in declaration order, so the section is read only
 * after the tab switch. The tests check card order and handles, string resources of catalog
 * entries and headers, how each link is opened, and the toast shown when nothing opens a link.
 */
package com.zaldevel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {

    @Rule
    public final CatalogServer catalog = new CatalogServer();

    private final MainActivity activity = TestApp.launch(new Intent(Intent.ACTION_MAIN)).get();
    private final LinearLayout section = openConnect();

    private LinearLayout openConnect() {
        MainActivityTest.select(activity.findViewById(R.id.bottom_nav), R.id.nav_connect);
        return activity.findViewById(R.id.section_container);
    }

    @Test
    public void oneCardPerSocialLinkInCatalogOrder() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < section.getChildCount(); i++) {
            names.add(TestApp.text(section.getChildAt(i), R.id.social_name));
        }
        // Seven cards in catalog order; the link tests below use these indexes.
        assertEquals(Arrays.asList("Telegram community", "WhatsApp", "Instagram", "X (Twitter)", "YouTube",
                "Email", "GitHub"), names);
        assertEquals("@ExampleStudioCommunity",
                TestApp.text(section.getChildAt(0), R.id.social_handle));
    }

    @Test
    public void catalogEntriesAndSectionHeadersHaveTheirOwnResources() {
        // The first Play Store entry and the first service are read straight from Catalog, not
        // from the views.
        AppItem playStore = Catalog.playStoreApps().get(0);
        ServiceItem bot = Catalog.services().get(0);
        assertEquals("Our apps on Google Play", activity.getString(playStore.getNameRes()));
        assertEquals("Every ZaldeVel app on Google Play, on our developer page.",
                activity.getString(playStore.getDescriptionRes()));
        assertEquals("Downloader bot", activity.getString(bot.getTitleRes()));
        assertEquals("Send it a link on Telegram and it sends back the file.", activity.getString(bot.getDescriptionRes()));

        // Headers go after the existing cards, at indexes cards and cards + 1.
        BaseSectionFragment connect = (BaseSectionFragment) MainActivityTest.section(activity);
        int cards = section.getChildCount();
        connect.addSectionHeader("Header");
        connect.addSubsectionHeader("Subheader");
        assertEquals("Header", TestApp.text(section.getChildAt(cards), R.id.section_title));
        TextView subsection = (TextView) section.getChildAt(cards + 1);
        assertEquals("Subheader", subsection.getText().toString());
        // A subsection header uses the secondary text colour and has the subsection spacing as its
        // top margin.
        assertEquals(activity.getColor(R.color.text_secondary), subsection.getCurrentTextColor());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.subsection_spacing),
                ((LinearLayout.LayoutParams) subsection.getLayoutParams()).topMargin);
    }

    @Test
    public void chatAndMailLinksOpenDirectlyOthersInACustomTab() {
        // Indexes 0, 1 and 5 are Telegram, WhatsApp and Email: each opens a plain view intent
        // without a custom tab session.
        for (int direct : new int[] {0, 1, 5}) {
            section.getChildAt(direct).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertFalse(opened.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        }
        // Instagram at index 2 opens in a custom tab, whose intent carries the session extra.
        section.getChildAt(2).performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.instagram.com/examplestudio", tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void linkThatNothingOpensShowsTheToast() {
        // With activity checks on, Robolectric throws when no activity resolves an intent, so the
        // GitHub card at index 6 finds nothing to open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        section.getChildAt(6).performClick();
        assertEquals("Open", ShadowToast.getTextOfLatestToast());
    }
}
