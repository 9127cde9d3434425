/*
 * Builds the home screen: a hero card with a row of social icons, followed by six support cards in
 * a fixed interleaved order of donations and referrals. The icons come from the catalog's social
 * links, and each one opens its URL through an ACTION_VIEW intent. The support cards are picked by
 * fixed positions in the catalog lists, so the screen depends on those lists' order and size. TV
 * focus handling runs last, after every view has been added.
 */
package com.zaldevel.apps;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public class HomeFragment extends BaseSectionFragment {

    @Override
    protected void buildContent(LinearLayout container) {
        View hero = LayoutInflater.from(requireContext())
                .inflate(R.layout.hero_card, container, false);
        container.addView(hero);

        LinearLayout socialRow = hero.findViewById(R.id.hero_social_row);
        // Converts dp to pixels. At density 2.0 this gives a 56 px icon and a 24 px margin, and
        // the int cast truncates any fraction.
        int iconSize = (int) (28 * getResources().getDisplayMetrics().density);
        int iconMargin = (int) (12 * getResources().getDisplayMetrics().density);

        // Creates an icon for every social link, in catalog order. The Twitter and GitHub entries
        // are matched by name resource id and swapped for white variants.
        for (SocialLink link : Catalog.socialLinks()) {
            ImageView icon = new ImageView(requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    iconSize, iconSize);
            params.setMarginEnd(iconMargin);
            icon.setLayoutParams(params);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Per Twitter/X e GitHub, usa icona bianca nel hero
            if (link.getNameRes() == R.string.social_twitter_name) {
                icon.setImageResource(R.drawable.ic_twitter_white);
            } else if (link.getNameRes() == R.string.social_github_name) {
                icon.setImageResource(R.drawable.ic_github_white);
            } else {
                icon.setImageResource(link.getIconRes());
            }

            // Starts the intent directly from the fragment, whereas the connect screen goes
            // through UiUtils.openUrl.
            icon.setOnClickListener(v -> {
                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()));
                  startActivity(intent);
            });
            socialRow.addView(icon);
        }

        // The indexes below assume at least three donations and three referrals. Screen order is
        // Revolut, PayPal, Amazon, Curve, pCloud, then Buy Me a Coffee.
        List<SupportItem> donations = Catalog.donations();
        List<SupportItem> referrals = Catalog.referrals();

        // 1. Donate Revolut
        container.addView(SupportCardBuilder.create(container, donations.get(0)));

        // 2. Donate PayPal
        container.addView(SupportCardBuilder.create(container, donations.get(1)));

        // 3. Referral Amazon
        container.addView(SupportCardBuilder.create(container, referrals.get(0)));

        // 4. Referral Curve
        container.addView(SupportCardBuilder.create(container, referrals.get(1)));

        // 5. Referral pCloud
        container.addView(SupportCardBuilder.create(container, referrals.get(2)));

        // 6. Donate Buy Me a Coffee
        container.addView(SupportCardBuilder.create(container, donations.get(2)));

        // Called after the hero card and all six support cards are in the container.
        applyTvFocus();
    }
}
