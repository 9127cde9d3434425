/*
 * Checks the services section. Each test launches MainActivity, selects Services through
 * MainActivityTest.select, and reads the cards the fragment adds to section_container from the
 * served services.json. Any catalog.put must come before openServices, because it waits for the
 * first load to end with either a card or an error text. The last two tests reuse AppsFragmentTest
 * helpers for pull-to-refresh and for leaving while a load runs.
 */
package com.zaldevel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServicesFragmentTest {

    /**
     * The second service has no details field, which makes its details dialog fall back to the
     * description.
     */
    static final String SERVICES = "{\"services\":["
            + "{\"name\":\"Bot\",\"description\":\"A bot\",\"details\":\"All about the bot\",\"url\":\"https://t.me/bot\"},"
            + "{\"name\":\"Status\",\"description\":\"Service status\",\"url\":\"https://status.example/\"}]}";

    @Rule
    public final CatalogServer catalog = new CatalogServer();

    /**
     * Set by openServices, which every test calls before reading these fields.
     */
    private MainActivity activity;
    private LinearLayout section;

    private void openServices() {
        activity = TestApp.launch(new Intent(Intent.ACTION_MAIN)).get();
        MainActivityTest.select(activity.findViewById(R.id.bottom_nav), R.id.nav_services);
        section = activity.findViewById(R.id.section_container);
        // The first load has ended once the first child is either a plain TextView carrying the
        // error message or a card that holds service_name.
        TestApp.waitFor(() -> section.getChildAt(0) instanceof TextView || section.getChildAt(0).findViewById(R.id.service_name) != null);
    }

    @Test
    public void oneCardPerServiceWhoseButtonOpensItsUrl() {
        catalog.put("/services.json", SERVICES);
        openServices();

        // Exactly one card per listed service, in the served order.
        assertEquals(2, section.getChildCount());
        View bot = section.getChildAt(0);
        assertEquals("Bot", TestApp.text(bot, R.id.service_name));
        assertEquals("A bot", TestApp.text(bot, R.id.service_description));
        assertEquals("Status", TestApp.text(section.getChildAt(1), R.id.service_name));
        bot.findViewById(R.id.service_action_button).performClick();
        // The action button starts an activity whose data is the service's URL.
        assertEquals("https://t.me/bot", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void detailsShowDetailsOrElseTheDescription() {
        catalog.put("/services.json", SERVICES);
        openServices();

        section.getChildAt(0).findViewById(R.id.service_details_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The details field is shown when present.
        assertEquals("All about the bot", TestApp.text(dialog.getWindow().getDecorView(), R.id.dialog_service_description));
        dialog.findViewById(R.id.dialog_service_cancel_button).performClick();
        // Cancel dismisses the dialog.
        assertFalse(dialog.isShowing());

        section.getChildAt(1).findViewById(R.id.service_details_button).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Service status", TestApp.text(dialog.getWindow().getDecorView(), R.id.dialog_service_description));
        // The dialog's action button opens the URL and dismisses the dialog.
        dialog.findViewById(R.id.dialog_service_action_button).performClick();
        assertEquals("https://status.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noAnswerShowsLoadFailedAndPullToRefreshReloads() {
        // Nothing is served for services.json, so the load fails and the error text becomes the
        // first child.
        openServices();
        assertEquals("Could not load the services. Pull down to try again.",
                ((TextView) section.getChildAt(0)).getText().toString());

        catalog.put("/services.json", SERVICES);
        // The new body is served before the refresh is triggered, so the reload yields both cards.
        AppsFragmentTest.refresh(activity.findViewById(R.id.services_refresh));
        TestApp.waitFor(() -> section.getChildCount() == 2);
    }

    @Test
    public void leavingWhileARefreshLoadsShowsTheNewSection() {
        openServices();
        // Lets the failed first load finish, so the refresh is the only load still running when
        // the section is left.
        TestApp.idle();
        AppsFragmentTest.refresh(activity.findViewById(R.id.services_refresh));
        // Leaves for Home once the refresh's thread posts, so its answer arrives after Services is
        // gone. Going by the test's name, Home must then be the section shown.
        AppsFragmentTest.leaveForHomeOnceAThreadPosts(activity);
    }
}
