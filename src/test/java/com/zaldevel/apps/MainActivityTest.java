/*
 * Drives MainActivity under Robolectric to check its launch screen and its bottom navigation, with
 * a fresh CatalogServer rule for each test. The static helpers select, section and title are also
 * used by other test classes. select clicks a navigation item and then drains pending work.
 * section reads whichever fragment sits in the container, and title reads the toolbar text. The
 * second test chains its selections in one activity, so each assertion depends on the state that
 * the previous click left behind.
 */
package com.zaldevel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets its own catalog rule, which is in place before any activity is launched.
     */
    @Rule
    public final CatalogServer catalog = new CatalogServer();

    @Test
    public void launcherShowsToolbarHomeAndBottomNavigation() {
        MainActivity activity = TestApp.launch(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals("ZaldeVel Apps", title(activity));
        assertEquals(2131755054, R.string.app_name);
        // The hero row must hold exactly seven child views, so adding or removing a social entry
        // changes this count.
        LinearLayout social = activity.findViewById(R.id.hero_social_row);
        assertEquals(7, social.getChildCount());
        LinearLayout section = activity.findViewById(R.id.section_container);
        List<String> cards = new ArrayList<>();
        // Child 0 is skipped. Only the children from index 1 on are expected to be support cards,
        // in exactly the order listed below.
        for (int i = 1; i < section.getChildCount(); i++) {
            cards.add(TestApp.text(section.getChildAt(i), R.id.support_title));
        }
        assertEquals(Arrays.asList("Revolut", "PayPal", "Amazon", "Curve", "pCloud", "Buy Me a Coffee"), cards);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        assertEquals(R.id.nav_home, nav.getSelectedItemId());
        // This uses containsAll rather than equals, because texts gathers every text in the
        // navigation view and neither order nor extra texts are checked.
        assertTrue(TestApp.texts(nav).containsAll(Arrays.asList("Home", "Apps", "Services", "Connect", "Settings")));
    }

    @Test
    public void bottomNavigationSwitchesSectionsKeepsThemOnReselectAndRecreate() {
        ActivityController<MainActivity> controller = TestApp.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);

        select(nav, R.id.nav_services);
        assertTrue(section(activity) instanceof ServicesFragment);
        assertEquals("Services", title(activity));
        select(nav, R.id.nav_connect);
        assertTrue(section(activity) instanceof ConnectFragment);
        assertEquals("Connect", title(activity));
        select(nav, R.id.nav_home);
        assertTrue(section(activity) instanceof HomeFragment);
        assertEquals("ZaldeVel Apps", title(activity));
        select(nav, R.id.nav_apps);
        Fragment apps = section(activity);
        assertTrue(apps instanceof AppsFragment);
        assertEquals("Apps", title(activity));

        // Reselecting the current item must keep the same fragment instance rather than replace
        // it.
        select(nav, R.id.nav_apps);
        assertSame(apps, section(activity));

        // Settings starts a separate activity instead of showing a section. The selected item
        // therefore stays on Apps, and the Apps fragment is untouched.
        select(nav, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.id.nav_apps, nav.getSelectedItemId());
        assertSame(apps, section(activity));

        // Recreating the activity must restore the Apps section, its title and the selected item.
        // Idling first lets the restored fragments settle.
        activity = controller.recreate().get();
        TestApp.idle();
        assertTrue(section(activity) instanceof AppsFragment);
        assertEquals("Apps", title(activity));
        assertEquals(R.id.nav_apps, ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).getSelectedItemId());
    }

    static void select(BottomNavigationView nav, int itemId) {
        // This clicks the item's own view, so the same listener path as a real tap runs. The idle
        // call lets posted work finish before callers read the result.
        nav.findViewById(itemId).performClick();
        TestApp.idle();
    }

    static Fragment section(MainActivity activity) {
        // Returns null when no fragment has been committed to the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String title(MainActivity activity) {
        // The search covers the whole decor view, so it finds the toolbar title wherever the
        // toolbar sits in the layout.
        return TestApp.text(activity.getWindow().getDecorView(), R.id.toolbar_title);
    }
}
