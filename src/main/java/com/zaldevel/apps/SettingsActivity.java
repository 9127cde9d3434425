/*
 * Settings screen with a back toolbar, a language choice applied as per-app locales through
 * AppCompatDelegate, a share chooser, the version label, and an in-app update flow. checkForUpdate
 * calls UpdateChecker.checkForUpdate on a worker thread behind a non-cancelable dialog, and a
 * non-null result leads to showUpdateAvailableDialog. Its download button runs downloadAndInstall,
 * which builds a progress dialog in code and streams the APK into cache/updates while posting
 * percentages. It then checks the file and reveals an Install Now button, and installApk hands the
 * file to the package installer through a FileProvider URI. Each download failure on a live
 * activity dismisses the progress dialog and shows showDownloadError.
 */
package com.zaldevel.apps;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.core.os.LocaleListCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        MaterialToolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        setupLanguage();
        findViewById(R.id.row_share).setOnClickListener(v -> shareApp());
        findViewById(R.id.row_check_update).setOnClickListener(v -> checkForUpdate());

        try {
            // Reads this app's own versionName for the about_version text. If the lookup throws
            // NameNotFoundException, the label is hidden instead.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView versionText = findViewById(R.id.about_version_text);
            versionText.setText(getString(R.string.about_version, info.versionName));
        } catch (PackageManager.NameNotFoundException ignored) {
            findViewById(R.id.about_version_text).setVisibility(View.GONE);
        }

        // Sets up TV remote focus across the whole content view once all rows are bound.
        TvFocusHelper.setupSettingsFocus(findViewById(android.R.id.content));
    }

    private void setupLanguage() {
        RadioGroup langGroup = findViewById(R.id.lang_group);

        LocaleListCompat currentLocales = AppCompatDelegate.getApplicationLocales();
        // An empty application locale list means the app follows the system language.
        if (currentLocales.isEmpty()) {
            langGroup.check(R.id.lang_system);
        } else {
            // toLanguageTags joins the tags with commas, and only the prefix of the string is
            // tested. So "it-IT,en" checks Italian, while any other non-empty list such as "fr"
            // checks English.
            String tag = currentLocales.toLanguageTags();
            if (tag.startsWith("it")) {
                langGroup.check(R.id.lang_italian);
            } else if (tag.startsWith("bg")) {
                langGroup.check(R.id.lang_bulgarian);
            } else {
                langGroup.check(R.id.lang_english);
            }
        }

        // The listener is attached after the initial check, so restoring the current selection
        // doesn't re-apply locales.
        langGroup.setOnCheckedChangeListener((group, checkedId) -> {
            LocaleListCompat locales;
            if (checkedId == R.id.lang_system) {
                locales = LocaleListCompat.getEmptyLocaleList();
            } else if (checkedId == R.id.lang_english) {
                locales = LocaleListCompat.forLanguageTags("en");
            } else if (checkedId == R.id.lang_italian) {
                locales = LocaleListCompat.forLanguageTags("it");
            } else if (checkedId == R.id.lang_bulgarian) {
                locales = LocaleListCompat.forLanguageTags("bg");
            } else {
                // An id outside the four options leaves the locales unchanged.
                return;
            }
            AppCompatDelegate.setApplicationLocales(locales);
        });
    }

    private void shareApp() {
        String playStoreUrl = "https://play.google.com/store/apps/developer?id=Example+Developer";
        // The store URL is formatted into the share_app_text string.
        String shareText = getString(R.string.share_app_text, playStoreUrl);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // createChooser shows the app picker titled with nav_share.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.nav_share)));
    }

    private void checkForUpdate() {
        // Not cancelable, so it stays up until the worker's result is posted back and dismisses
        // it.
        AlertDialog loadingDialog = new AlertDialog.Builder(this, R.style.Theme_ZaldeVelApps_AlertDialog)
                .setMessage(R.string.update_checking)
                .setCancelable(false)
                .show();

        new Thread(() -> {
            // A null result is treated as up to date and shows the up_to_date message.
            UpdateChecker.UpdateInfo info = UpdateChecker.checkForUpdate(this);

            runOnUiThread(() -> {
                // A screen closed or rotated meanwhile has no window for its dialogs.
                if (isDestroyed()) return;
                loadingDialog.dismiss();
                if (info != null) {
                    showUpdateAvailableDialog(info);
                } else {
                    AlertDialog upToDateDialog = new AlertDialog.Builder(this, R.style.Theme_ZaldeVelApps_AlertDialog)
                            .setMessage(R.string.update_up_to_date)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    // TV focus for the dialog buttons is wired before show.
                    TvFocusHelper.setupAlertDialogFocus(upToDateDialog);
                    upToDateDialog.show();
                }
            });
        }).start();
    }

    private void showUpdateAvailableDialog(UpdateChecker.UpdateInfo info) {
        // The new version name and changelog are formatted into one message.
        String message = getString(R.string.update_available_message,
                info.versionName, info.changelog);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_ZaldeVelApps_AlertDialog)
                .setTitle(R.string.update_available_title)
                .setMessage(message)
                .setPositiveButton(R.string.update_download, (d, w)
                        -> downloadAndInstall(info))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        TvFocusHelper.setupAlertDialogFocus(dialog);
        dialog.show();
    }

    private void downloadAndInstall(UpdateChecker.UpdateInfo info) {
        // Show progress dialog
        LinearLayout progressView = new LinearLayout(this);
        progressView.setOrientation(LinearLayout.VERTICAL);
        // Converts dp to pixels. For example, at density 2.0 pad is 48 and padVert is 40, giving
        // padding 48, 40, 48, 48.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        int padVert = (int) (20 * getResources().getDisplayMetrics().density);
        progressView.setPadding(pad, padVert, pad, pad);

        TextView statusText = new TextView(this);
        statusText.setText(R.string.update_downloading);
        statusText.setTextAppearance(this, R.style.TextAppearance_ZaldeVelApps_Body);
        statusText.setPadding(0, 0, 0, (int) (16 * getResources().getDisplayMetrics().density));
        progressView.addView(statusText);

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 100 lets the bar take the percentage value directly.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressView.addView(progressBar);

        // Percentage text
        TextView percentText = new TextView(this);
        percentText.setText("0%");
        percentText.setTextAppearance(this, R.style.TextAppearance_ZaldeVelApps_Caption);
        percentText.setGravity(android.view.Gravity.CENTER);
        percentText.setPadding(0, (int) (8 * getResources().getDisplayMetrics().density), 0, 0);
        progressView.addView(percentText);

        // Install Now button (hidden initially)
        MaterialButton installNowButton = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonStyle);
        installNowButton.setText(R.string.action_install_now);
        installNowButton.setBackgroundTintList(getResources().getColorStateList(R.color.brand_accent, null));
        installNowButton.setTextColor(getResources().getColor(R.color.text_on_primary, null));
        installNowButton.setCornerRadius((int) (12 * getResources().getDisplayMetrics().density));
        // Hidden until the downloaded file passes every check, then revealed by the success post.
        installNowButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.topMargin = (int) (16 * getResources().getDisplayMetrics().density);
        installNowButton.setLayoutParams(btnParams);
        progressView.addView(installNowButton);

        // Not cancelable. Only the Install Now click or a failure post dismisses it.
        AlertDialog progressDialog = new AlertDialog.Builder(this, R.style.Theme_ZaldeVelApps_AlertDialog)
                .setView(progressView)
                .setCancelable(false)
                .show();

        new Thread(() -> {
            try {
                File updateDir = new File(getCacheDir(), "updates");
                // If the directory can't be created, opening the output file throws and the catch
                // shows the error.
                if (!updateDir.exists()) updateDir.mkdirs();

                // Delete old APKs
                File[] oldFiles = updateDir.listFiles((dir, name) -> name.endsWith(".apk"));
                if (oldFiles != null) {
                    for (File f : oldFiles) f.delete();
                }

                // The timestamp gives each download a distinct file name.
                File apkFile = new File(updateDir, "update_" + System.currentTimeMillis() + ".apk");

                URL downloadUrl = new URL(info.downloadUrl);
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) downloadUrl.openConnection();
                // 15 s to connect and 30 s per read. A timeout throws and ends in the catch.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);

                // Any status other than 200, for example 404, dismisses the progress dialog and
                // shows the download error.
                int responseCode = connection.getResponseCode();
                if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        progressDialog.dismiss();
                        showDownloadError();
                    });
                    return;
                }

                // getContentLength returns -1 when the length is unknown. Progress posts and the
                // size check are then skipped.
                int fileLength = connection.getContentLength();
                InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(apkFile);

                byte[] buffer = new byte[8192];
                long totalRead = 0;
                int oldProgress = -1;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    totalRead += read;
                    if (fileLength > 0) {
                        // totalRead is a long, so the product can't overflow. For example,
                        // 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
                        final int progress = (int) (totalRead * 100 / fileLength);
                        // Posts only when the whole percentage changes, at most once per value
                        // from 0 to 100, rather than once per 8 KB buffer.
                        if (progress != oldProgress) {
                            oldProgress = progress;
                            runOnUiThread(() -> {
                                progressBar.setProgress(progress);
                                percentText.setText(String.format(Locale.getDefault(), "%d%%", progress));
                            });
                        }
                    }
                }

                output.flush();
                // Forces the bytes to disk before the size checks and before the installer reads
                // the file.
                output.getFD().sync();
                output.close();
                input.close();
                connection.disconnect();

                // Verify file after closing stream
                if (fileLength > 0 && apkFile.length() != fileLength) {
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        progressDialog.dismiss();
                        showDownloadError();
                    });
                    return;
                }
                // Catches an empty body, which matters when the length was unknown and the
                // previous check was skipped.
                if (apkFile.length() == 0) {
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        progressDialog.dismiss();
                        showDownloadError();
                    });
                    return;
                }
                // setReadable(true, false) grants read access to all users, and a false return
                // counts as a failure.
                if (!apkFile.setReadable(true, false)) {
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        progressDialog.dismiss();
                        showDownloadError();
                    });
                    return;
                }

                runOnUiThread(() -> {
                    // Set explicitly because an unknown length never moved the bar during the
                    // loop.
                    progressBar.setProgress(100);
                    percentText.setText("100%");
                    statusText.setText(R.string.download_complete);
                    installNowButton.setVisibility(View.VISIBLE);
                    TvFocusHelper.setupDialogFocus(progressView);
                    // Focus moves to the revealed button so a TV remote can press it straight
                    // away.
                    installNowButton.requestFocus();

                    installNowButton.setOnClickListener(v -> {
                        // The progress dialog closes before the installer intent is started.
                        progressDialog.dismiss();
                        installApk(apkFile);
                    });
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    progressDialog.dismiss();
                    showDownloadError();
                });
            }
        }).start();
    }

    private void installApk(File apkFile) {
        // The authority, package name plus ".fileprovider", must match the FileProvider's declared
        // authority, or getUriForFile throws.
        Uri apkUri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", apkFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK starts it in its
        // own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showDownloadError() {
        // Shared by every download failure path. TV focus is set up before the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_ZaldeVelApps_AlertDialog)
                .setMessage(R.string.update_download_failed)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        TvFocusHelper.setupAlertDialogFocus(dialog);
        dialog.show();
    }
}
