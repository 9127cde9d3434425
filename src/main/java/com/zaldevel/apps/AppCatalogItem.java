/*
 * An immutable record of one catalog entry: every field is final and set once by the constructor,
 * and the getters return it unchanged. The one derived value is getInstallUrl, which chooses
 * between the stored store link, a built store link and the download link according to Type.
 */
package com.zaldevel.apps;

public class AppCatalogItem {
    /**
     * Only PLAY_STORE changes behaviour in getInstallUrl; APK and HIDDEN are handled alike there.
     */
    public enum Type {
        PLAY_STORE,
        APK,
        HIDDEN
    }

    private final String packageName;
    private final String name;
    private final String description;
    private final String iconUrl;
    private final Type type;
    private final String playStoreUrl;
    private final String downloadUrl;
    private final String changelog;
    private final int versionCode;
    private final String versionName;

    /**
     * The parameter order differs from the field order: downloadUrl comes before playStoreUrl, and
     * both are Strings. A call that swaps them still compiles but sends PLAY_STORE items to the
     * wrong link.
     */
    public AppCatalogItem(String packageName,
                          String name,
                          String description,
                          String iconUrl,
                          Type type,
                          int versionCode,
                          String versionName,
                          String downloadUrl,
                          String playStoreUrl,
                          String changelog) {
        this.packageName = packageName;
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
        this.type = type;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.playStoreUrl = playStoreUrl;
        this.changelog = changelog;
    }

    public String getPackageName() { return packageName; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getIconUrl() { return iconUrl; }
    public Type getType() { return type; }
    public int getVersionCode() { return versionCode; }
    public String getVersionName() { return versionName; }
    public String getDownloadUrl() { return downloadUrl; }
    public String getPlayStoreUrl() { return playStoreUrl; }
    public String getChangelog() { return this.changelog; }

    /**
     * For PLAY_STORE items an explicit playStoreUrl wins, otherwise (null or empty, as the catalog
     * reader gives a missing one) a store details link is built from packageName. APK and HIDDEN
     * items return downloadUrl as stored, so the result can be null for them.
     */
    public String getInstallUrl() {
        if (type == Type.PLAY_STORE) {
            // For example, a packageName of "com.example.app" with an empty playStoreUrl yields
            // the details link ending in "id=com.example.app".
            return playStoreUrl != null && !playStoreUrl.isEmpty() ? playStoreUrl :
                "https://play.google.com/store/apps/details?id=" + packageName;
        }
        return downloadUrl;
    }
}
