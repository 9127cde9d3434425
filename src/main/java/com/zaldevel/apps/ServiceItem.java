/*
 * Holds two int values for a title and a description plus a URL string, all in final fields set
 * once by the constructor and returned unchanged by the getters.
 */
package com.zaldevel.apps;

public class ServiceItem {
    private final int titleRes;
    private final int descriptionRes;
    private final String url;

    public ServiceItem(int titleRes, int descriptionRes, String url) {
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.url = url;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    public String getUrl() {
        return url;
    }
}
