/*
 * Robolectric tests of the home section, each on a freshly launched activity whose section
 * container already holds the home cards. Support cards are found by index through card, which
 * skips the section's first child. The hero social icons are read by the drawable resource they
 * were built from. The tests cover the hero links, copying, the button and disclaimer of donation
 * and referral cards, card taps, and the PayPal signup button.
 */
package com.zaldevel.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Rule
    public final CatalogServer catalog = new CatalogServer();

    private final MainActivity activity = TestApp.launch(new Intent(Intent.ACTION_MAIN)).get();
    private final LinearLayout section = activity.findViewById(R.id.section_container);

    @Test
    public void heroSocialIconsOpenTheirLinksWithWhiteTwitterAndGithub() {
        LinearLayout row = activity.findViewById(R.id.hero_social_row);
        // Index 0 is Telegram, 3 is Twitter and 6 is GitHub, the last two with white icons.
        assertEquals(R.drawable.ic_telegram, icon(row.getChildAt(0)));
        assertEquals(R.drawable.ic_twitter_white, icon(row.getChildAt(3)));
        assertEquals(R.drawable.ic_github_white, icon(row.getChildAt(6)));

        // Index 5 opens mail: a view intent on a mailto link to the contact address.
        row.getChildAt(5).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("mailto:" + Catalog.CONTACT_EMAIL, opened.getDataString());
    }

    @Test
    public void copyButtonPutsTheValueOnTheClipboard() {
        card(3).findViewById(R.id.support_copy_button).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Card 3's copy button puts its referral link on the clipboard and confirms with a toast.
        assertEquals("https://www.curve.com/join#REFERRAL_CODE", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void donationsAndReferralsDifferInButtonAndDisclaimer() {
        // Donation card 5 shows Donate and no disclaimer; referral card 2 shows Use link and the
        // affiliate note.
        assertEquals("Donate", TestApp.text(card(5), R.id.support_open_button));
        assertFalse(card(5).findViewById(R.id.support_disclaimer).isShown());
        assertEquals("Use link", TestApp.text(card(2), R.id.support_open_button));
        assertEquals("Affiliate link: we may earn a commission at no cost to you.", TestApp.text(card(2), R.id.support_disclaimer));
        assertTrue(card(2).findViewById(R.id.support_disclaimer).isShown());
    }

    @Test
    public void tappingACardOpensItsLinkButRevolutOpensTheDonateDialog() {
        // A plain card opens its link at once, but card 0 opens the Revolut donate dialog and
        // starts nothing.
        card(4).performClick();
        assertEquals("https://partner.pcloud.com/ref/REFERRAL_ID", shadowOf(activity).getNextStartedActivity().getDataString());

        card(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Donate with Revolut", TestApp.text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content),
                R.id.donate_header_title));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void paypalSignupShowsOnlyWhileThePaypalAppIsMissing() {
        View signup = card(1).findViewById(R.id.support_signup_button);
        // Visible while the PayPal package is not installed; it leads to that app's Play store
        // page.
        assertTrue(signup.isShown());
        signup.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.paypal.android.p2pmobile",
                shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo paypal = new PackageInfo();
        paypal.packageName = "com.paypal.android.p2pmobile";
        shadowOf(activity.getPackageManager()).installPackage(paypal);
        // The existing card was built before the install, so a new one is built from the same
        // donation to see the change.
        View rebuilt = SupportCardBuilder.create(section, Catalog.donations().get(1));
        assertEquals(View.GONE, rebuilt.findViewById(R.id.support_signup_button).getVisibility());
    }

    private View card(int index) {
        // Shifted by one, since the section's first child is not a support card.
        return section.getChildAt(index + 1);
    }

    private static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }
}
