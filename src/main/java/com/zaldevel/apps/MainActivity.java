/*
 * Hosts the app's four content sections as fragments in one container and switches between them.
 * Phones use a bottom navigation bar and TV uses a focus-managed top tab bar, chosen by a boolean
 * resource. On creation and on each return to the foreground, it enqueues a one-time notification
 * worker. On a background thread it also turns each available installed-app update into a
 * broadcast to NotificationAlarmReceiver, keyed so each version is announced once. Intents
 * carrying select_tab and show_app_detail switch to the Apps section and park a package name that
 * a caller takes once through consumePendingAppDetail.
 */
package com.zaldevel.apps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the notification permission request; the result handler below does
     * not act on it.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1001;

    private MaterialToolbar toolbar;
    private BottomNavigationView bottomNav;
    private TextView toolbarTitle;
    /**
     * Id of the section shown: a bottom-nav menu id on phones or a tv_nav view id on TV. The value
     * -1 means nothing has been loaded yet, so the first selectSection call never returns early.
     */
    private int currentItemId = -1;
    /**
     * Package name from a notification tap, held until consumePendingAppDetail hands it out once;
     * null when there is none.
     */
    private String pendingAppDetailPackage = null;

    // TV-only top navigation
    private LinearLayout tvTopNav;
    private TextView tvNavHome, tvNavApps, tvNavServices, tvNavConnect;
    private View tvNavSettings;
    /**
     * Set once in onCreate from R.bool.is_tv. On TV the phone fields stay null and on a phone the
     * tab bar fields stay null, so code touching either set is reached only in the matching mode
     * or guards for null.
     */
    private boolean isTv = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Detect TV mode via resource flag
        isTv = getResources().getBoolean(R.bool.is_tv);

        // Load TV or mobile layout
        setContentView(isTv ? R.layout.activity_main_tv : R.layout.activity_main);

        if (isTv) {
            setupTvTopNav();
        } else {
            toolbar = findViewById(R.id.toolbar);
            toolbarTitle = findViewById(R.id.toolbar_title);
            bottomNav = findViewById(R.id.bottom_nav);
            setSupportActionBar(toolbar);
            // The action bar's own title is hidden because toolbarTitle shows the section name
            // instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Request notification permission (Android 13+)
        requestNotificationPermission();

        // Schedule and immediately check notifications
        NotificationScheduler.schedule(this);
        // This runs here and again from onResume, which follows onCreate, so a fresh launch
        // enqueues twice. The REPLACE policy keeps a single pending worker, and a repeated update
        // broadcast for the same key is dropped by the receiver's tracker check.
        checkNotificationsNow();

        // Handle navigation intent (from notification tap)
        String selectTab = getIntent().getStringExtra("select_tab");
        String showApp = getIntent().getStringExtra("show_app_detail");
        // The listeners are not attached yet, so on a phone setSelectedItemId here only moves the
        // highlight and loads nothing. On a fresh start the Apps section is loaded by the
        // initial-load block below.
        if ("apps".equals(selectTab)) {
            if (isTv) {
                selectTvNav(R.id.tv_nav_apps);
            } else {
                bottomNav.setSelectedItemId(R.id.nav_apps);
            }
            // Empty package names are discarded, so consumers see either null or a real value.
            if (showApp != null && !showApp.isEmpty()) {
                pendingAppDetailPackage = showApp;
            }
        }

        // Bottom Navigation (mobile only)
        if (!isTv) {
            // Settings opens a separate activity and returns false, so the bar keeps highlighting
            // the current section rather than the Settings item.
            bottomNav.setOnItemSelectedListener(item -> {
                if (item.getItemId() == R.id.nav_settings) {
                    startActivity(new Intent(this, SettingsActivity.class));
                    return false;
                }
                selectSection(item.getItemId());
                return true;
            });
            bottomNav.setOnItemReselectedListener(item -> {
                // Reselection is ignored
            });
        }

        // Initial load
        if (savedInstanceState == null) {
            // A notification tap that asks for the Apps tab starts there instead of Home.
            if (isTv) {
                // On TV, selectTvNav already ran above in the Apps case, so only the default Home
                // needs loading here.
                if (!"apps".equals(selectTab)) selectTvNav(R.id.tv_nav_home);
            } else {
                // selectSection loads the fragment and sets currentItemId. The following
                // setSelectedItemId now fires the listener, which calls selectSection with the
                // same id and returns early, so no second fragment is created.
                selectSection("apps".equals(selectTab) ? R.id.nav_apps : R.id.nav_home);
                bottomNav.setSelectedItemId(currentItemId);
            }
        } else {
            // After recreation the FragmentManager restores the shown fragment itself, so only the
            // id, title and highlight are rebuilt. With no saved id, Home is assumed.
            currentItemId = savedInstanceState.getInt("currentItemId", R.id.nav_home);
            if (!isTv) {
                // Any id other than Home, Apps or Services gets the Connect title, matching
                // selectSection's final branch.
                toolbarTitle.setText(
                    currentItemId == R.id.nav_home ? R.string.app_name :
                    currentItemId == R.id.nav_apps ? R.string.nav_apps :
                    currentItemId == R.id.nav_services ? R.string.nav_services :
                    R.string.nav_connect);
                // currentItemId already equals this id, so the listener's selectSection call
                // returns early and the restored fragment is kept.
                bottomNav.setSelectedItemId(currentItemId);
            }
        }
    }

    // ── TV Top Navigation ──────────────────────────────────────────

    private void setupTvTopNav() {
        // These lookups assume the TV layout; this method is only called when isTv is true.
        tvTopNav = findViewById(R.id.tv_top_nav);
        tvNavHome = findViewById(R.id.tv_nav_home);
        tvNavApps = findViewById(R.id.tv_nav_apps);
        tvNavServices = findViewById(R.id.tv_nav_services);
        tvNavConnect = findViewById(R.id.tv_nav_connect);
        tvNavSettings = findViewById(R.id.tv_nav_settings);

        tvNavHome.setOnClickListener(v -> selectTvNav(R.id.tv_nav_home));
        tvNavApps.setOnClickListener(v -> selectTvNav(R.id.tv_nav_apps));
        tvNavServices.setOnClickListener(v -> selectTvNav(R.id.tv_nav_services));
        tvNavConnect.setOnClickListener(v -> selectTvNav(R.id.tv_nav_connect));
        tvNavSettings.setOnClickListener(v ->
            startActivity(new Intent(this, SettingsActivity.class)));

        // Prevent D-pad focus from entering the tab bar unless explicitly requested
        setTvNavFocusable(false);
    }

    /** Enables or disables D-pad focus on the tab bar. */
    private void setTvNavFocusable(boolean focusable) {
        // On phones tvTopNav is never assigned, so this guard makes the public wrapper a no-op
        // there.
        if (tvTopNav == null) return;
        // FOCUS_BLOCK_DESCENDANTS stops the container from passing focus to any child, and
        // clearing each button's focusable flag keeps the D-pad off them directly. Both are
        // reversed together when focusable is true.
        tvTopNav.setDescendantFocusability(focusable
            ? android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
            : android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tvNavHome.setFocusable(focusable);
        tvNavApps.setFocusable(focusable);
        tvNavServices.setFocusable(focusable);
        tvNavConnect.setFocusable(focusable);
        tvNavSettings.setFocusable(focusable);
    }

    /** Public access to enable/disable tab bar focus. */
    public void setTvNavFocusablePublic(boolean focusable) {
        // Lets code outside the activity that holds a MainActivity reference toggle tab bar focus;
        // it adds nothing to the private method.
        setTvNavFocusable(focusable);
    }

    /**
     * Unlike selectSection, there is no check against currentItemId, so choosing the tab already
     * shown swaps in a fresh fragment. An id outside the four tabs returns before any state
     * changes.
     */
    private void selectTvNav(int itemId) {
        Fragment fragment;
        if (itemId == R.id.tv_nav_home) fragment = new HomeFragment();
        else if (itemId == R.id.tv_nav_apps) fragment = new AppsFragment();
        else if (itemId == R.id.tv_nav_services) fragment = new ServicesFragment();
        else if (itemId == R.id.tv_nav_connect) fragment = new ConnectFragment();
        else return;

        currentItemId = itemId;

        // commitAllowingStateLoss lets the swap run even after onSaveInstanceState, for example
        // from onNewIntent, at the cost that the change may not survive a state restore.
        getSupportFragmentManager()
            .beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(R.anim.fragment_enter, 0, 0, 0)
            .replace(R.id.fragment_container, fragment)
            .commitAllowingStateLoss();

        // Update active state
        tvNavHome.setSelected(itemId == R.id.tv_nav_home);
        // These selected flags, together with Home's just above, are what findActiveTvNavButton
        // reads to find the active tab.
        tvNavApps.setSelected(itemId == R.id.tv_nav_apps);
        tvNavServices.setSelected(itemId == R.id.tv_nav_services);
        tvNavConnect.setSelected(itemId == R.id.tv_nav_connect);

        // Tab bar is not focusable by default; back press from content enables it
        setTvNavFocusable(false);
    }

    @Override
    public void onBackPressed() {
        // On TV, back works in two steps. The first press from content moves focus onto the active
        // tab, and only a press made while the tab bar already has focus reaches the default
        // handling.
        if (isTv && tvTopNav != null) {
            // If already on tab bar, let the system handle back
            if (tvTopNav.hasFocus()) {
                super.onBackPressed();
                return;
            }
            // From content, enable tab bar focus and jump to the active button
            setTvNavFocusable(true);
            // When no tab is marked selected, Home takes the focus instead.
            View active = findActiveTvNavButton();
            if (active != null) {
                active.requestFocus();
            } else {
                tvNavHome.requestFocus();
            }
        } else {
            super.onBackPressed();
        }
    }

    private View findActiveTvNavButton() {
        // Checks in tab order and returns the first selected button; Settings is never considered.
        // The null checks make it return null on phones, where these views do not exist.
        if (tvNavHome != null && tvNavHome.isSelected()) return tvNavHome;
        if (tvNavApps != null && tvNavApps.isSelected()) return tvNavApps;
        if (tvNavServices != null && tvNavServices.isSelected()) return tvNavServices;
        if (tvNavConnect != null && tvNavConnect.isSelected()) return tvNavConnect;
        return null;
    }

    /** Returns the currently selected tab button, or null if none. */
    public View findActiveTvNavButtonPublic() {
        // Exposes the lookup to callers outside the activity; it gives null on phones or when no
        // tab is selected.
        return findActiveTvNavButton();
    }

    /** Focus the first tab (Home). */
    public void focusTvNavHomePublic() {
        // Does nothing on phones. Callers need setTvNavFocusablePublic(true) first for the focus
        // request to take effect on a non-focusable button.
        if (tvNavHome != null) tvNavHome.requestFocus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent, so later reads see the latest extras
        // rather than the launch ones.
        setIntent(intent);
        String selectTab = intent.getStringExtra("select_tab");
        String showApp = intent.getStringExtra("show_app_detail");
        if ("apps".equals(selectTab)) {
            if (isTv) {
                // On TV this always reloads the Apps fragment, since selectTvNav does not skip the
                // current tab.
                selectTvNav(R.id.tv_nav_apps);
            } else {
                // Cleared so that selectSection loads the Apps section even when it is already
                // shown. The next line then only moves the tab: the id now matches.
                currentItemId = -1;
                selectSection(R.id.nav_apps);
                bottomNav.setSelectedItemId(R.id.nav_apps);
            }
            // The commit only schedules the transaction, so the package is already stored by the
            // time the new Apps fragment is created.
            if (showApp != null && !showApp.isEmpty()) {
                pendingAppDetailPackage = showApp;
            }
        }
    }

    /**
     * One-shot handoff: returns the stored package and clears it, so a second call gives null
     * until another notification intent arrives.
     */
    public String consumePendingAppDetail() {
        String pkg = pendingAppDetailPackage;
        pendingAppDetailPackage = null;
        return pkg;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Whichever id family is active is saved; onCreate reads it back with Home as the default.
        outState.putInt("currentItemId", currentItemId);
    }

    @Override
    protected void onResume() {
        // Every return to the foreground re-runs both checks; the tracker keys keep updates that
        // were already announced from showing again.
        super.onResume();
        // Check notifications whenever the app comes to foreground
        checkNotificationsNow();
    }

    /**
     * Enqueues an immediate one-time NotificationWorker and also checks
     * installed apps for updates.
     */
    private void checkNotificationsNow() {
        // 1. Server-scheduled notifications
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .addTag("notification_one_time")
                .build();
        // REPLACE cancels any pending or running request under this name and enqueues the new one,
        // so repeated resumes leave one queued check.
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(
                "notification_one_time",
                ExistingWorkPolicy.REPLACE,
                request
        );

        // 2. Installed-app updates (in background thread)
        new Thread(() -> {
            // The update check and broadcasts run on this plain thread rather than the main
            // thread. Any exception ends the round with nothing shown, and the next call to this
            // method starts over.
            try {
                // The application context is used because this thread can outlive the activity.
                Context ctx = getApplicationContext();
                NotificationTracker tracker = new NotificationTracker(ctx);
                List<UpdateChecker.UpdateInfo> updates = UpdateChecker.checkAllInstalledAppsForUpdates(ctx);
                // A null result means there is nothing to announce this round.
                if (updates == null) return;

                for (UpdateChecker.UpdateInfo update : updates) {
                    // Dedup key: same app + same version code = only once
                    String versionKey = "app_update_" + update.packageName + "_" + update.versionCode;
                    // For package a.b at version code 42 the key is app_update_a.b_42, so each new
                    // version code is announced once. This loop only reads the key; the receiver
                    // marks it and also checks it again.
                    if (tracker.isTriggered(versionKey)) continue;

                    // Build localized title & message
                    String title;
                    String message;
                    // Only the language code is compared, so every Italian locale gets Italian and
                    // any language other than Italian or Bulgarian gets English. The changelog
                    // block is appended only when the changelog is non-empty.
                    String lang = Locale.getDefault().getLanguage();
                    if ("it".equals(lang)) {
                        title = update.appName + " — Nuovo aggiornamento disponibile";
                        message = "Versione " + update.versionName + " è disponibile.";
                        if (update.changelog != null && !update.changelog.isEmpty()) {
                            message += "\n\nNovità:\n" + update.changelog;
                        }
                    } else if ("bg".equals(lang)) {
                        title = update.appName + " — Налично е ново обновление";
                        message = "Версия " + update.versionName + " е налична.";
                        if (update.changelog != null && !update.changelog.isEmpty()) {
                            message += "\n\nКакво е ново:\n" + update.changelog;
                        }
                    } else {
                        title = update.appName + " — New update available";
                        message = "Version " + update.versionName + " is available.";
                        if (update.changelog != null && !update.changelog.isEmpty()) {
                            message += "\n\nWhat's new:\n" + update.changelog;
                        }
                    }

                    // Fire through NotificationAlarmReceiver
                    Intent intent = new Intent(ctx, NotificationAlarmReceiver.class);
                    // The app_update_ prefix on this key is what makes the receiver open the Apps
                    // tab with this package's detail rather than the download URL.
                    intent.putExtra(NotificationAlarmReceiver.EXTRA_KEY, versionKey);
                    intent.putExtra(NotificationAlarmReceiver.EXTRA_TITLE, title);
                    intent.putExtra(NotificationAlarmReceiver.EXTRA_MESSAGE, message);
                    intent.putExtra(NotificationAlarmReceiver.EXTRA_URL, update.downloadUrl);
                    intent.putExtra(NotificationAlarmReceiver.EXTRA_PACKAGE_NAME, update.packageName);
                    intent.putExtra(NotificationAlarmReceiver.EXTRA_SCHEDULED_MILLIS, System.currentTimeMillis());
                    // This is an explicit broadcast to the in-app receiver. The receiver, not this
                    // loop, records the key, so duplicate sends from overlapping runs are filtered
                    // there.
                    ctx.sendBroadcast(intent);
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    private void selectSection(int itemId) {
        // This early return lets callers follow a call here with setSelectedItemId without
        // reloading. onNewIntent resets currentItemId to -1 first to force a reload.
        if (itemId == currentItemId) return;
        currentItemId = itemId;

        Fragment fragment;
        int titleRes;
        if (itemId == R.id.nav_home) {
            fragment = new HomeFragment();
            titleRes = R.string.app_name;
        } else if (itemId == R.id.nav_apps) {
            fragment = new AppsFragment();
            titleRes = R.string.nav_apps;
        } else if (itemId == R.id.nav_services) {
            fragment = new ServicesFragment();
            titleRes = R.string.nav_services;
        } else {
            // Any id not matched above, including one not on the menu, lands on Connect.
            fragment = new ConnectFragment();
            titleRes = R.string.nav_connect;
        }

        // toolbarTitle exists only in the phone layout, so this method is called only when isTv is
        // false.
        toolbarTitle.setText(titleRes);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true);
        // Only an enter animation is set; the zero arguments leave exit and pop transitions
        // unanimated.
        ft.setCustomAnimations(R.anim.fragment_enter, 0, 0, 0);
        ft.replace(R.id.fragment_container, fragment);
        // As in selectTvNav, committing with state loss allowed lets a switch from onNewIntent
        // proceed after state has been saved.
        ft.commitAllowingStateLoss();
    }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
        // need no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous: onCreate continues and schedules work without
                // waiting for the answer.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_REQUEST
                );
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The outcome is not acted on. If notifications are denied, the receiver's
        // SecurityException catch absorbs the failed post.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // We still proceed even if denied — WorkManager runs regardless
    }
}
