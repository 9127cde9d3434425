/*
 * Covers SettingsActivity: the language radio group tied to AppCompatDelegate's application
 * locales, the share row, the version text and back arrow, and the update check and download flow
 * against the catalog server. Each test gets a fresh activity through start, which runs
 * TestApp.startProviders first. The update tests serve NEWER with @/ replaced by the server base
 * and then follow the dialogs ShadowDialog records. message returns null unless a dialog is
 * showing, so a wait only ends on visible text. The app locales are process-wide, so
 * systemLanguage clears them after each test.
 */
package com.zaldevel.apps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Uses versionCode 9, above the 7 that sameVersionIsUpToDate shows to be current. Tests that
     * need the download to succeed replace the downloadUrl's @/ prefix with the server base.
     */
    static final String NEWER = "{\"apps\":[{\"packageName\":\"com.zaldevel.apps\",\"name\":\"ZaldeVel Apps\","
            + "\"versionCode\":9,\"versionName\":\"1.0.9\",\"changelog\":\"Faster\",\"downloadUrl\":\"@/app.apk\"}]}";

    @Rule
    public final CatalogServer catalog = new CatalogServer();

    /**
     * The field initializer runs when the test instance is built, before the rule serves anything.
     * Tests therefore call catalog.put before clicking, not before the activity exists.
     */
    private SettingsActivity activity = start();

    private static SettingsActivity start() {
        // Starts the manifest's providers before building the activity, as the platform does
        // before any activity runs.
        TestApp.startProviders();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void systemLanguage() {
        // App locales persist across tests, and an empty list returns the app to the system
        // language.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
    }

    @Test
    public void languageGroupShowsAndSetsTheAppsLanguage() {
        RadioGroup group = activity.findViewById(R.id.lang_group);
        assertEquals(R.id.lang_system, group.getCheckedRadioButtonId());

        // Checking a radio button writes the app locales at once.
        group.check(R.id.lang_italian);
        assertEquals("it", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // A newly started activity must read the stored locales back into the checked button.
        activity = start();
        assertEquals(R.id.lang_italian, ((RadioGroup) activity.findViewById(R.id.lang_group)).getCheckedRadioButtonId());
        // Android applies the app's locales to its configuration; its texts then follow.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        // unwrap yields the platform LocaleList that setLocales takes.
        configuration.setLocales((LocaleList) AppCompatDelegate.getApplicationLocales().unwrap());
        Context italian = activity.createConfigurationContext(configuration);
        assertEquals("Impostazioni", italian.getString(R.string.settings_title));
        // The version argument is inserted into the localized template.
        assertEquals("versione 1.0.7", italian.getString(R.string.about_version, "1.0.7"));

        ((RadioGroup) activity.findViewById(R.id.lang_group)).check(R.id.lang_bulgarian);
        assertEquals("bg", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        ((RadioGroup) activity.findViewById(R.id.lang_group)).check(R.id.lang_system);
        // Choosing the system language clears the list instead of storing a tag.
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty());
    }

    @Test
    public void shareOpensAChooserWithTheDeveloperPage() {
        activity.findViewById(R.id.row_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Have a look at the ZaldeVel apps: https://play.google.com/store/apps/developer?id=Example+Developer",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void versionAndBackArrow() {
        assertEquals("version 1.0.7", TestApp.text(activity.getWindow().getDecorView(), R.id.about_version_text));
        MaterialToolbar toolbar = activity.findViewById(R.id.settings_toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());
        // Child 0 of the toolbar is its navigation button, and clicking it must finish the
        // activity.
        toolbar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerVersionDownloadsThenInstallNowHandsItToTheInstaller() {
        catalog.put("/apps.json", NEWER.replace("@/", catalog.url())).put("/app.apk", "PK new version");
        activity.findViewById(R.id.row_check_update).performClick();
        // The checking message appears at once on click, with no wait for the answer.
        assertEquals("Checking for updates…", message(ShadowDialog.getLatestDialog()));
        // The message is the version name and the changelog, separated by a blank line.
        TestApp.waitFor(() -> "Version 1.0.9 is available.\n\nFaster".equals(message(ShadowDialog.getLatestDialog())));
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update available", TestApp.texts(update.getWindow().getDecorView()).get(0));

        // The positive button starts the download. Idling lets the dialog switch happen before the
        // latest dialog is read.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The download has finished once Install Now appears in the progress dialog.
        TestApp.waitFor(() -> TestApp.texts(progress.getWindow().getDecorView()).contains("Install Now"));
        assertTrue(TestApp.texts(progress.getWindow().getDecorView()).containsAll(Arrays.asList("Download complete", "100%")));
        TestApp.findText(progress.getWindow().getDecorView(), "Install Now").performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The download is saved under the cache's updates folder, and the test takes the first
        // file found there.
        File apk = new File(activity.getCacheDir(), "updates").listFiles()[0];
        // The installer receives a FileProvider content URI rather than a file path, with the
        // package-archive MIME type.
        assertEquals("content://com.zaldevel.apps.fileprovider/updates/" + apk.getName(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Install Now also dismisses the progress dialog.
        assertFalse(progress.isShowing());
    }

    @Test
    public void sameVersionIsUpToDate() {
        // A versionCode equal to the installed one means no update.
        catalog.put("/apps.json", NEWER.replace("\"versionCode\":9", "\"versionCode\":7"));
        activity.findViewById(R.id.row_check_update).performClick();
        TestApp.waitFor(() -> "You have the latest version.".equals(message(ShadowDialog.getLatestDialog())));
    }

    @Test
    public void failedDownloadShowsTheFailureDialog() {
        // app.apk is not served here, so the download fails after the user accepts it.
        catalog.put("/apps.json", NEWER.replace("@/", catalog.url()));
        activity.findViewById(R.id.row_check_update).performClick();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> "The download failed. Please try again.".equals(message(ShadowDialog.getLatestDialog())));
    }

    @Test
    public void aClosedScreenGetsNoCheckOrDownloadDialog() {
        // Uses its own controller so the screen can be destroyed while work is still pending.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // First round: no apps.json is served, and the screen closes while the check's answer is
        // pending.
        screen.get().findViewById(R.id.row_check_update).performClick();
        closeOnceAThreadPosts(screen);

        // Second round: the check succeeds and the download starts, then the screen closes while
        // the download's answer is pending.
        catalog.put("/apps.json", NEWER.replace("@/", catalog.url()));
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        screen.get().findViewById(R.id.row_check_update).performClick();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the update dialog's dismissal runs, so that the download's answer waits.
        shadowOf(getMainLooper()).runOneTask();
        closeOnceAThreadPosts(screen);
    }

    private static void closeOnceAThreadPosts(ActivityController<SettingsActivity> screen) {
        // Remembers the latest dialog so the method can later show that no newer one appeared.
        Dialog shown = ShadowDialog.getLatestDialog();
        // Waits for a background thread to post, then destroys the screen before idling, so the
        // posted answer only runs against a destroyed activity.
        TestApp.waitForPost();
        screen.pause().stop().destroy();
        TestApp.idle();
        // The same instance means the late answer opened no dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    private static String message(Dialog dialog) {
        // A null dialog, a missing message view or a hidden dialog each give null, so a dismissed
        // dialog never satisfies a wait.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null || !dialog.isShowing() ? null : message.getText().toString();
    }
}
