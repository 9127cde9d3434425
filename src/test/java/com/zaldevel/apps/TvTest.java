/*
 * Checks the app under the television qualifier: the top tab bar that stands in for the bottom
 * navigation, how back and D-pad keys move focus between tabs, cards, buttons and dialogs, the
 * white focus stroke on cards, and the Leanback launcher entry. Each test works on a MainActivity
 * launched through TestApp with a main intent, while the CatalogServer rule serves the catalog
 * files that sections load. Keys go through press, which idles the main looper afterwards so that
 * posted focus and click work has run before anything is asserted.
 */
package com.zaldevel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.card.MaterialCardView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvTest {

    @Rule
    public final CatalogServer catalog = new CatalogServer();

    /**
     * JUnit builds a new test instance for each test, so every test starts from its own freshly
     * launched activity showing the home tab.
     */
    private final MainActivity activity = TestApp.launch(new Intent(Intent.ACTION_MAIN)).get();

    @Test
    public void tabsReplaceTheSectionAndShowAsSelected() {
        assertNull(activity.findViewById(R.id.bottom_nav));
        assertTrue(activity.findViewById(R.id.tv_nav_home).isSelected());
        assertTrue(MainActivityTest.section(activity) instanceof HomeFragment);

        // The loop ends on the home tab, so it also checks going back to where it started; after
        // each click exactly one tab may report selected.
        int[] tabs = {R.id.tv_nav_apps, R.id.tv_nav_services, R.id.tv_nav_connect, R.id.tv_nav_home};
        Class<?>[] sections = {AppsFragment.class, ServicesFragment.class, ConnectFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            TestApp.idle();
            assertTrue(sections[i].isInstance(MainActivityTest.section(activity)));
            for (int tab : tabs) assertEquals(tab == tabs[i], activity.findViewById(tab).isSelected());
        }
        // Settings is not a section: its tab starts SettingsActivity instead of swapping the
        // fragment.
        activity.findViewById(R.id.tv_nav_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFromContentFocusesTheActiveTabAndBackOnTheTabBarLeaves() {
        View home = activity.findViewById(R.id.tv_nav_home);
        // While the content holds focus the tabs are not focusable, so D-pad moves inside the
        // content cannot land on them by accident.
        assertFalse(home.isFocusable());
        card(1).requestFocus();
        assertFalse(activity.findViewById(R.id.tv_top_nav).hasFocus());

        // The first back only returns focus to the active tab; only a second back, pressed on the
        // tab bar, finishes the activity.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(home.isFocused());
        assertFalse(activity.isFinishing());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardsShowTheFocusStrokeAndTheDpadMovesThroughButtonsCardsAndTabs() {
        MaterialCardView paypal = card(2);
        paypal.requestFocus();
        assertEquals(Color.WHITE, paypal.getStrokeColor());
        // The stroke is 3 dp turned into pixels, so on a density of 2 the expected width is 6.
        assertEquals((int) (3 * activity.getResources().getDisplayMetrics().density), paypal.getStrokeWidth());

        // Moving onto a button inside the card takes the stroke away from the card, which the zero
        // width shows.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(paypal.findViewById(R.id.support_signup_button), focused());
        assertEquals(0, paypal.getStrokeWidth());
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(card(3), focused());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(card(3).findViewById(R.id.support_open_button), focused());
        // Up from a button lands on the card above as a whole, not on one of its buttons.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertSame(paypal, focused());

        card(0).requestFocus();
        // From the first card, up leaves the content and reaches the home tab.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertSame(activity.findViewById(R.id.tv_nav_home), focused());
    }

    @Test
    public void dialogsFocusTheirFirstButton() {
        // The fixture's "@/" placeholders are pointed at the local server, and the list fills on a
        // background thread, hence the wait for three rows.
        catalog.put("/apps.json", AppsFragmentTest.APPS.replace("@/", catalog.url()));
        activity.findViewById(R.id.tv_nav_apps).performClick();
        TestApp.idle();
        LinearLayout section = activity.findViewById(R.id.section_container);
        TestApp.waitFor(() -> section.getChildCount() == 3);
        section.getChildAt(0).findViewById(R.id.app_details_button).performClick();
        TestApp.idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_button).isFocused());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The update check answers from a background thread, so the test polls until its dialog is
        // shown with the positive button focused.
        settings.findViewById(R.id.row_check_update).performClick();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isFocused());
    }

    @Test
    public void settingsCardsAndRadioButtonsShowTheFocusOutline() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        MaterialCardView share = settings.findViewById(R.id.row_share);
        share.requestFocus();
        assertEquals(Color.WHITE, share.getStrokeColor());
        View english = settings.findViewById(R.id.lang_english);
        english.requestFocus();
        // Radio buttons show focus through a drawn outline background rather than a card stroke.
        assertTrue(english.getBackground() instanceof GradientDrawable);
        // Focus moving to the radio button must clear the stroke left on the share card.
        assertEquals(0, share.getStrokeWidth());
    }

    @Test
    public void leanbackLauncherEntryWithItsBanner() {
        Intent launch = activity.getPackageManager().getLeanbackLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(R.drawable.tv_banner, activity.getApplicationInfo().banner);
    }

    /**
     * Assumes the child at that index of the section container is a card; any other view fails the
     * cast.
     */
    private MaterialCardView card(int index) {
        return (MaterialCardView) ((LinearLayout) activity.findViewById(R.id.section_container)).getChildAt(index);
    }

    private View focused() {
        return activity.getWindow().getDecorView().findFocus();
    }

    /**
     * Sends a full press, down then up, and idles the main looper so that the work each key posts
     * has run before the caller checks focus.
     */
    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        TestApp.idle();
    }
}
