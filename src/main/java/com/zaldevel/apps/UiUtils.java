/*
 * Opens links and copies text for the UI. openUrl sends certain mail, intent and messenger links
 * straight to an ACTION_VIEW intent, and everything else to a Custom Tab with a title and the
 * brand toolbar colour. If either route throws, it tries a plain ACTION_VIEW launch once more and
 * shows a toast if that also fails. copyText places a plain-text clip on the clipboard and
 * confirms with a toast.
 */
package com.zaldevel.apps;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

public final class UiUtils {

    private UiUtils() {
    }

    public static void openUrl(Context context, String url) {
        // A null context or a null or empty url does nothing, with no toast.
        if (context == null || TextUtils.isEmpty(url)) return;
        // mailto, intent:, wa.me, telegram.me and t.me links are launched directly
        // with ACTION_VIEW instead of a Custom Tab.
        try {
            if (url.startsWith("mailto:") || url.startsWith("intent:")
                    || url.startsWith("wa.me") || url.startsWith("https://wa.me")
                    || url.startsWith("https://telegram.me") || url.startsWith("https://t.me")) {
                // If this direct launch throws, the catch below repeats the same launch once
                // before falling back to the toast.
                startActivity(context, url);
                return;
            }
            CustomTabsIntent intent = new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setToolbarColor(ContextCompat.getColor(context, R.color.brand_primary))
                    .build();
            // Any exception from building or launching the tab falls through to the plain
            // ACTION_VIEW retry.
            intent.launchUrl(context, Uri.parse(url));
        } catch (Exception error) {
            try {
                startActivity(context, url);
            } catch (Exception fallbackError) {
                Toast.makeText(context, R.string.action_open, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void copyText(Context context, String label, String value) {
        if (context == null) return;
        // If the clipboard service is unavailable, nothing is copied and no toast is shown.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(label, value));
            Toast.makeText(context, R.string.action_copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared by the direct route and the fallback; the raw url string is parsed into the intent's
     * data unchanged.
     */
    private static void startActivity(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
