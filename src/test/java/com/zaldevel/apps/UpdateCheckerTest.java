/*
 * Tests UpdateChecker and NotificationsFetcher against catalog files served by the CatalogServer
 * rule: how catalog addresses are redirected, how language-specific texts are chosen with
 * fallbacks, how unknown app types are dropped, and how update checks compare catalog versions
 * with installed packages. Several tests change the JVM default locale to pick a language, so an
 * after-method restores the locale captured when the test instance was built. Installed packages
 * come from TestApp.install, which registers them with Robolectric's package manager.
 */
package com.zaldevel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Rule
    public final CatalogServer catalog = new CatalogServer();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    /**
     * The default locale is shared by every test in the JVM, so leaving Italian or Bulgarian set
     * would change the texts later tests read.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void catalogUrlSettingReplacesTheBaseAddress() {
        // While the rule is active, the built-in address is rebased onto the local server; once
        // the property is cleared, catalogUrl returns its input unchanged.
        assertEquals(catalog.url() + "notifications.json", UpdateChecker.catalogUrl(NotificationsFetcher.NOTIFICATIONS_URL));
        System.clearProperty(UpdateChecker.CATALOG_URL_PROPERTY);
        assertEquals(UpdateChecker.UPDATE_URL, UpdateChecker.catalogUrl(UpdateChecker.UPDATE_URL));
    }

    @Test
    public void appsTakeTheLanguageTextsWithFallbacksAndSkipUnknownTypes() {
        // Three entries are served, but the "widget" type is unknown, so only two items come back.
        catalog.put("/apps.json", "{\"apps\":["
                + "{\"packageName\":\"a\",\"type\":\"apk\",\"description\":\"en\",\"description_it\":\"it\","
                + "\"changelog\":\"log\",\"changelog_bg\":\"\"},"
                + "{\"packageName\":\"b\",\"type\":\"widget\"},"
                + "{\"packageName\":\"c\",\"type\":\"play_store\",\"playStoreUrl\":\"https://store.example/c\"}]}");
        Locale.setDefault(Locale.ITALIAN);
        List<AppCatalogItem> apps = UpdateChecker.fetchAllApps();
        assertEquals(2, apps.size());
        assertEquals("it", apps.get(0).getDescription());
        assertEquals(AppCatalogItem.Type.PLAY_STORE, apps.get(1).getType());
        assertEquals("https://store.example/c", apps.get(1).getInstallUrl());

        // Bulgarian has no description_bg, so the plain description is used, and an empty
        // changelog_bg also falls back to the plain changelog.
        Locale.setDefault(new Locale("bg"));
        AppCatalogItem app = UpdateChecker.fetchAllApps().get(0);
        assertEquals("en", app.getDescription());
        assertEquals("log", app.getChangelog());
    }

    @Test
    public void missingAppsListOrServerGivesAnEmptyList() {
        catalog.put("/apps.json", "{\"items\":[]}");
        assertTrue(UpdateChecker.fetchAllApps().isEmpty());
        // No services.json was served, and that failure also yields an empty list rather than
        // null.
        assertTrue(UpdateChecker.fetchAllServices().isEmpty());
    }

    @Test
    public void checkForUpdateAnswersOnlyForANewerVersionOfThisApp() {
        catalog.put("/apps.json", "{\"apps\":[{\"packageName\":\"com.zaldevel.apps\",\"versionCode\":9,"
                + "\"versionName\":\"1.0.9\",\"changelog_en\":\"english\",\"changelog\":\"generic\","
                + "\"downloadUrl\":\"https://dl.example/app.apk\"}]}");
        // With no Italian changelog, changelog_en is taken ahead of the plain changelog.
        Locale.setDefault(Locale.ITALIAN);
        UpdateChecker.UpdateInfo update = UpdateChecker.checkForUpdate(context);
        assertEquals(9, update.versionCode);
        assertEquals("1.0.9", update.versionName);
        assertEquals("english", update.changelog);
        assertEquals("https://dl.example/app.apk", update.downloadUrl);

        // A second entry for this package, led by one with version 7, gives no update, although
        // the version 9 entry alone did.
        catalog.put("/apps.json", "{\"apps\":[{\"packageName\":\"com.zaldevel.apps\",\"versionCode\":7},"
                + "{\"packageName\":\"com.zaldevel.apps\",\"versionCode\":9}]}");
        assertNull(UpdateChecker.checkForUpdate(context));
    }

    @Test
    public void installedAppsWithANewerCatalogVersionAreUpdates() {
        // Version 1 against catalog 2 is an update; 5 against 5 is not; the absent package is not
        // installed, so it is skipped, leaving one result.
        TestApp.install("com.example.old", 1, "1.0");
        TestApp.install("com.example.current", 5, "5.0");
        catalog.put("/apps.json", "{\"apps\":["
                + "{\"packageName\":\"com.example.old\",\"name\":\"Old\",\"versionCode\":2,\"changelog\":\"fixes\"},"
                + "{\"packageName\":\"com.example.current\",\"versionCode\":5},"
                + "{\"packageName\":\"com.example.absent\",\"versionCode\":9}]}");
        List<UpdateChecker.UpdateInfo> updates = UpdateChecker.checkAllInstalledAppsForUpdates(context);
        assertEquals(1, updates.size());
        assertEquals("com.example.old", updates.get(0).packageName);
        assertEquals("fixes", updates.get(0).changelog);
    }

    @Test
    public void notificationsFetcherReadsTheListAndGivesNothingOnFailure() {
        // Nothing has been served yet, and unlike the catalog lists, failure here gives null, not
        // an empty list.
        assertNull(NotificationsFetcher.fetchNotifications());
        catalog.put("/notifications.json", NotificationWorkerTest.NOTIFICATIONS);
        List<NotificationItem> items = NotificationsFetcher.fetchNotifications();
        assertEquals(4, items.size());
        assertEquals("Scaduta", items.get(0).getTitleIt());
        assertEquals("https://due.example", items.get(0).getUrl());
        assertTrue(items.get(0).isActive());
        assertFalse(items.get(2).isActive());
        assertEquals("", items.get(3).getScheduledAt());
    }

    @Test
    public void servicesTakeLanguageDetailsWithFallback() {
        catalog.put("/services.json", "{\"services\":[{\"name\":\"S\",\"description\":\"d\",\"description_it\":\"di\","
                + "\"details\":\"x\",\"url\":\"https://s.example\"}]}");
        // The Italian description is chosen, while details have no Italian text and fall back to
        // the plain value.
        Locale.setDefault(Locale.ITALIAN);
        ServiceCatalogItem service = UpdateChecker.fetchAllServices().get(0);
        assertEquals("di", service.getDescription());
        assertEquals("x", service.getDetails());
        assertEquals("https://s.example", service.getUrl());
    }
}
