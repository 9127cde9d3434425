/*
 * Fills the connect section with one tappable card for each catalog social link, in catalog order,
 * then applies TV focus handling once all the cards exist.
 */
package com.zaldevel.apps;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConnectFragment extends BaseSectionFragment {

    @Override
    protected void buildContent(LinearLayout container) {
        for (SocialLink link : Catalog.socialLinks()) {
            container.addView(createSocialCard(link));
        }
        // Runs after the loop so focus handling covers every card that was added.
        applyTvFocus();
    }

    private View createSocialCard(SocialLink link) {
        // attachToRoot is false, so the card takes the parent's layout params but is added only by
        // the explicit addView call.
        View card = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_social, container, false);
        ImageView icon = card.findViewById(R.id.social_icon);
        TextView name = card.findViewById(R.id.social_name);
        TextView handle = card.findViewById(R.id.social_handle);
        icon.setImageResource(link.getIconRes());
        name.setText(link.getNameRes());
        handle.setText(link.getHandle());
        // Fetches the context when the card is tapped rather than when it is built.
        card.setOnClickListener(v -> UiUtils.openUrl(requireContext(), link.getUrl()));
        return card;
    }
}
