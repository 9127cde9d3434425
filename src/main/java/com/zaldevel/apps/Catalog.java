/*
 * Central static catalog of the content the app's screens show: app entries, services, social
 * links, donation entries and referral entries. Each method builds a new list of item objects on
 * every call, and each item pairs string and drawable resource ids with a URL. Donation and
 * referral URLs are chosen from the default locale's language when the method is called, so a
 * later locale change affects only later calls. The returned lists are fixed-size, so callers
 * cannot add entries to them.
 */
package com.zaldevel.apps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Fonte dati centrale dell'app.
 */
public final class Catalog {

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Catalog() {}

    /**
     * Used twice in socialLinks(): once as the visible handle and once, with a mailto: prefix, as
     * the link target.
     */
    public static final String CONTACT_EMAIL = "contact@examplestudio.example";

    /** Profilo sviluppatore su Google Play Store. */
    public static final String PLAY_STORE_DEVELOPER_URL =
            "https://play.google.com/store/apps/developer?id=Example+Studio";

    // --------------------------------------------------------------------
    // APP DISPONIBILI
    // --------------------------------------------------------------------
    public static List<AppItem> playStoreApps() {
        // There is a single entry, and it points at the developer page rather than at one app.
        return Collections.singletonList(new AppItem(
                R.string.app_play_store_title,
                R.string.app_play_store_desc,
                R.mipmap.ic_launcher, // reuse app icon
                PLAY_STORE_DEVELOPER_URL,
                AppItem.Distribution.PLAY_STORE));
    }

    public static List<AppItem> directDownloadApps() {
        // Returns an immutable empty list, so any screen that renders this section must cope with
        // zero items.
        return Collections.emptyList();
    }

    // --------------------------------------------------------------------
    // SERVIZI
    // --------------------------------------------------------------------
    public static List<ServiceItem> services() {
        // Returns one entry made of a title resource, a description resource and a plain link.
        return Collections.singletonList(new ServiceItem(
                R.string.service_downloader_bot_title,
                R.string.service_downloader_bot_desc,
                "https://t.me/examplestudiodownloaderbot"));
    }

    // --------------------------------------------------------------------
    // CONNETTITI
    // --------------------------------------------------------------------
    public static List<SocialLink> socialLinks() {
        // List order is display order for both the home hero icon row and the connect cards.
        // HomeFragment picks special hero icons by comparing name resource ids, so the Twitter and
        // GitHub entries must keep those ids.
        return Arrays.asList(
                new SocialLink(R.string.social_telegram_community_name, "@ExampleStudioCommunity",
                        R.drawable.ic_telegram, "https://t.me/ExampleStudioCommunity"),
                new SocialLink(R.string.social_whatsapp_name, "@examplestudio",
                        R.drawable.ic_whatsapp, "https://wa.me/15550100000"),
                new SocialLink(R.string.social_instagram_name, "@examplestudio",
                        R.drawable.ic_instagram, "https://www.instagram.com/examplestudio"),
                new SocialLink(R.string.social_twitter_name, "@examplestudio",
                        R.drawable.ic_twitter, "https://x.com/examplestudio"),
                new SocialLink(R.string.social_youtube_name, "@examplestudio",
                        R.drawable.ic_youtube, "https://www.youtube.com/@examplestudio"),
                new SocialLink(R.string.social_email_name, CONTACT_EMAIL,
                        R.drawable.ic_email, "mailto:" + CONTACT_EMAIL),
                new SocialLink(R.string.social_github_name, "github.com/examplestudio",
                        R.drawable.ic_github, "https://github.com/examplestudio"));
    }

