package com.zaldevel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsToolbarHomeAndBottomNavigation() {
        MainActivity activity = TestApp.launch(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals("ZaldeVel Apps", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(2131755054, R.string.app_name);
        LinearLayout social = activity.findViewById(R.id.hero_social_row);
        assertEquals(7, social.getChildCount());
        LinearLayout section = activity.findViewById(R.id.section_container);
        List<String> cards = new ArrayList<>();
        for (int i = 1; i < section.getChildCount(); i++) {
            cards.add(((TextView) section.getChildAt(i).findViewById(R.id.support_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Revolut", "PayPal", "Amazon", "Curve", "pCloud", "Buy Me a Coffee"), cards);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        assertEquals(R.id.nav_home, nav.getSelectedItemId());
        assertTrue(TestApp.texts(nav).containsAll(Arrays.asList("Home", "Apps", "Services", "Connect", "Settings")));
    }
}
