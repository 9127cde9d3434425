/*
 * An immutable entry that holds Android resource ids for its name, description and icon, plus a
 * url and a Distribution kind. Unlike AppCatalogItem it derives nothing: getUrl returns the url
 * exactly as passed, whatever the distribution.
 */
package com.zaldevel.apps;

public class AppItem {
    private final int nameRes;
    private final int descriptionRes;
    private final int iconRes;
    private final String url;
    private final Distribution distribution;

    public enum Distribution {
        PLAY_STORE,
        DIRECT_DOWNLOAD
    }

    public AppItem(int nameRes, int descriptionRes, int iconRes, String url, Distribution distribution) {
        this.nameRes = nameRes;
        this.descriptionRes = descriptionRes;
        this.iconRes = iconRes;
        this.url = url;
        this.distribution = distribution;
    }

    public int getNameRes() {
        return nameRes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getUrl() {
        return url;
    }

    public Distribution getDistribution() {
        return distribution;
    }
}
