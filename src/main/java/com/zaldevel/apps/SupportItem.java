/*
 * Holds one immutable support entry, either a donation or a referral, along with optional links,
 * string and drawable resource ids and a priority flag. The two shorter constructors delegate to
 * the full one, filling omitted fields with null, 0 or false. The has/can predicates then report
 * which of those optional parts are really present.
 */
package com.zaldevel.apps;

public class SupportItem {

    public enum Kind {
        DONATION,
        REFERRAL
    }

    private final String title;
    private final String value;
    private final String openUrl;
    private final String signupUrl;
    private final String appPackageName;
    private final int sloganRes;
    private final int descriptionRes;
    private final int iconRes;
    private final boolean priority;
    private final Kind kind;

    /**
     * Minimal form: the slogan and description ids become 0 and priority becomes false, so
     * hasSlogan, hasDescription and hasSignup all return false.
     */
    public SupportItem(String title, String value, String openUrl, int iconRes, Kind kind) {
        this(title, value, openUrl, null, null, 0, 0, iconRes, false, kind);
    }

    /**
     * Leaves signupUrl and appPackageName null, so hasSignup is false for every item built this
     * way.
     */
    public SupportItem(String title, String value, String openUrl, int sloganRes, int descriptionRes, int iconRes, boolean priority, Kind kind) {
        this(title, value, openUrl, null, null, sloganRes, descriptionRes, iconRes, priority, kind);
    }

    public SupportItem(String title, String value, String openUrl, String signupUrl, String appPackageName, int sloganRes, int descriptionRes, int iconRes, boolean priority, Kind kind) {
        this.title = title;
        this.value = value;
        this.openUrl = openUrl;
        this.signupUrl = signupUrl;
        this.appPackageName = appPackageName;
        this.sloganRes = sloganRes;
        this.descriptionRes = descriptionRes;
        this.iconRes = iconRes;
        this.priority = priority;
        this.kind = kind;
    }

    public String getTitle() { return title; }
    public String getValue() { return value; }
    public String getOpenUrl() { return openUrl; }
    public String getSignupUrl() { return signupUrl; }
    public String getAppPackageName() { return appPackageName; }
    public int getSloganRes() { return sloganRes; }
    public int getDescriptionRes() { return descriptionRes; }
    public int getIconRes() { return iconRes; }
    public boolean isPriority() { return priority; }
    public Kind getKind() { return kind; }
    /**
     * Both null and "" count as "nothing to open".
     */
    public boolean canOpen() { return openUrl != null && !openUrl.isEmpty(); }
    /**
     * A resource id of 0 serves as the "absent" marker for slogan and description.
     */
    public boolean hasSlogan() { return sloganRes != 0; }
    public boolean hasDescription() { return descriptionRes != 0; }
    /**
     * Needs both parts: a signup URL paired with a null or empty package name still yields false.
     */
    public boolean hasSignup() { return signupUrl != null && !signupUrl.isEmpty() && appPackageName != null && !appPackageName.isEmpty(); }
}
