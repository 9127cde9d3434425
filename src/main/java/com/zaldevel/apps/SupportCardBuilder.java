/*
 * Builds one support card view from a SupportItem and returns it unattached. The caller adds it to
 * a container, which is used here only for its context and as the parent for layout params. It
 * fills the title and icon, and shows the slogan and description only when the item has them. The
 * open button's label and a disclaimer depend on whether the item is a referral. Copy, open and
 * signup actions are wired from the item's values. A DONATION item titled exactly "Revolut" opens
 * an in-app DonateDialog instead of its URL, and the signup button shows only when the item offers
 * signup and its app package is not installed.
 */
package com.zaldevel.apps;

import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

final class SupportCardBuilder {

    private SupportCardBuilder() {
        // Utility class
    }

    static View create(ViewGroup container, SupportItem item) {
        MaterialCardView card = (MaterialCardView) LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_support, container, false);

        TextView title = card.findViewById(R.id.support_title);
        TextView slogan = card.findViewById(R.id.support_slogan);
        TextView description = card.findViewById(R.id.support_description);
        TextView disclaimer = card.findViewById(R.id.support_disclaimer);
        MaterialButton copyButton = card.findViewById(R.id.support_copy_button);
        MaterialButton openButton = card.findViewById(R.id.support_open_button);
        MaterialButton signupButton = card.findViewById(R.id.support_signup_button);

        title.setText(item.getTitle());

        ImageView iconView = card.findViewById(R.id.support_icon);
        iconView.setImageResource(item.getIconRes());

        // Slogan and description are only made visible when present. Otherwise they keep the
        // visibility from the layout.
        if (item.hasSlogan()) {
            slogan.setText(item.getSloganRes());
            slogan.setVisibility(View.VISIBLE);
        }
        if (item.hasDescription()) {
            description.setText(item.getDescriptionRes());
            description.setVisibility(View.VISIBLE);
        }

        // Donation vs referral distinction
        if (item.getKind() == SupportItem.Kind.REFERRAL) {
            disclaimer.setText(R.string.support_affiliate_disclaimer);
            disclaimer.setVisibility(View.VISIBLE);
            openButton.setText(R.string.action_use_link);
        } else {
            openButton.setText(R.string.action_donate);
        }

        // Copy is wired for every item and passes the title and value to UiUtils.copyText.
        copyButton.setOnClickListener(v -> UiUtils.copyText(container.getContext(),
                item.getTitle(), item.getValue()));

        if (item.canOpen()) {
            openButton.setVisibility(View.VISIBLE);
            // For Revolut donations, use an in-app dialog instead of opening the URL
            boolean isRevolutDonation = "Revolut".equals(item.getTitle())
                    && item.getKind() == SupportItem.Kind.DONATION;
            // The button and the whole card both open the dialog. If the context is not a
            // FragmentActivity, a tap does nothing.
            if (isRevolutDonation) {
                openButton.setOnClickListener(v -> {
                    if (container.getContext() instanceof FragmentActivity) {
                        new DonateDialog((FragmentActivity) container.getContext(),
                                DonateDialog.Provider.REVOLUT).show();
                    }
                });
                card.setOnClickListener(v -> {
                    if (container.getContext() instanceof FragmentActivity) {
                        new DonateDialog((FragmentActivity) container.getContext(),
                                DonateDialog.Provider.REVOLUT).show();
                    }
                });
            } else {
                // The card tap mirrors the open button, and both open getOpenUrl.
                openButton.setOnClickListener(v ->
                        UiUtils.openUrl(container.getContext(), item.getOpenUrl()));
                card.setOnClickListener(v ->
                        UiUtils.openUrl(container.getContext(), item.getOpenUrl()));
            }
        } else {
            // An item that can't open hides the button, and the card gets no click listener.
            openButton.setVisibility(View.GONE);
        }

        // Signup button: show if app not installed
        if (item.hasSignup()) {
            PackageManager pm = container.getContext().getPackageManager();
            boolean appInstalled;
            try {
                // getPackageInfo throwing NameNotFoundException is taken to mean the app is not
                // installed, which reveals the signup button.
                pm.getPackageInfo(item.getAppPackageName(), 0);
                appInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                appInstalled = false;
            }
            if (!appInstalled) {
                signupButton.setVisibility(View.VISIBLE);
                signupButton.setOnClickListener(v ->
                        UiUtils.openUrl(container.getContext(), item.getSignupUrl()));
            } else {
                signupButton.setVisibility(View.GONE);
            }
        } else {
            signupButton.setVisibility(View.GONE);
        }

        return card;
    }
}
