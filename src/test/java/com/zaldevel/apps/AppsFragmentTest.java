/*
 * Robolectric tests of the apps section, each run against a fresh local catalog from the
 * CatalogServer rule. openApps serves apps.json, installs one catalog package, launches the
 * activity, switches to the apps tab and waits until the list or a message has appeared. The tests
 * then read the built cards and dialogs and check the intents the activity starts. Card indexes
 * rely on the order the first test asserts: this app, Store, Tool, Secret.
 */
package com.zaldevel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsFragmentTest {

    /**
     * Six entries in which "@/" is replaced by the server's address; the card test expects only
     * four cards from them, with Ghost and Beta absent.
     */
    static final String APPS = "{\"apps\":["
            + "{\"packageName\":\"com.example.store\",\"name\":\"Store\",\"type\":\"play_store\",\"versionCode\":4,"
            + "\"versionName\":\"4.0\",\"description\":\"From the store\"},"
            + "{\"packageName\":\"com.example.secret\",\"name\":\"Secret\",\"type\":\"hidden\",\"versionCode\":2,"
            + "\"versionName\":\"2.0\",\"description\":\"Hidden but installed\"},"
            + "{\"packageName\":\"com.example.tool\",\"name\":\"Tool\",\"type\":\"apk\",\"versionCode\":3,"
            + "\"versionName\":\"0.3\",\"description\":\"A tool\",\"changelog\":\"First build\","
            + "\"downloadUrl\":\"@/tool.apk\",\"iconUrl\":\"@/icon.png\"},"
            + "{\"packageName\":\"com.example.ghost\",\"name\":\"Ghost\",\"type\":\"hidden\",\"versionCode\":1},"
            + "{\"packageName\":\"com.example.beta\",\"name\":\"Beta\",\"type\":\"beta\",\"versionCode\":1},"
            + "{\"packageName\":\"com.zaldevel.apps\",\"name\":\"ZaldeVel Apps\",\"type\":\"apk\",\"versionCode\":8,"
            + "\"versionName\":\"1.0.8\",\"description\":\"This app\",\"downloadUrl\":\"@/self.apk\"}]}";

    @Rule
    public final CatalogServer catalog = new CatalogServer();

    private MainActivity activity;
    private LinearLayout section;

    private void openApps(String apps) {
        // A null list leaves apps.json unserved, so the server answers 404 and the section shows
        // its load failure.
        if (apps != null) catalog.put("/apps.json", apps.replace("@/", catalog.url()));
        catalog.put("/tool.apk", "PK stand-in package");
        // Matching Secret's catalog version 2 makes its card read as installed and latest.
        TestApp.install("com.example.secret", 2, "2.0");
        activity = TestApp.launch(new Intent(Intent.ACTION_MAIN)).get();
        MainActivityTest.select(activity.findViewById(R.id.bottom_nav), R.id.nav_apps);
        section = activity.findViewById(R.id.section_container);
        // The instanceof test comes first: a bare TextView is a message, otherwise the first child
        // must be a card with a name.
        TestApp.waitFor(() -> section.getChildAt(0) instanceof TextView || section.getChildAt(0).findViewById(R.id.app_name) != null);
    }

    @Test
    public void cardsShowUpdatesFirstThenNotInstalledThenInstalled() {
        openApps(APPS);

        List<String> cards = new ArrayList<>();
        for (int i = 0; i < section.getChildCount(); i++) {
            View card = section.getChildAt(i);
            cards.add(TestApp.text(card, R.id.app_name) + "|" + TestApp.text(card, R.id.app_action_button) + "|" + TestApp.text(card, R.id.app_version));
        }
        // Update cards come first; this app's catalog version 1.0.8 is newer than the installed
        // 1.0.7, so its button reads Update.
        assertEquals(Arrays.asList(
                "ZaldeVel Apps|Update|Installed: 1.0.7",
                "Store|Install|Version 4.0 available",
                "Tool|Install|Version 0.3 available",
                "Secret|Open|Installed: 2.0 (latest)"), cards);
        assertEquals("New version: 1.0.8", TestApp.text(section.getChildAt(0), R.id.app_new_version));
        // The new-version line belongs to update cards only.
        assertFalse(section.getChildAt(1).findViewById(R.id.app_new_version).isShown());
    }

    @Test
    public void noAnswerShowsLoadFailedAndPullToRefreshReloads() throws Exception {
        openApps(null);
        assertEquals("Could not load the apps. Pull down to try again.", ((TextView) section.getChildAt(0)).getText().toString());

        // Serving the list now lets the refresh below load it, giving the four cards.
        catalog.put("/apps.json", APPS.replace("@/", catalog.url()));
        refresh(activity.findViewById(R.id.apps_refresh));
        TestApp.waitFor(() -> section.getChildCount() == 4);
    }

    @Test
    public void detailsDialogShowsVersionsChangelogAndCloses() {
        openApps(APPS);
        // Index 2 is Tool, whose changelog makes the label visible.
        section.getChildAt(2).findViewById(R.id.app_details_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("Tool", TestApp.text(dialog.getWindow().getDecorView(), R.id.dialog_app_name));
        assertEquals("A tool", TestApp.text(dialog.getWindow().getDecorView(), R.id.dialog_app_description));
        assertEquals("Version 0.3 available", TestApp.text(dialog.getWindow().getDecorView(), R.id.dialog_app_version));
        assertEquals("First build", TestApp.text(dialog.getWindow().getDecorView(), R.id.dialog_changelog));
        assertTrue(dialog.findViewById(R.id.dialog_changelog_label).isShown());
        assertEquals("Install", TestApp.text(dialog.getWindow().getDecorView(), R.id.dialog_action_button));
        dialog.findViewById(R.id.dialog_cancel_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void playStoreAppOpensItsStoreLink() {
        openApps(APPS);
        section.getChildAt(1).findViewById(R.id.app_action_button).performClick();
        // A play_store entry opens the store page built from its package name.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.store",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void apkAppDownloadsThenInstallNowHandsItToTheInstaller() {
        openApps(APPS);
        section.getChildAt(2).findViewById(R.id.app_action_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waiting for Install Now means the download finished; the cache then holds exactly one
        // file, as long as the served body.
        TestApp.waitFor(() -> TestApp.texts(progress.getWindow().getDecorView()).contains("Install Now"));
        assertTrue(TestApp.texts(progress.getWindow().getDecorView()).containsAll(Arrays.asList("Download complete", "100%")));
        File[] files = new File(activity.getCacheDir(), "updates").listFiles();
        assertEquals(1, files.length);
        assertEquals("PK stand-in package".length(), files[0].length());

        TestApp.findText(progress.getWindow().getDecorView(), "Install Now").performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is handed over through a content URI of the app's file provider, with read
        // permission granted.
        assertEquals("content://com.zaldevel.apps.fileprovider/updates/" + files[0].getName(), install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(progress.isShowing());
    }

    @Test
    public void failedOrCutOffDownloadShowsTheFailureDialog() {
        // missing.apk is never served, so the first download gets a 404.
        openApps(APPS.replace("@/tool.apk", "@/missing.apk"));
        section.getChildAt(2).findViewById(R.id.app_action_button).performClick();
        TestApp.waitFor(() -> failureShown());

        // The second round serves tool.apk but announces 1000 bytes more than it sends, so the
        // download is cut off; resetting ShadowDialog keeps the first failure dialog from
        // satisfying the wait.
        catalog.put("/apps.json", APPS.replace("@/", catalog.url())).cutOff("/tool.apk", 1000);
        ShadowDialog.reset();
        refresh(activity.findViewById(R.id.apps_refresh));
        // Waits for the reloaded list so that index 2 is Tool again before clicking.
        TestApp.waitFor(() -> section.getChildCount() == 4 && "Tool".equals(TestApp.text(section.getChildAt(2), R.id.app_name)));
        section.getChildAt(2).findViewById(R.id.app_action_button).performClick();
        TestApp.waitFor(() -> failureShown());
    }

    @Test
    public void openLaunchesTheInstalledApp() {
        openApps(APPS);
        // A launcher activity for Secret's package gives the Open action something to start.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.secret", "com.example.secret.Main"));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.secret", "com.example.secret.Main"), launcher);

        section.getChildAt(3).findViewById(R.id.app_action_button).performClick();
        assertEquals("com.example.secret", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void leavingWhileTheListLoadsOrADownloadFailsShowsNothingThere() {
        // First case: the apps tab is opened and left before its list result runs.
        activity = TestApp.launch(new Intent(Intent.ACTION_MAIN)).get();
        activity.findViewById(R.id.nav_apps).performClick();
        leaveForHomeOnceAThreadPosts(activity);

        // Second case: a download that fails with a 404 is started, then the tab is left before
        // the failure arrives, so no failure dialog may show.
        openApps(APPS.replace("@/tool.apk", "@/missing.apk"));
        section.getChildAt(2).findViewById(R.id.app_action_button).performClick();
        leaveForHomeOnceAThreadPosts(activity);
        assertFalse(failureShown());
    }

    /** Switches to Home once a section's thread has posted its result, before that result runs. */
    static void leaveForHomeOnceAThreadPosts(MainActivity activity) {
        // Commits the pending tab switch so the section fragment is in place before waiting.
        activity.getSupportFragmentManager().executePendingTransactions();
        TestApp.waitForPost();
        activity.findViewById(R.id.nav_home).performClick();
        // Committing the switch to Home before idling makes the posted result run only after the
        // section has been replaced.
        activity.getSupportFragmentManager().executePendingTransactions();
        TestApp.idle();
        assertTrue(MainActivityTest.section(activity) instanceof HomeFragment);
    }

    private static boolean failureShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null before any dialog has been shown.
        return dialog != null && dialog.isShowing()
                && TestApp.texts(dialog.getWindow().getDecorView()).contains("The download failed. Please try again.");
    }

    static void refresh(SwipeRefreshLayout layout) {
        try {
            // Reads the listener the layout keeps in its private mListener field and calls
            // onRefresh directly, so a reload runs without a swipe gesture.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as a renamed field, fails the test.
            throw new AssertionError(e);
        }
    }
}
