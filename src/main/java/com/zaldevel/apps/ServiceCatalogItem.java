/*
 * Holds the five strings of one catalog service, set together by the constructor and read back
 * through one getter each, with nothing checked or changed on the way.
 */
package com.zaldevel.apps;

/**
 * One service of the remote catalog (services.json), as UpdateChecker.fetchAllServices reads it.
 */
public class ServiceCatalogItem {
    private final String name;
    private final String description;
    private final String iconUrl;
    private final String url;
    private final String details;

    /**
     * Stores each argument as given, null included.
     */
    public ServiceCatalogItem(String name, String description, String iconUrl, String url, String details) {
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
        this.url = url;
        this.details = details;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getIconUrl() { return iconUrl; }
    public String getUrl() { return url; }
    public String getDetails() { return details; }
}