    // --------------------------------------------------------------------
    // DONAZIONI
    // --------------------------------------------------------------------
    public static List<SupportItem> donations() {
        // HomeFragment reads indexes 0, 1 and 2 directly, so reordering entries moves cards and
        // removing one throws IndexOutOfBoundsException. The first two entries use the longer
        // constructor, which adds a second URL and a package name. The third entry omits both.
        return Arrays.asList(
                new SupportItem("Revolut", "https://revolut.me/exampleuser",
                        "https://revolut.me/exampleuser", getRevolutReferralUrl(), "com.revolut.revolut",
                        R.string.donation_revolut_slogan, R.string.donation_revolut_desc,
                        R.drawable.ic_revolut, true, SupportItem.Kind.DONATION),
                new SupportItem("PayPal", "paypal.me/examplestudio",
                        "https://paypal.me/examplestudio",
                        "https://play.google.com/store/apps/details?id=com.paypal.android.p2pmobile",
                        "com.paypal.android.p2pmobile",
                        R.string.donation_paypal_slogan, R.string.donation_paypal_desc,
                        R.drawable.ic_paypal, true, SupportItem.Kind.DONATION),
                new SupportItem("Buy Me a Coffee", "buymeacoffee.com/examplestudio",
                        "https://buymeacoffee.com/examplestudio",
                        R.string.donation_bmc_slogan, R.string.donation_bmc_desc,
                        R.drawable.ic_buymeacoffee, false, SupportItem.Kind.DONATION));
    }

    // --------------------------------------------------------------------
    // REFERRAL / AFFILIAZIONE
    // --------------------------------------------------------------------
    private static boolean isItalian() {
        // Compares only the language code and ignores the country, so both it_IT and it_CH count
        // as Italian.
        return Locale.getDefault().getLanguage().equals("it");
    }

    private static boolean isBulgarian() {
        return Locale.getDefault().getLanguage().equals("bg");
    }

    private static String getRevolutReferralUrl() {
        // The language is read on each call, so the result follows the locale in effect when
        // donations() builds its list.
        String lang = Locale.getDefault().getLanguage();
        // For example, a bg_BG locale gives "bg" and the Bulgarian URL, while fr_FR matches
        // neither branch and falls back to the generic URL. The localized URLs carry the separator
        // percent-encoded; the fallback writes it literally.
        if ("it".equals(lang)) {
            return "https://www.revolut.com/it-IT/referral/?referral-code=exampleuser%21REFERRAL_CODE";
        } else if ("bg".equals(lang)) {
            return "https://www.revolut.com/bg-BG/referral/?referral-code=exampleuser%21REFERRAL_CODE";
        } else {
            return "https://revolut.com/referral/?referral-code=exampleuser!REFERRAL_CODE";
        }
    }

    /**
     * HomeFragment reads all three entries by index. Only the first URL depends on language: "it"
     * gets lang=it and every other language gets lang=en.
     */
    public static List<SupportItem> referrals() {
        boolean it = isItalian();
        return Arrays.asList(
                affiliate("Amazon",
                        it ? "https://www.examplestudio.example/amazon.php?lang=it"
                           : "https://www.examplestudio.example/amazon.php?lang=en",
                        R.string.referral_amazon_slogan, R.string.referral_amazon_desc, R.drawable.ic_amazon, true),
                affiliate("Curve",
                        "https://www.curve.com/join#REFERRAL_CODE",
                        R.string.referral_curve_slogan, R.string.referral_curve_desc, R.drawable.ic_curve, false),
                affiliate("pCloud", "https://partner.pcloud.com/ref/REFERRAL_ID",
                        R.string.referral_pcloud_slogan, R.string.referral_pcloud_desc, R.drawable.ic_pcloud, false));
    }

    /**
     * Passes the same URL for both link parameters and fixes the kind to REFERRAL, so affiliate
     * entries never carry a package name.
     */
    private static SupportItem affiliate(String name, String url, int sloganRes, int descriptionRes, int iconRes, boolean priority) {
        return new SupportItem(name, url, url, sloganRes, descriptionRes, iconRes, priority, SupportItem.Kind.REFERRAL);
    }
}
