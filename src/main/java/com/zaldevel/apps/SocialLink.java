/*
 * Holds an int name value, a handle string, an int icon value and a URL string, all in final
 * fields set once by the constructor and returned unchanged by the getters.
 */
package com.zaldevel.apps;

public class SocialLink {
    private final int nameRes;
    private final String handle;
    private final int iconRes;
    private final String url;

    public SocialLink(int nameRes, String handle, int iconRes, String url) {
        this.nameRes = nameRes;
        this.handle = handle;
        this.iconRes = iconRes;
        this.url = url;
    }

    public int getNameRes() {
        return nameRes;
    }

    public String getHandle() {
        return handle;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getUrl() {
        return url;
    }
}
