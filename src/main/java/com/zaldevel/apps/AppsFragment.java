/*
 * Shows a catalog of apps fetched by UpdateChecker.fetchAllApps on a worker thread, one card per
 * visible item, with an action to install, update or open each app and a details dialog. The
 * fetched list is stored in catalogItems by the worker and read only inside runOnUiThread
 * callbacks, which rebuild the cards and then open any detail MainActivity has queued. Install
 * state comes from PackageManager each time a card, dialog or sort key is built. Play Store items
 * open their install URL, and all other items go through an APK download into the cache followed
 * by a FileProvider install intent.
 */
package com.zaldevel.apps;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppsFragment extends BaseSectionFragment {

    /**
     * Pull-to-refresh wrapper. It is set in onCreateView and is stopped again after each fetch
     * completes.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Last result of fetchAllApps. It is written on a worker thread and read on the UI thread, and
     * it is null until the first fetch returns.
     */
    private List<AppCatalogItem> catalogItems;

    /**
     * Replaces the base layout without calling super, so the base buildContent step never runs
     * here; the inherited container field has to be assigned here instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_apps, container, false);
        this.container = root.findViewById(R.id.section_container);
        swipeRefresh = root.findViewById(R.id.apps_refresh);
        swipeRefresh.setOnRefreshListener(this::refreshAppCatalog);
        return root;
    }

    /**
     * The base call animates whatever the container holds at this point, and loadAppCatalog then
     * starts the first fetch.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadAppCatalog();
    }

    /**
     * Left empty because the cards depend on the network result, not on anything available when
     * the view is created.
     */
    @Override
    protected void buildContent(LinearLayout container) {
        // Handled in onViewCreated
    }

    /**
     * Puts a centered spinner in the container while it has no children, then fetches on a new
     * thread; buildAppList later clears the container, which also removes the spinner.
     */
    private void loadAppCatalog() {
        if (container == null) return;

        if (container.getChildCount() == 0) {
            container.removeAllViews();
            ProgressBar progress = new ProgressBar(requireContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            // A raw pixel value; dp() is not applied here.
            lp.topMargin = 48;
            progress.setLayoutParams(lp);
            container.addView(progress);
        }

        new Thread(() -> {
            catalogItems = UpdateChecker.fetchAllApps();
            // If the fragment is detached by the time the fetch returns, the result stays in
            // catalogItems and nothing is drawn.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                buildAppList();
                checkPendingAppDetail();
            });
        }).start();
    }

    /**
     * Swipe handler: same fetch-and-rebuild path as loadAppCatalog but with no spinner, so the old
     * cards stay visible under the refresh indicator until buildAppList replaces them.
     */
    private void refreshAppCatalog() {
        if (container == null) return;
        new Thread(() -> {
            catalogItems = UpdateChecker.fetchAllApps();
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                buildAppList();
                checkPendingAppDetail();
            });
        }).start();
    }

    /** Opens the detail dialog for a package that MainActivity has marked as pending. */
    private void checkPendingAppDetail() {
        // The pending package is asked for only after a fetch, so the lookup below runs against
        // the fresh catalog; the first item with a matching package opens and an unmatched name
        // does nothing.
        if (getActivity() == null || !(getActivity() instanceof MainActivity)) return;
        String pendingPkg = ((MainActivity) getActivity()).consumePendingAppDetail();
        if (pendingPkg == null || pendingPkg.isEmpty() || catalogItems == null) return;

        PackageManager pm = requireContext().getPackageManager();
        for (AppCatalogItem item : catalogItems) {
            if (pendingPkg.equals(item.getPackageName())) {
                showAppDetails(item, pm);
                return;
            }
        }
    }

    /**
     * Rebuilds every card from catalogItems. A null or empty list shows the load-failed text in
     * place of cards.
     */
    private void buildAppList() {
        // A fetch can end after the user has left the section, when the fragment has no context.
        if (container == null || !isAdded()) return;
        container.removeAllViews();

        if (catalogItems == null || catalogItems.isEmpty()) {
            TextView empty = new TextView(requireContext());
            empty.setText(R.string.apps_load_failed);
            empty.setTextAppearance(requireContext(), R.style.TextAppearance_ZaldeVelApps_Body);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = 48;
            empty.setLayoutParams(lp);
            container.addView(empty);
            return;
        }

        PackageManager pm = requireContext().getPackageManager();

        // Build visible list: non-HIDDEN always, HIDDEN only if installed
        List<AppCatalogItem> visibleItems = new ArrayList<>();
        for (AppCatalogItem app : catalogItems) {
            // HIDDEN items need an installed package to appear, while PLAY_STORE and every other
            // non-null type always appear.
            if (app.getType() == null) continue; // skip items without a type
            if (app.getType() == AppCatalogItem.Type.HIDDEN) {
                if (!isAppInstalled(pm, app.getPackageName())) continue;
            }
            visibleItems.add(app);
        }

        // Sort by visual priority: updates first, then not-installed, then other installed
        visibleItems.sort((a, b) -> {
            int prioA = getAppPriority(a, pm);
            int prioB = getAppPriority(b, pm);
            return Integer.compare(prioA, prioB);
        });

        for (AppCatalogItem app : visibleItems) {
            View card = createAppCard(app, pm);
            container.addView(card);
        }

        // Animation and TV focus run after all cards are added, because both loop over the
        // container's current children.
        animateChildrenIn();
        applyTvFocus();
    }

    private boolean isAppInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Visual priority for sorting: 0 = update available, 1 = not installed, 2 = installed (no update)
     */
    private int getAppPriority(AppCatalogItem item, PackageManager pm) {
        // An installed version below zero means not installed. A catalog versionCode equal to or
        // lower than the installed one falls into priority 2, so a downgrade is never offered as
        // an update.
        int installedVersion = getInstalledVersionCode(pm, item.getPackageName());
        if (installedVersion >= 0 && item.getVersionCode() > installedVersion) {
            return 0; // update available
        } else if (installedVersion < 0) {
            return 1; // not installed
        } else {
            return 2; // installed, no update
        }
    }

    /**
     * Returns -1 when the package is absent, which every caller uses as the not-installed test.
     */
    private int getInstalledVersionCode(PackageManager pm, String packageName) {
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Null covers both a missing package and a package with no versionName, which is why callers
     * print "?".
     */
    private String getInstalledVersionName(PackageManager pm, String packageName) {
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The launcher icon is shown at once and replaced only if a drawable decodes within the 5
     * second connect and read limits.
     */
    private void loadIconFromUrl(ImageView imageView, String url) {
        // Set fallback immediately
        imageView.setImageResource(R.mipmap.ic_launcher);
        new Thread(() -> {
            try {
                URL u = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                Drawable d;
                try (InputStream is = conn.getInputStream()) {
                    d = Drawable.createFromStream(is, "icon");
                } finally {
                    conn.disconnect();
                }
                // requireActivity throws once the fragment is detached; the catch below absorbs
                // that too, leaving the fallback icon.
                if (d != null) {
                    requireActivity().runOnUiThread(() -> imageView.setImageDrawable(d));
                }
            } catch (Exception e) {
                // Keep fallback icon
            }
        }).start();
    }

    /**
     * Inflated against container for its layout params but not attached; buildAppList adds it. The
     * same installed and update tests as getAppPriority decide which of three button states the
     * card gets.
     */
    private View createAppCard(AppCatalogItem app, PackageManager pm) {
        View card = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_app, container, false);

        ImageView icon = card.findViewById(R.id.app_icon);
        TextView name = card.findViewById(R.id.app_name);
        TextView desc = card.findViewById(R.id.app_description);
        TextView versionInfo = card.findViewById(R.id.app_version);
        TextView newVersionInfo = card.findViewById(R.id.app_new_version);
        MaterialButton actionButton = card.findViewById(R.id.app_action_button);
        MaterialButton detailsButton = card.findViewById(R.id.app_details_button);

        name.setText(app.getName());
        desc.setText(app.getDescription());

        String pkg = app.getPackageName();
        int installedVersionCode = getInstalledVersionCode(pm, pkg);
        boolean installed = installedVersionCode >= 0;

        // Load icon: from device if installed, otherwise from remote iconUrl
        if (installed) {
            try {
                // The package can be removed between the version check and this call, so the
                // not-found case falls back to the launcher icon.
                Drawable d = pm.getApplicationIcon(pm.getApplicationInfo(pkg, 0));
                icon.setImageDrawable(d);
            } catch (PackageManager.NameNotFoundException e) {
                icon.setImageResource(R.mipmap.ic_launcher);
            }
        } else if (app.getIconUrl() != null && !app.getIconUrl().isEmpty()) {
            loadIconFromUrl(icon, app.getIconUrl());
        } else {
            icon.setImageResource(R.mipmap.ic_launcher);
        }

        // An update needs the package installed and a strictly larger catalog versionCode, for
        // example installed 7 and catalog 8.
        boolean updateAvailable = installed && app.getVersionCode() > installedVersionCode;

        String installedVersionName = getInstalledVersionName(pm, pkg);

        if (updateAvailable) {
            // Show installed version and new version info
            actionButton.setText(R.string.action_update);
            // Zero clears any icon the button style supplies, so all three states show text only.
            actionButton.setIconResource(0);
            actionButton.setBackgroundTintList(getResources().getColorStateList(R.color.featured, null));
            actionButton.setTextColor(getResources().getColor(android.R.color.black, null));
            versionInfo.setText(getString(R.string.app_version_installed,
                    installedVersionName != null ? installedVersionName : "?"));
            versionInfo.setVisibility(View.VISIBLE);
            newVersionInfo.setText(getString(R.string.app_version_new, app.getVersionName()));
            newVersionInfo.setVisibility(View.VISIBLE);
            // Listeners capture this card's app and pkg, so each card acts on its own item after
            // the list is rebuilt.
            actionButton.setOnClickListener(v -> handleInstall(app, true));
        } else if (installed) {
            // Show current version only
            actionButton.setText(R.string.action_open);
            actionButton.setIconResource(0);
            actionButton.setBackgroundTintList(getResources().getColorStateList(R.color.brand_accent, null));
            actionButton.setTextColor(getResources().getColor(R.color.text_on_primary, null));
            versionInfo.setText(getString(R.string.app_version_latest,
                    installedVersionName != null ? installedVersionName : "?"));
            versionInfo.setVisibility(View.VISIBLE);
            newVersionInfo.setVisibility(View.GONE);
            actionButton.setOnClickListener(v -> openApp(pkg));
        } else {
            // Not installed - show install button and available version on the card
            actionButton.setText(R.string.action_install);
            actionButton.setIconResource(0);
            actionButton.setBackgroundTintList(getResources().getColorStateList(R.color.update_green, null));
            actionButton.setTextColor(getResources().getColor(R.color.text_on_primary, null));
            // The available-version line is hidden when the catalog gives no versionName, so an
            // empty label is never shown.
            if (app.getVersionName() != null && !app.getVersionName().isEmpty()) {
                versionInfo.setText(getString(R.string.app_version_available, app.getVersionName()));
                versionInfo.setVisibility(View.VISIBLE);
            } else {
                versionInfo.setVisibility(View.GONE);
            }
            newVersionInfo.setVisibility(View.GONE);
            actionButton.setOnClickListener(v -> handleInstall(app, false));
        }

        // Details button opens dialog with full info
        detailsButton.setOnClickListener(v -> showAppDetails(app, pm));

        return card;
    }

    /**
     * Prefixes the code with "v", so 12 becomes "v12".
     */
    private String formatVersion(int versionCode) {
        return "v" + versionCode;
    }

    /**
     * Builds the same three-state view as createAppCard inside an AlertDialog. It is also reached
     * from checkPendingAppDetail, so it must work with any catalog item, not only visible ones.
     */
    private void showAppDetails(AppCatalogItem app, PackageManager pm) {
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_app_details, null);

        ImageView icon = dialogView.findViewById(R.id.dialog_app_icon);
        TextView name = dialogView.findViewById(R.id.dialog_app_name);
        TextView version = dialogView.findViewById(R.id.dialog_app_version);
        TextView newVersion = dialogView.findViewById(R.id.dialog_app_new_version);
        TextView description = dialogView.findViewById(R.id.dialog_app_description);
        TextView changelogLabel = dialogView.findViewById(R.id.dialog_changelog_label);
        TextView changelog = dialogView.findViewById(R.id.dialog_changelog);

        name.setText(app.getName());
        description.setText(app.getDescription());

        String pkg = app.getPackageName();
        int installedVersionCode = getInstalledVersionCode(pm, pkg);
        boolean installed = installedVersionCode >= 0;

        // Load icon: from device if installed, otherwise from remote iconUrl
        if (installed) {
            try {
                Drawable d = pm.getApplicationIcon(pm.getApplicationInfo(pkg, 0));
                icon.setImageDrawable(d);
            } catch (PackageManager.NameNotFoundException e) {
                icon.setImageResource(R.mipmap.ic_launcher);
            }
        } else if (app.getIconUrl() != null && !app.getIconUrl().isEmpty()) {
            loadIconFromUrl(icon, app.getIconUrl());
        } else {
            icon.setImageResource(R.mipmap.ic_launcher);
        }

        String installedVersionName = getInstalledVersionName(pm, pkg);

        boolean updateAvailable = installed && app.getVersionCode() > installedVersionCode;
        if (updateAvailable) {
            version.setText(getString(R.string.app_version_installed,
                    installedVersionName != null ? installedVersionName : "?"));
            newVersion.setText(getString(R.string.app_version_new, app.getVersionName()));
            newVersion.setVisibility(View.VISIBLE);
        } else if (installed) {
            version.setText(getString(R.string.app_version_latest,
                    installedVersionName != null ? installedVersionName : "?"));
            newVersion.setVisibility(View.GONE);
        } else {
            // This branch formats versionName without the empty check used on the card.
            version.setText(getString(R.string.app_version_available, app.getVersionName()));
            newVersion.setVisibility(View.GONE);
        }

        // The changelog views change only when text exists; otherwise they keep whatever
        // visibility the layout gives them.
        if (app.getChangelog() != null && !app.getChangelog().isEmpty()) {
            changelogLabel.setVisibility(View.VISIBLE);
            changelog.setText(app.getChangelog());
            changelog.setVisibility(View.VISIBLE);
        }

        // Set action button
        MaterialButton actionButton = dialogView.findViewById(R.id.dialog_action_button);
        if (updateAvailable) {
            actionButton.setText(R.string.action_update);
            actionButton.setBackgroundTintList(getResources().getColorStateList(R.color.featured, null));
            actionButton.setTextColor(getResources().getColor(android.R.color.black, null));
        } else if (installed) {
            actionButton.setText(R.string.action_open);
            actionButton.setBackgroundTintList(getResources().getColorStateList(R.color.brand_accent, null));
            actionButton.setTextColor(getResources().getColor(R.color.text_on_primary, null));
        } else {
            actionButton.setText(R.string.action_install);
            actionButton.setBackgroundTintList(getResources().getColorStateList(R.color.update_green, null));
            actionButton.setTextColor(getResources().getColor(R.color.text_on_primary, null));
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext(),
                R.style.Theme_ZaldeVelApps_AlertDialog)
                .setView(dialogView)
                .create();

        // Install or update runs when the app is absent or outdated, otherwise the app opens; the
        // dialog is dismissed in every case.
        actionButton.setOnClickListener(v -> {
            if (!installed || updateAvailable) {
                handleInstall(app, updateAvailable);
            } else {
                openApp(pkg);
            }
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.dialog_cancel_button).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
        TvFocusHelper.setupDialogFocus(dialogView);
    }

    /**
     * Only PLAY_STORE goes to the browser-style URL; HIDDEN and any other type download an APK.
     * isUpdate only changes the progress wording.
     */
    private void handleInstall(AppCatalogItem app, boolean isUpdate) {
        if (app.getType() == AppCatalogItem.Type.PLAY_STORE) {
            UiUtils.openUrl(requireContext(), app.getInstallUrl());
        } else {
            downloadAndInstallApk(app, isUpdate);
        }
    }

    /**
     * A package with no launcher activity yields a null intent, and the click then does nothing.
     * NEW_TASK lets the launch start the other app's own task.
     */
    private void openApp(String packageName) {
        Intent launchIntent = requireContext().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        }
    }

    /**
     * Shows a non-cancelable progress dialog and downloads on a worker thread. The dialog ends
     * either through the Install Now button or by dismissal followed by the error alert when any
     * step fails.
     */
    private void downloadAndInstallApk(AppCatalogItem app, boolean isUpdate) {
        // Show progress dialog
        LinearLayout progressLayout = new LinearLayout(requireContext());
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        progressLayout.setPadding(dp(24), dp(20), dp(24), dp(24));

        TextView progressText = new TextView(requireContext());
        progressText.setText(isUpdate ? R.string.update_downloading : R.string.install_downloading);
        progressText.setTextAppearance(requireContext(), R.style.TextAppearance_ZaldeVelApps_Body);
        progressText.setPadding(0, 0, 0, dp(16));
        progressLayout.addView(progressText);

        ProgressBar progressBar = new ProgressBar(requireContext(), null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressLayout.addView(progressBar);

        TextView progressPercent = new TextView(requireContext());
        progressPercent.setText("0%");
        progressPercent.setTextAppearance(requireContext(),
                R.style.TextAppearance_ZaldeVelApps_Caption);
        progressPercent.setGravity(Gravity.CENTER);
        progressPercent.setPadding(0, dp(8), 0, 0);
        progressLayout.addView(progressPercent);

        // "Install Now" button, hidden until download completes
        MaterialButton installNowButton = new MaterialButton(requireContext(), null,
                com.google.android.material.R.attr.materialButtonStyle);
        installNowButton.setText(R.string.action_install_now);
        installNowButton.setBackgroundTintList(
                getResources().getColorStateList(R.color.brand_accent, null));
        installNowButton.setTextColor(
                getResources().getColor(R.color.text_on_primary, null));
        installNowButton.setCornerRadius(dp(12));
        installNowButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams installBtnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        installBtnParams.topMargin = dp(16);
        installNowButton.setLayoutParams(installBtnParams);
        progressLayout.addView(installNowButton);

        AlertDialog progressDialog = new AlertDialog.Builder(requireContext(),
                R.style.Theme_ZaldeVelApps_AlertDialog)
                .setView(progressLayout)
                .setCancelable(false)
                .show();

        new Thread(() -> {
            try {
                // Clean old APKs
                File updatesDir = new File(requireContext().getCacheDir(), "updates");
                if (!updatesDir.exists()) updatesDir.mkdirs();
                // Every earlier .apk in the folder is deleted before each download, so at most one
                // downloaded package is kept at a time.
                File[] oldFiles = updatesDir.listFiles((d, name) -> name.endsWith(".apk"));
                if (oldFiles != null) {
                    for (File f : oldFiles) f.delete();
                }

                // Download APK
                String fileName = app.getPackageName().replace(".", "_") + "_"
                        + System.currentTimeMillis() + ".apk";
                File apkFile = new File(updatesDir, fileName);

                URL url = new URL(app.getDownloadUrl());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);

                int responseCode = conn.getResponseCode();
                // Any status other than 200 is treated as failure before a file is created.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            progressDialog.dismiss();
                            showDownloadError();
                        });
                    }
                    return;
                }

                // getContentLength returns -1 when the server sends no length; then progress is
                // not reported and the bar jumps to 100 only on success.
                int fileLength = conn.getContentLength();
                InputStream input = conn.getInputStream();
                FileOutputStream output = new FileOutputStream(apkFile);

                byte[] buffer = new byte[8192];
                // totalRead is a long so totalRead * 100 cannot overflow: with int, 25,000,000
                // bytes times 100 would exceed the int range.
                long totalRead = 0;
                int bytesRead;
                int lastPercent = -1;

                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;

                    if (fileLength > 0) {
                        // Example: 2,500,000 of 10,000,000 bytes gives 25. A UI update is posted
                        // only when the whole percent changes, so one download posts at most 101
                        // updates.
                        final int percent = (int) (totalRead * 100 / fileLength);
                        if (percent != lastPercent && getActivity() != null) {
                            lastPercent = percent;
                            getActivity().runOnUiThread(() -> {
                                progressBar.setProgress(percent);
                                progressPercent.setText(String.format(Locale.getDefault(), "%d%%", percent));
                            });
                        }
                    }
                }

                // The data is flushed and synced to disk before closing so the length checks below
                // see every written byte.
                output.flush();
                output.getFD().sync();
                output.close();
                input.close();
                conn.disconnect();

                // Validate download completeness
                if (fileLength > 0 && apkFile.length() != fileLength) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            progressDialog.dismiss();
                            showDownloadError();
                        });
                    }
                    return;
                }

                // Covers the case with no declared length where the body was still empty.
                if (apkFile.length() == 0) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            progressDialog.dismiss();
                            showDownloadError();
                        });
                    }
                    return;
                }

                // Makes the file readable by all users; if the permission change fails, the
                // download is reported as failed.
                if (!apkFile.setReadable(true, false)) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            progressDialog.dismiss();
                            showDownloadError();
                        });
                    }
                    return;
                }

                // Update dialog: show success, keep open, add "Install Now" button
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressBar.setProgress(100);
                        progressPercent.setText("100%");
                        progressText.setText(R.string.download_complete);

                        // Show "Install Now" button
                        installNowButton.setVisibility(View.VISIBLE);
                        // The file is handed to the installer only when the user taps, and the
                        // dialog closes first.
                        installNowButton.setOnClickListener(v -> {
                            progressDialog.dismiss();
                            installApk(apkFile);
                        });
                    });
                }

            } catch (Exception e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                        showDownloadError();
                    });
                }
            }
        }).start();
    }

    /**
     * Truncates toward zero: at density 2.75, dp(24) is 66 pixels.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density);
    }

    /**
     * The authority must match a FileProvider declared for this package with a path that covers
     * cache/updates, or getUriForFile throws. The read grant lets the package installer open the
     * content URI.
     */
    private void installApk(File apkFile) {
        Uri apkUri = FileProvider.getUriForFile(requireContext(),
                requireContext().getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Error paths post this from the worker, so the fragment may already be detached; isAdded
     * stops requireContext from throwing.
     */
    private void showDownloadError() {
        if (!isAdded()) return;
        new AlertDialog.Builder(requireContext(),
                R.style.Theme_ZaldeVelApps_AlertDialog)
                .setMessage(R.string.update_download_failed)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
