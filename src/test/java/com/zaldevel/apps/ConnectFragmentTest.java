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
            names.add(((TextView) section.getChildAt(i).findViewById(R.id.social_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Telegram community", "WhatsApp", "Instagram", "X (Twitter)", "YouTube",
                "Email", "GitHub"), names);
        assertEquals("@ExampleStudioCommunity",
                ((TextView) section.getChildAt(0).findViewById(R.id.social_handle)).getText().toString());
    }

    @Test
    public void chatAndMailLinksOpenDirectlyOthersInACustomTab() {
        for (int direct : new int[] {0, 1, 5}) {
            section.getChildAt(direct).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertFalse(opened.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        }
        section.getChildAt(2).performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.instagram.com/examplestudio", tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void linkThatNothingOpensShowsTheToast() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        section.getChildAt(6).performClick();
        assertEquals("Open", ShadowToast.getTextOfLatestToast());
    }
}
