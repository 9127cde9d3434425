/*
 * Downloads JSON catalogs over HTTP and turns them into app, service and update records. The three
 * app-related methods all read the apps catalog through fetchJson, while fetchAllServices reads
 * the services catalog; both addresses pass through catalogUrl, so one system property redirects
 * both. Localized text is read from a key suffixed with the device language and falls back to the
 * unsuffixed key. Every public method catches all exceptions and reports failure as an empty list
 * or null. Network reads block the calling thread for up to the connection timeouts.
 */
package com.zaldevel.apps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateChecker {
    public static final String UPDATE_URL = "https://www.app-catalog.example/store/apps.json";
    public static final String SERVICES_URL = "https://www.app-catalog.example/store/services.json";
    /** System property that points the catalog at another base address (ending in '/'). */
    public static final String CATALOG_URL_PROPERTY = "catalog.url";

    /**
     * One catalog entry whose remote version code is higher than the installed one; optional text
     * fields hold "" rather than null when absent.
     */
    public static class UpdateInfo {
        public final int versionCode;
        public final String versionName;
        public final String downloadUrl;
        public final String changelog;
        public final String appName;
        public final String packageName;
        public final String playStoreUrl;

        public UpdateInfo(int versionCode, String versionName, String downloadUrl,
                          String changelog, String appName, String packageName,
                          String playStoreUrl) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.downloadUrl = downloadUrl;
            this.changelog = changelog;
            this.appName = appName;
            this.packageName = packageName;
            this.playStoreUrl = playStoreUrl;
        }
    }

    /**
     * Returns an empty list when the fetch fails. Because the catch sits outside the loop, an
     * error at entry 3 (for example a missing packageName) stops parsing there, and entries 0 to 2
     * are still returned.
     */
    public static List<AppCatalogItem> fetchAllApps() {
        List<AppCatalogItem> items = new ArrayList<>();
        try {
            String json = fetchJson();
            if (json == null) return items;
            // With a German locale this gives "de", so the keys become "description_de" and
            // "changelog_de".
            String lang = Locale.getDefault().getLanguage();
            String descKey = "description_" + lang;
            String changelogKey = "changelog_" + lang;
            JSONObject root = new JSONObject(json);
            JSONArray apps = root.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                // A missing or unrecognised type maps to "" or an unknown value, and that entry is
                // skipped rather than failing the whole list.
                String typeStr = app.optString("type", "");
                AppCatalogItem.Type type;
                if ("play_store".equals(typeStr)) {
                    type = AppCatalogItem.Type.PLAY_STORE;
                } else if ("apk".equals(typeStr)) {
                    type = AppCatalogItem.Type.APK;
                } else if ("hidden".equals(typeStr)) {
                    type = AppCatalogItem.Type.HIDDEN;
                } else {
                    continue;
                }
                String desc = app.optString(descKey, "");
                // Unlike the update checks below, there is no English fallback step here:
                // localized text falls back directly to the generic key.
                if (desc.isEmpty()) desc = app.optString("description", "");
                String changelog = app.optString(changelogKey, "");
                if (changelog.isEmpty()) changelog = app.optString("changelog", "");
                // packageName is the only required field; getString throws if it is missing, which
                // ends the loop as described above.
                items.add(new AppCatalogItem(
                        app.getString("packageName"),
                        app.optString("name", ""),
                        desc,
                        app.optString("iconUrl", ""),
                        type,
                        app.optInt("versionCode", 0),
                        app.optString("versionName", ""),
                        app.optString("downloadUrl", ""),
                        app.optString("playStoreUrl", ""),
                        changelog
                ));
            }
        } catch (Exception ignored) {}
        return items;
    }

    /**
     * Compares this app's installed long version code with its catalog entry. Returns null when
     * the app is up to date, absent from the catalog, the fetch fails, or any error occurs.
     */
    public static UpdateInfo checkForUpdate(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long currentVersionCode = PackageInfoCompat.getLongVersionCode(pi);

            String json = fetchJson();
            if (json == null) return null;

            String lang = Locale.getDefault().getLanguage();
            String changelogKey = "changelog_" + lang;
            JSONObject root = new JSONObject(json);
            JSONArray apps = root.getJSONArray("apps");
            String myPackage = context.getPackageName();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                // Only the first entry with a matching package is considered. An earlier entry
                // that lacks packageName makes getString throw, so the whole check returns null.
                if (myPackage.equals(app.getString("packageName"))) {
                    // versionCode is required here. For example, installed 41 with remote 42
                    // produces an UpdateInfo, while remote 41 or lower produces null.
                    int remoteCode = app.getInt("versionCode");
                    if (remoteCode > currentVersionCode) {
                        String changelog = app.optString(changelogKey, "");
                        // Fall back to the English, then the generic changelog
                        if (changelog.isEmpty()) changelog = app.optString("changelog_en", "");
                        if (changelog.isEmpty()) changelog = app.optString("changelog", "");
                        return new UpdateInfo(
                                remoteCode,
                                app.optString("versionName", ""),
                                app.optString("downloadUrl", ""),
                                changelog,
                                app.optString("name", ""),
                                myPackage,
                                app.optString("playStoreUrl", "")
                        );
                    }
                    // A match that is not newer ends the search immediately; later duplicate
                    // entries are never examined.
                    return null;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Checks all installed apps from the catalog against the remote version list.
     * Returns all installed apps that have updates available, or null when the list can't be
     * fetched.
     */
    public static List<UpdateInfo> checkAllInstalledAppsForUpdates(Context context) {
        // Null is returned only when the download itself fails. A parse error after that returns
        // whatever updates were collected so far, possibly an empty list.
        List<UpdateInfo> updates = new ArrayList<>();
        try {
            String json = fetchJson();
            if (json == null) return null;

            String lang = Locale.getDefault().getLanguage();
            String changelogKey = "changelog_" + lang;
            PackageManager pm = context.getPackageManager();
            JSONObject root = new JSONObject(json);
            JSONArray apps = root.getJSONArray("apps");

            // Collect all catalog app packages and check install status
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                // An entry without packageName throws here and escapes to the outer catch, which
                // ends the scan for all remaining entries.
                String pkgName = app.getString("packageName");

                // Check if this app is installed
                try {
                    // Only NameNotFoundException is caught locally, so a missing versionCode on an
                    // installed app also ends the whole scan.
                    PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                    long installedVersionCode = PackageInfoCompat.getLongVersionCode(pi);
                    int remoteCode = app.getInt("versionCode");
                    // The int remote code is widened to long before comparing; equal versions are
                    // not reported as updates.
                    if (remoteCode > installedVersionCode) {
                        String changelog = app.optString(changelogKey, "");
                        // Changelog falls back in three steps: device language, then English, then
                        // the unsuffixed key.
                        if (changelog.isEmpty()) changelog = app.optString("changelog_en", "");
                        if (changelog.isEmpty()) changelog = app.optString("changelog", "");
                        updates.add(new UpdateInfo(
                                remoteCode,
                                app.optString("versionName", ""),
                                app.optString("downloadUrl", ""),
                                changelog,
                                app.optString("name", ""),
                                pkgName,
                                app.optString("playStoreUrl", "")
                        ));
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                    // App not installed, skip
                }
            }
        } catch (Exception ignored) {}
        return updates;
    }

    /**
     * Fetches the list of services from the remote services.json URL.
     */
    public static List<ServiceCatalogItem> fetchAllServices() {
        // Returns an empty list when the fetch fails or the "services" array is missing; names and
        // URLs default to "".
        List<ServiceCatalogItem> items = new ArrayList<>();
        try {
            // Goes through catalogUrl, so the catalog.url override applies to the services file as
            // well.
            String json = fetchJsonFromUrl(catalogUrl(SERVICES_URL));
            if (json == null) return items;
            String lang = Locale.getDefault().getLanguage();
            String descKey = "description_" + lang;
            String detailsKey = "details_" + lang;
            JSONObject root = new JSONObject(json);
            JSONArray services = root.getJSONArray("services");
            for (int i = 0; i < services.length(); i++) {
                JSONObject svc = services.getJSONObject(i);
                String name = svc.optString("name", "");
                String desc = svc.optString(descKey, "");
                if (desc.isEmpty()) desc = svc.optString("description", "");
                // details follows the same language-then-generic fallback as description.
                String details = svc.optString(detailsKey, "");
                if (details.isEmpty()) details = svc.optString("details", "");
                items.add(new ServiceCatalogItem(
                        name,
                        desc,
                        svc.optString("iconUrl", ""),
                        svc.optString("url", ""),
                        details
                ));
            }
        } catch (Exception ignored) {}
        return items;
    }

    /**
     * Resolves the apps catalog address, taking any override into account, and downloads it.
     */
    private static String fetchJson() {
        return fetchJsonFromUrl(catalogUrl(UPDATE_URL));
    }

    /** The given catalog file's address, under the base address that catalog.url sets, if any. */
    static String catalogUrl(String defaultUrl) {
        // An unset or empty property returns defaultUrl unchanged.
        String base = System.getProperty(CATALOG_URL_PROPERTY);
        if (base == null || base.isEmpty()) return defaultUrl;
        // Keeps only the file name after the last '/' and appends it directly, so a base "X/"
        // yields "X/apps.json". Without the trailing slash the result is "Xapps.json".
        return base + defaultUrl.substring(defaultUrl.lastIndexOf('/') + 1);
    }

    /**
     * Returns the response body, or null for any status other than 200 or any exception. Connect
     * and read each time out after 10 seconds.
     */
    static String fetchJsonFromUrl(String urlStr) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            StringBuilder sb = new StringBuilder();
            // No charset is passed, so bytes are decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators and none are re-added, so the body becomes a
                // single line. This does not affect JSON parsing, because whitespace between
                // tokens is insignificant.
                sb.append(line);
            }
            reader.close();
            conn.disconnect();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
