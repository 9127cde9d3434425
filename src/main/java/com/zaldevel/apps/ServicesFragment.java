/*
 * Shows a catalogue of services as cards in the container inherited from BaseSectionFragment,
 * using the list returned by UpdateChecker.fetchAllServices. onCreateView binds the container and
 * the pull-to-refresh listener, and onViewCreated starts the first load. The first load puts a
 * spinner in an empty container, while a refresh keeps the current cards until new ones arrive.
 * Both paths fetch on a new thread, store the result in the shared serviceItems field, and then,
 * on the UI thread, stop the refresh indicator and rebuild the list. Each card, and the details
 * dialog, starts with the launcher icon and swaps in an icon downloaded from the item's icon URL
 * when that succeeds.
 */
package com.zaldevel.apps;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class ServicesFragment extends BaseSectionFragment {

    /**
     * Written by worker threads and read by buildServiceList on the UI thread. Each fetch replaces
     * it, and a null or empty value makes the list show the failure text.
     */
    private List<ServiceCatalogItem> serviceItems;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_services, container, false);
        // Sets the inherited container field. loadServiceCatalog, refreshServiceCatalog and
        // buildServiceList all return early while it is null.
        this.container = root.findViewById(R.id.section_container);

        swipeRefresh = root.findViewById(R.id.services_refresh);
        // A pull goes to refreshServiceCatalog, which adds no spinner because the swipe layout
        // shows its own indicator.
        swipeRefresh.setOnRefreshListener(this::refreshServiceCatalog);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the container is already bound when the first load checks
        // it.
        loadServiceCatalog();
    }

    @Override
    protected void buildContent(LinearLayout container) {
        // Content is loaded via loadServiceCatalog
    }

    private void loadServiceCatalog() {
        // The spinner is added only when the container is empty, so a reload over existing cards
        // leaves them on screen until the rebuild.
        if (container == null) return;

        // Don't reset if already populated
        if (container.getChildCount() == 0) {
            container.removeAllViews();

            // Show loading state
            ProgressBar progressBar = new ProgressBar(requireContext());
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            progressParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            progressParams.topMargin = 48;
            progressBar.setLayoutParams(progressParams);
            container.addView(progressBar);
        }

        // The fetch runs on a new thread so the UI thread is not blocked. View work is posted back
        // through runOnUiThread.
        new Thread(() -> {
            serviceItems = UpdateChecker.fetchAllServices();

            // Once the fragment is detached there is no activity to post to, so the fetched list
            // is stored but not shown.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                if (swipeRefresh != null) {
                    // Clears the pull-to-refresh indicator whichever path started the fetch. On
                    // the first load it was not showing, so this changes nothing.
                    swipeRefresh.setRefreshing(false);
                }
                buildServiceList();
            });
        }).start();
    }

    /**
     * Same fetch and rebuild as loadServiceCatalog, but without the spinner: existing cards stay
     * until buildServiceList replaces them.
     */
    private void refreshServiceCatalog() {
        if (container == null) return;

        new Thread(() -> {
            serviceItems = UpdateChecker.fetchAllServices();

            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                buildServiceList();
            });
        }).start();
    }

    private void buildServiceList() {
        // A fetch can end after the user has left the section, when the fragment has no context.
        if (container == null || !isAdded()) return;
        // Clears the spinner or the previous cards first, so repeated refreshes don't stack a
        // second set of cards under the first.
        container.removeAllViews();

        // A null list and an empty list are handled alike. For example, a fetch that returns no
        // items shows services_load_failed centred with a 48 top margin.
        if (serviceItems == null || serviceItems.isEmpty()) {
            TextView emptyText = new TextView(requireContext());
            emptyText.setText(R.string.services_load_failed);
            emptyText.setTextAppearance(requireContext(), R.style.TextAppearance_ZaldeVelApps_Body);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            params.topMargin = 48;
            emptyText.setLayoutParams(params);
            container.addView(emptyText);
            return;
        }

        for (ServiceCatalogItem item : serviceItems) {
            View card = createServiceCard(item);
            container.addView(card);
        }

        // Reached only when cards were added, because the failure text path returns before
        // animation and TV focus setup.
        animateChildrenIn();
        applyTvFocus();
    }

    private View createServiceCard(ServiceCatalogItem item) {
        // Passing the container with attachToRoot false gives the card LinearLayout layout params.
        // The caller adds the card itself.
        View card = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_service_card, container, false);

        TextView name = card.findViewById(R.id.service_name);
        name.setText(item.getName());

        TextView description = card.findViewById(R.id.service_description);
        description.setText(item.getDescription());

        // Load service icon
        ImageView icon = card.findViewById(R.id.service_icon);
        String iconUrl = item.getIconUrl();
        // Set default icon
        icon.setImageResource(R.mipmap.ic_launcher);
        // Try to load custom icon
        if (iconUrl != null && !iconUrl.isEmpty()) {
            // Each card with an icon URL starts its own download thread. The drawable is decoded
            // from the stream and set on the UI thread only if the fragment still has an activity
            // and decoding gave a non-null result. Any exception leaves the launcher icon in
            // place.
            new Thread(() -> {
                try {
                    Drawable drawable;
                    // try-with-resources closes the stream even when decoding throws.
                    try (InputStream is = new URL(iconUrl).openStream()) {
                        drawable = Drawable.createFromStream(is, "icon");
                    }
                    if (getActivity() != null && drawable != null) {
                        getActivity().runOnUiThread(() -> icon.setImageDrawable(drawable));
                    }
                } catch (Exception ignored) {
                    // Keep default icon on failure
                }
            }).start();
        }

        card.findViewById(R.id.service_details_button).setOnClickListener(v ->
                showServiceDetails(item));

        MaterialButton actionButton = card.findViewById(R.id.service_action_button);
        // A null or empty URL makes the action button do nothing.
        actionButton.setOnClickListener(v -> {
            if (item.getUrl() != null && !item.getUrl().isEmpty()) {
                UiUtils.openUrl(requireContext(), item.getUrl());
            }
        });

        return card;
    }

    private void showServiceDetails(ServiceCatalogItem item) {
        // Inflated with a null parent because the AlertDialog takes this view through setView.
        View content = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_service_details, null);

        TextView dialogName = content.findViewById(R.id.dialog_service_name);
        dialogName.setText(item.getName());

        TextView dialogDescription = content.findViewById(R.id.dialog_service_description);
        // Prefers the longer details text and falls back to the short description when details is
        // null or empty.
        dialogDescription.setText(item.getDetails() != null && !item.getDetails().isEmpty()
                ? item.getDetails()
                : item.getDescription());

        // Load icon
        ImageView dialogIcon = content.findViewById(R.id.dialog_service_icon);
        String iconUrl = item.getIconUrl();
        dialogIcon.setImageResource(R.mipmap.ic_launcher);
        if (iconUrl != null && !iconUrl.isEmpty()) {
            // Same background icon loading as the card, targeting the dialog's ImageView.
            new Thread(() -> {
                try {
                    Drawable drawable;
                    try (InputStream is = new URL(iconUrl).openStream()) {
                        drawable = Drawable.createFromStream(is, "icon");
                    }
                    if (getActivity() != null && drawable != null) {
                        getActivity().runOnUiThread(() -> dialogIcon.setImageDrawable(drawable));
                    }
                } catch (Exception ignored) {
                    // Keep default icon on failure
                }
            }).start();
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext(),
                R.style.Theme_ZaldeVelApps_AlertDialog)
                .setView(content)
                .create();

        // The dialog is created before the listeners so both buttons can dismiss it. Action opens
        // the URL only when one is present but dismisses in every case.
        content.findViewById(R.id.dialog_service_action_button).setOnClickListener(v -> {
            if (item.getUrl() != null && !item.getUrl().isEmpty()) {
                UiUtils.openUrl(requireContext(), item.getUrl());
            }
            dialog.dismiss();
        });

        content.findViewById(R.id.dialog_service_cancel_button).setOnClickListener(v ->
                dialog.dismiss());

        dialog.show();
        // TV focus wiring for the custom view runs after the dialog is shown.
        TvFocusHelper.setupDialogFocus(content);
    }
}
