/*
 * Runs the main alert screen: tabbed alert lists, a navigation drawer, a floating menu for posting
 * and viewing availability, a license warning banner and one slot for a single warning fragment.
 * onCreate loads the default preferences into prefs, builds all views once, and starts one-off
 * checks for a recent crash, an app update and the geofence fetch. Each onResume after the first
 * start re-checks the license, log age, blocked alarms, menu state, geofence settings, warnings
 * and tabs. It also registers a preference listener, which onPause removes. The stored last
 * availability status colors the floating menu button, and the status sub-buttons post a new
 * status.
 */
package org.lorrefen.apager.android2.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.billing.BillingActivity;
import org.lorrefen.apager.android2.helper.AvailabilityPostHelper;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.EAlarmMode;
import org.lorrefen.apager.android2.model.ELicenseType;
import org.lorrefen.apager.android2.model.LicenseValidity;
import org.lorrefen.apager.android2.model.PushDeviceData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.provider.BlockedMessagesProvider;
import org.lorrefen.apager.android2.services.helper.AvailabilityNotificationHelper;
import org.lorrefen.apager.android2.services.helper.GetDeviceInformationAsyncTask;
import org.lorrefen.apager.android2.services.helper.PublicKeyTransfer;
import org.lorrefen.apager.android2.services.workmanager.statusHelper.GeofenceUpdateWorkerStatusHelper;
import org.lorrefen.apager.android2.services.workmanager.worker.GeofenceAvailabilityGetWorker;
import org.lorrefen.apager.android2.ui.adapter.AlertListTabAdapter;
import org.lorrefen.apager.android2.ui.fragments.AlertImportanceReducedFragment;
import org.lorrefen.apager.android2.ui.fragments.AlertListFragment;
import org.lorrefen.apager.android2.ui.fragments.NotificationPermissionNeededWarningFragment;
import org.lorrefen.apager.android2.ui.fragments.PaymentReminderEscalationFragment;
import org.lorrefen.apager.android2.ui.fragments.SystemAlertWindowPermissionNeededWarningFragment;
import org.lorrefen.apager.android2.ui.helper.BackgroundActivityStartPermissionHelper;
import org.lorrefen.apager.android2.ui.helper.InfoAlertClearAsyncTask;
import org.lorrefen.apager.android2.ui.helper.LocationSettingsOptimizationActivity;
import org.lorrefen.apager.android2.ui.helper.NotificationPermissionHelper;
import org.lorrefen.apager.android2.ui.helper.OldLogfilesDeleteAsyncTask;
import org.lorrefen.apager.android2.ui.helper.TokenHelper;
import org.lorrefen.apager.android2.ui.wizard.IntroActivity;

/**
 * Receives title and list-change callbacks from its AlertListFragment tabs, and license results
 * from the device information task through onNewDeviceInformation.
 */
public class AlertListActivity
        extends ApagerActivity
        implements GetDeviceInformationAsyncTask.IDeviceInformationProcessor,
        AlertListFragment.OnAlertListFragmentInteractionListener {

    private static final String TAG = AlertListActivity.class.getCanonicalName();

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * Default shared preferences, assigned first thing in onCreate; nearly every method below
     * reads it, so none of them may run before that assignment.
     */
    private SharedPreferences prefs;

    /**
     * Preference key holding the epoch milliseconds of the last log cleanup run, read and written
     * by checkLogFilesNeedCleansing.
     */
    private static final String LAST_LOGFILE_CHECK = "PREF_LAST_LOGFILE_CHECK";

    private AlertListTabAdapter tabAdapter;
    private TabLayout tabLayout;
    private View viewNoLicenseWarning;
    private TextView textViewNoValidLicenseHeading;
    private TextView textViewNoValidLicenseExplanation;
    private FrameLayout frameLayoutFragmentPlaceholder;
    private FloatingActionMenu floatingActionMenu;
    /**
     * Set by a long press on the menu button and cleared by a short press or when the menu closes;
     * while true, the opened menu shows the three status buttons instead of the view buttons.
     */
    boolean longClickMode = false;
    /**
     * True when the app is not registered as FE2; on such devices an opened menu always shows the
     * status buttons, whichever press opened it.
     */
    boolean isRegisteredAsFE1 = false;

    /**
     * Registered in onResume and removed in onPause, so it reacts only while the screen is in
     * front. A change of the last availability status recolors the menu and refreshes the drawer
     * entries. A change of the plain status value re-picks the warning fragment.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChangeListener = (sharedPreferences, key) -> {

        if (key.equals("pref_last_availibility_status")) {
            MyLogger.d(TAG, "SharedPreference PREFERENCE_LAST_AVAILABILITY_STATUS changed");
            updateFloatingActionMenuAndNavViewMenu();
        } else if (key.equals("last_availability_status_plain")) {
            populateWarningsWidget();
        }
    };


    /**
     * Called by a tab fragment; requireNonNull throws if the activity has no action bar. The
     * options menu is then invalidated so it is rebuilt.
     */
    @Override
    public void onChangeActionBarTitle(String title) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onAlertListChanged() {
        // Skips the unread-count refresh while the tab views are not built yet; both fields are
        // assigned in setupView.
        if (tabLayout != null && tabAdapter != null) {
            tabAdapter.updateTabsUnreadCount(this, tabLayout);
        }
    }

    /**
     * Order matters: prefs must be loaded before anything reads it, the secure flag is set before
     * the content view, and views exist before the action bar is wired.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to allowed; only an explicit false marks the window secure, which blocks
        // screenshots and showing it on non-secure displays.
        boolean shareAlertAllowed = prefs.getBoolean("pref_key_share_alert_allowed", true);
        isRegisteredAsFE1 = !ApagerApp.isFE2(this);

        if (!shareAlertAllowed) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        MyLogger.d(TAG, "Share Alert is allowed: " + shareAlertAllowed);
        // The layout must be inflated here, because setupView looks up every view by id.
        setContentView(R.layout.alert_list);

        // setupView has to run first: it assigns mDrawerLayout, which setupActionbar hands to the
        // drawer toggle.
        setupView();
        setupActionbar();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes this app's posted notification with id 3, if any; a missing notification service
        // is simply skipped.
        if (notificationManager != null)
            notificationManager.cancel(3);

        // Checks if a crash took place during last run
        checkForErrorOnLastRun();

        showUpdatedSnackbar();

        // Schedules the geofence availability fetch as unique work with false; checkUsesGeofences
        // schedules it again with true the first time location settings are found correct.
        GeofenceAvailabilityGetWorker.scheduleUniqueWork(getApplicationContext(), false);

        subscribeToFcmTopics();
    }

    /**
     * Connects the drawer to the action bar's home button. syncState aligns the toggle indicator
     * with the drawer's current state, and taps on home are handled in onOptionsItemSelected. With
     * no action bar, nothing is wired.
     */
    void setupActionbar() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.alert_list_title);

            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);

            mDrawerLayout.addDrawerListener(mDrawerToggle);

            mDrawerToggle.syncState();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The subscription result is only logged; a failure is not retried and does not change the
     * screen.
     */
    private void subscribeToFcmTopics() {
        FirebaseMessaging.getInstance().subscribeToTopic("alamos-urgent-android")
                .addOnCompleteListener(task -> {
                    String msg = "Successfully subscribed to FCM Topic 'alamos-urgent'";
                    if (!task.isSuccessful()) {
                        msg = "Subscribing to 'alamos-urgent' failed";
                    }
                    MyLogger.d(TAG, msg);
                });
    }

    /**
     * Puts at most one warning fragment into the slot, in this priority: payment reminder,
     * notification permission, system alert window permission, then reduced alert importance. The
     * slot's click listener is replaced together with the fragment, and the slot is hidden when no
     * case applies.
     */
    private void populateWarningsWidget() {
        boolean needsNbsPermission = BackgroundActivityStartPermissionHelper.checkNeedsPermission(this);
        boolean needsNotiPermission = NotificationPermissionHelper.notificationPermissionRequired(this);

        int paymentLevel = prefs.getInt("pref_key_payment_reminder_level", 0);
        // A due timestamp of 0 means none is stored, and it is never treated as valid.
        long nextDueDate = prefs.getLong("pref_key_payment_reminder_level_due_ts", 0L);
        boolean nextDueDateValid = false;
        if (nextDueDate != 0L) {
            Instant dueDate = Instant.ofEpochMilli(nextDueDate);
            boolean isInFuture = Instant.now().isBefore(dueDate);
            nextDueDateValid = isInFuture;
        }


        // Level 2 always shows the reminder; level 1 shows it only while its due time lies in the
        // future. Example: level 1 due one hour ahead shows it, level 1 due an hour ago does not,
        // and level 0 never does.
        boolean hidePayementReminderAdditionalInfo = (paymentLevel == 2) || (nextDueDateValid && paymentLevel == 1);

        Fragment targetFragment = null;
        if (hidePayementReminderAdditionalInfo) {
            MyLogger.w(TAG, "FE2 System is in paymentReminderState");
            targetFragment = new PaymentReminderEscalationFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("escalationLevel", paymentLevel);
            targetFragment.setArguments(bundle);

            frameLayoutFragmentPlaceholder.setOnClickListener(v -> {
                // Opens a page picked by the escalation level in whatever app handles the view
                // intent.
                Uri url = Uri.parse(String.format(Locale.getDefault(), "https://files.vendor.example/misc/service_msg/service-hinweis-stufe%d.html", paymentLevel));

                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                startActivity(intent);
            });
        } else {
            if (needsNotiPermission) {
                MyLogger.w(TAG, "App needs notification permission");
                targetFragment = new NotificationPermissionNeededWarningFragment();
                // A final copy is needed for the lambda because targetFragment is reassigned in
                // other branches.
                final Fragment finalTargetFragment = targetFragment;
                frameLayoutFragmentPlaceholder.setOnClickListener(v ->
                        ((NotificationPermissionNeededWarningFragment) finalTargetFragment).showPermissionDialog(this));
            } else {
                if (needsNbsPermission) {
                    MyLogger.w(TAG, "App needs system alert window permission");
                    targetFragment = new SystemAlertWindowPermissionNeededWarningFragment();
                    final Fragment finalTargetFragment = targetFragment;
                    frameLayoutFragmentPlaceholder.setOnClickListener(v ->
                            ((SystemAlertWindowPermissionNeededWarningFragment) finalTargetFragment).showPermissionDialog(this));
                } else if (EAlarmMode.isReduceToInfoAlertModeActive(prefs)) {
                    targetFragment = new AlertImportanceReducedFragment();
                    frameLayoutFragmentPlaceholder.setOnClickListener(
                            v -> openAvailabilityManagementObeyLicense());
                }
            }
        }

        // show it
        if (targetFragment != null) {
            frameLayoutFragmentPlaceholder.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // replace swaps out whatever warning fragment the slot held before. Each shown warning
            // also pushes a back stack entry.
            transaction.replace(R.id.fragmentPlaceHolder, targetFragment);
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commitAllowingStateLoss();
        } else {
            frameLayoutFragmentPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is reset right after the dialog is shown, so each recorded crash is reported only
     * once.
     */
    private void checkForErrorOnLastRun() {
        if (prefs.getBoolean("uncaught_error_on_last_run", false)) {
            MyLogger.w(TAG, "aPager exited with uncaught exception on last run. showing dialog to user");

            ApagerApp.showDialogWithNeutralButton(AlertListActivity.this, getString(R.string.app_exited_with_error_message));

            prefs.edit().putBoolean("uncaught_error_on_last_run", false).apply();
        }
    }

    /**
     * Compares the installed versionCode with the last stored one. Any nonzero stored value clears
     * the first-start flag, so onResume skips the wizard. Example: stored 40, installed 41 stores
     * 41 and shows the update snackbar. Stored 41, installed 41 can only show the OS update
     * notice.
     */
    private void showUpdatedSnackbar() {
        String actualVersionNumber;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // versionCode is the integer build number, so the comparison is numeric.
            actualVersionNumber = String.valueOf(pInfo.versionCode);
            int lastVersionNumber = prefs.getInt("KEY_HELP_VERSION_SHOWN", 0);

            if (lastVersionNumber != 0) {
                prefs.edit().putBoolean("pref_key_is_first_start", false).apply();
                MyLogger.i(TAG, "This is not the first app start. Will not show setup wizard");
            }
            if (pInfo.versionCode > lastVersionNumber) {
                MyLogger.i(TAG, "New version installed: " + actualVersionNumber);

                prefs.edit().putInt("KEY_HELP_VERSION_SHOWN", pInfo.versionCode).apply();

                // show that the app was updated
                showSnackbar(getString(R.string.snackbar_app_was_updated_info));

            } else if (prefs.getBoolean("key_os_update_detected", false)) {
                showSnackbar(getString(R.string.os_update_detected));
                // The OS update flag is consumed here, so that notice shows at most once per
                // detection.
                prefs.edit().putBoolean("key_os_update_detected", false).apply();
            }

        } catch (PackageManager.NameNotFoundException e) {
            MyLogger.e(TAG, "PackageNotFound", e);
        }
    }

    /**
     * setDuration(15000) overrides LENGTH_LONG with a 15 second display. The action opens the
     * wizard in normal, non-demo mode.
     */
    private void showSnackbar(String snackbarText) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbarPosition), snackbarText, Snackbar.LENGTH_LONG);
        snackbar.setDuration(15000);
        snackbar.setAction(R.string.check_settings, v -> startWizard(false));
        snackbar.show();
    }


    /**
     * Runs once from onCreate. Tabs are added to the adapter before it is attached, so the pager
     * and tab layout see the full initial set.
     */
    private void setupView() {
        viewNoLicenseWarning = findViewById(R.id.layoutNoValidLicense);
        viewNoLicenseWarning.setOnClickListener(view -> startActivity(new Intent(AlertListActivity.this, BillingActivity.class)));
        textViewNoValidLicenseHeading = (TextView) findViewById(R.id.textViewNoValidLicense);
        textViewNoValidLicenseExplanation = (TextView) findViewById(R.id.textViewNoValidLicenseExplanation);

        initializeFloatingActionMenu();

        frameLayoutFragmentPlaceholder = findViewById(R.id.fragmentPlaceHolder);
        frameLayoutFragmentPlaceholder.setVisibility(View.GONE);

        ViewPager viewPager = findViewById(R.id.viewPagerAlertList);
        tabLayout = findViewById(R.id.tabLayoutAlertList);

        tabAdapter = new AlertListTabAdapter(getSupportFragmentManager());
        // Each tab is an alert list fragment for one type number. Types 0 and 1 always exist.
        // Status (3) and weather (2) are added only when enabled in prefs, and updateTabs adds
        // them later if they are enabled after creation.
        tabAdapter.addFragment(AlertListFragment.newInstance(0), getString(R.string.alert_real), 0);
        tabAdapter.addFragment(AlertListFragment.newInstance(1), getString(R.string.alert_info), 1);
        if (prefs.getBoolean("pref_key_uses_alarm_channel_status", false)) {
            tabAdapter.addFragment(AlertListFragment.newInstance(3), getString(R.string.alert_status), 3);
        }
        if (prefs.getBoolean("pref_key_uses_alarm_channel_weather", false)) {
            tabAdapter.addFragment(AlertListFragment.newInstance(2), getString(R.string.alert_weather), 2);
        }
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Custom tab views are set after setupWithViewPager, because that call rebuilds the tabs
        // from the adapter.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null)
                tab.setCustomView(tabAdapter.getTabView(this, i));
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);

        // The shared helper singleton gets this activity and the drawer before it becomes the
        // selection listener.
        NavigationItemSelectedHelper.INSTANCE.init(this, mDrawerLayout);
        mNavigationView.setNavigationItemSelectedListener(NavigationItemSelectedHelper.INSTANCE);

        setNewMarkerForWebhooks(mNavigationView);

        View headerView = mNavigationView.getHeaderView(0);
        TextView navHeaderName = headerView.findViewById(R.id.textViewNavHeaderName);
        navHeaderName.setText(prefs.getString("pref_key_feedback_display_name", ""));
        TextView navRegAddress = headerView.findViewById(R.id.textViewNavHeaderRegAddress);
        // The value stored under user_email is shown upper-cased only when it is non-blank and
        // TokenHelper accepts it as a registration token; otherwise it is shown as stored, and a
        // missing value as empty.
        String apagerRegToken = prefs.getString("user_email", "");
        if (!StringUtils.isBlank(apagerRegToken) && TokenHelper.isApagerRegToken(apagerRegToken)) {
            apagerRegToken = apagerRegToken.toUpperCase();
        }
        navRegAddress.setText(apagerRegToken);
    }

    /**
     * Appends a marker character to the webhooks drawer title while today is before a fixed end
     * date; from then on the title is left untouched.
     */
    private void setNewMarkerForWebhooks(NavigationView mNavigationView) {
        LocalDate currentDate = LocalDate.now();
        LocalDate markerEndDate = LocalDate.of(2022, 6, 1);

        if (currentDate.isBefore(markerEndDate)) {
            MenuItem item = mNavigationView.getMenu().findItem(R.id.nav_open_webhooks);
            item.setTitle(getString(R.string.pref_screen_webhooks_title) + " \uD83C\uDD95");
        }
    }

    /**
     * Wires the availability menu: which press opened it decides which sub-buttons appear, and the
     * sub-buttons either post a status or open an availability view.
     */
    private void initializeFloatingActionMenu() {
        floatingActionMenu = findViewById(R.id.fabmenu);
        floatingActionMenu.setIconAnimated(false);
        floatingActionMenu.setClosedOnTouchOutside(true);

        FloatingActionButton fabAvailYes = findViewById(R.id.fabmenu_item_avail_yes);
        FloatingActionButton fabAvailNo = findViewById(R.id.fabmenu_item_avail_no);
        FloatingActionButton fabAvailTempNo = findViewById(R.id.fabmenu_item_avail_partly);
        FloatingActionButton fabAvailOverview = findViewById(R.id.fabmenu_item_avail_overview);
        FloatingActionButton fabAvailManageview = findViewById(R.id.fabmenu_item_avail_manage);

        // Change menu main button onClickListener to support long click
        floatingActionMenu.setOnMenuButtonLongClickListener(v -> {
            MyLogger.d(TAG, "LongClickListener");
            longClickMode = true;
            floatingActionMenu.toggle(true);
            return true;
        });

        floatingActionMenu.setOnMenuButtonClickListener(v -> {
            MyLogger.d(TAG, "ClickListener");
            longClickMode = false;
            floatingActionMenu.toggle(true);

        });
        // Initial hide only; the toggle listener decides this again on every open.
        if (!isAvailabilityOverviewConfigured()) {
            fabAvailOverview.setVisibility(View.GONE);
            MyLogger.d(TAG, "Hiding fab_avail_open_overview because PREF_KEY_OS_API_KEY is empty");
        }

        // On open, status mode or FE1 shows only the three status buttons. Otherwise the overview
        // button needs a non-blank API key and the management button a stored person ID. Closing
        // resets long-press mode and removes the dimmed background.
        floatingActionMenu.setOnMenuToggleListener(opened -> {
            if (opened) {

                if (longClickMode || isRegisteredAsFE1) {
                    fabAvailYes.setVisibility(View.VISIBLE);
                    fabAvailNo.setVisibility(View.VISIBLE);
                    fabAvailTempNo.setVisibility(View.VISIBLE);
                    fabAvailManageview.setVisibility(View.GONE);
                    fabAvailOverview.setVisibility(View.GONE);
                } else {
                    fabAvailYes.setVisibility(View.GONE);
                    fabAvailNo.setVisibility(View.GONE);
                    fabAvailTempNo.setVisibility(View.GONE);

                    if (!isAvailabilityOverviewConfigured()) {
                        fabAvailOverview.setVisibility(View.GONE);
                        MyLogger.d(TAG, "Hiding fab_avail_open_overview");
                    } else {
                        fabAvailOverview.setVisibility(View.VISIBLE);
                        MyLogger.d(TAG, "Showing fab_avail_open_overview");
                    }

                    // The person ID is read from a separate private preference file, not from
                    // prefs.
                    SharedPreferences prefsAdditional = getSharedPreferences("additional", Context.MODE_PRIVATE);
                    String person = prefsAdditional.getString("PREF_PERSON_ID", "");
                    if (StringUtils.isBlank(person)) {
                        fabAvailManageview.setVisibility(View.GONE);
                        MyLogger.d(TAG, "Hiding fab_avail_open_manageview");
                    } else {
                        fabAvailManageview.setVisibility(View.VISIBLE);
                        MyLogger.d(TAG, "Showing fab_avail_open_manageview");
                    }
                }
                floatingActionMenu.setBackgroundColor(ContextCompat.getColor(this, R.color.fab_menu_darkened_background));
            } else {
                longClickMode = false;
                floatingActionMenu.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        // Sub buttons post the chosen availability status or open the availability views
        fabAvailYes.setOnClickListener((v) -> new AvailabilityPostHelper(AlertListActivity.this, "AVAILABLE", floatingActionMenu, fabAvailYes).execute());
        // The status strings posted here are the same ones updateFloatingActionMenuStatus maps to
        // green, red and orange.
        fabAvailNo.setOnClickListener((v) -> new AvailabilityPostHelper(AlertListActivity.this, "NOT_AVAILABLE", floatingActionMenu, fabAvailNo).execute());
        fabAvailTempNo.setOnClickListener((v) -> new AvailabilityPostHelper(AlertListActivity.this, "TEMP_NOT_AVAILABLE", floatingActionMenu, fabAvailTempNo).execute());
        // Both view buttons pass the license check before opening anything.
        fabAvailOverview.setOnClickListener((v) -> openAvailabilityOverviewObeyLicense());
        fabAvailManageview.setOnClickListener((v) -> openAvailabilityManagementObeyLicense());
    }

    /**
     * The overview counts as configured only when the API key preference is non-blank; a value of
     * only whitespace counts as missing.
     */
    private boolean isAvailabilityOverviewConfigured() {
        return StringUtils.isNotBlank(prefs.getString("pref_key_os_api_key", ""));
    }

    /**
     * Opens the availability view activity in overview mode through an intent extra. When
     * unlicensed, the license snackbar appears instead.
     */
    void openAvailabilityOverviewObeyLicense() {
        if (checkAvailabilityLicense()) return;
        Intent intent = new Intent(this, AvailabilityManageviewActivity.class);
        intent.putExtra("intent_str_extra_opening_mode", "opening_mode_overview");
        startActivity(intent);
    }

    /**
     * Passes true so the floating menu is closed when the offline dialog appears.
     */
    private void openAvailabilityManagementObeyLicense() {
        if (checkAvailabilityLicense()) return;
        openAvailabilityManageView(true);
    }

    /**
     * Returns true when the caller must stop: availability use is not licensed, and a snackbar
     * offering the billing screen has already been shown.
     */
    private boolean checkAvailabilityLicense() {
        if (!ApagerApp.isAvailabilityUsageLicensed(this)) {
            Snackbar.make(findViewById(R.id.snackbarPosition), R.string.feature_requires_license,
                    Snackbar.LENGTH_LONG).setAction(R.string.open_license, v -> startActivity(new Intent(this, BillingActivity.class)))
                    .show();
            return true;
        }
        return false;
    }

    /**
     * With no internet, a non-cancelable dialog with a single OK button is shown instead of the
     * activity, and the floating menu is closed first only when closeFabButton is true.
     */
    void openAvailabilityManageView(boolean closeFabButton) {
        if (!ApagerApp.internetAvailable(AlertListActivity.this)) {
            MyLogger.d(TAG, "AlertDialog");
            if (closeFabButton) floatingActionMenu.close(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(AlertListActivity.this);
            builder.setMessage(getResources().getString(R.string.toast_no_internet_connection))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok), (dialog, id) -> dialog.cancel())
                    .create();

            builder.show();

        } else {
            Intent intent = new Intent(this, AvailabilityManageviewActivity.class);
            startActivity(intent);
        }
    }

    /**
     * On first start only the wizard launches; none of the refreshes below run, and the preference
     * listener is not registered.
     */
    @Override
    protected void onResume() {
        MyLogger.v(TAG, "onResume()");

        super.onResume();

        if (prefs.getBoolean("pref_key_is_first_start", true)) {
            // first app start -> show wizard
            startWizard(false);
        } else {
            // Updates the license banner from the current license state.
            handleLicenseCheck();

            supportInvalidateOptionsMenu();

            checkLogFilesNeedCleansing();

            showPossiblyBlockedAlarms();

            // Starts the info alert clearing task on every resume after the first start.
            new InfoAlertClearAsyncTask(this).execute();

            updateFloatingActionMenuAndNavViewMenu();

            new PublicKeyTransfer(this).handleKeyTransfer();

            // Paired with the unregister in onPause, so updates are received only while this
            // screen is resumed.
            prefs.registerOnSharedPreferenceChangeListener(onPreferenceChangeListener);

            checkUsesGeofences();

            populateWarningsWidget();

            updateTabs();
        }
    }

    /**
     * Adds status or weather tabs that were enabled after onCreate; isTypeDisplaying prevents
     * adding one twice. Tabs are never removed here when a channel is switched off. Unread counts
     * are refreshed for all tabs at the end.
     */
    private void updateTabs() {
        // Dynamically add new tabs (e.g. after enabling them in the settings/wizard)
        if (prefs.getBoolean("pref_key_uses_alarm_channel_status", false)) {
            if (!tabAdapter.isTypeDisplaying(3)) {
                tabAdapter.addFragment(AlertListFragment.newInstance(3), getString(R.string.alert_status), 3);
                tabAdapter.notifyDataSetChanged();
            }
        }
        if (prefs.getBoolean("pref_key_uses_alarm_channel_weather", false)) {
            if (!tabAdapter.isTypeDisplaying(2)) {
                tabAdapter.addFragment(AlertListFragment.newInstance(2), getString(R.string.alert_weather), 2);
                tabAdapter.notifyDataSetChanged();
            }
        }

        tabAdapter.updateTabsUnreadCount(this, tabLayout);
    }

    /**
     * Checks location settings only when geofences are in use and problems are not ignored. The
     * first correct result sets the checked flag and schedules the geofence fetch with true; later
     * correct results do nothing. An incorrect result offers a snackbar linking to the settings
     * optimization screen.
     */
    private void checkUsesGeofences() {
        boolean usesGeofences = prefs.getBoolean("USER_USES_GEOFENCES", false);
        boolean ignoresProblems = prefs.getBoolean("GEOFENCE_LOCATION_PROBLEMS_IGNORED", false);

        MyLogger.d(TAG, "Uses geofences: " + usesGeofences);
        MyLogger.d(TAG, "Ignores location settings problems: " + ignoresProblems);

        if (usesGeofences && !ignoresProblems) {
            LocationSettingsOptimizationActivity.checkSettingsCorrect(getApplicationContext(), settingsCorrect -> {
                if (settingsCorrect) {
                    if (prefs != null) {
                        MyLogger.d(TAG, "All location settings are set correctly");
                        boolean alreadyChecked = prefs.getBoolean("GEOFENCE_LOCATION_SETTINGS_CHECKED", false);
                        if (!alreadyChecked) {
                            MyLogger.d(TAG, "Settings checked boolean was false, now setting to true and triggering geofences from server");
                            prefs.edit().putBoolean("GEOFENCE_LOCATION_SETTINGS_CHECKED", true).apply();
                            GeofenceAvailabilityGetWorker.scheduleUniqueWork(getApplicationContext(), true);
                        }
                    }
                } else {
                    // The result arrives through a callback and may come after the activity began
                    // finishing; the snackbar is skipped then.
                    if (!isFinishing()) {
                        MyLogger.d(TAG, "Location settings are not set correctly, showing hint to user");

                        Snackbar.make(findViewById(R.id.snackbarPosition), R.string.device_not_optimized_for_geofences_snackbar,
                                Snackbar.LENGTH_LONG).setAction(R.string.button_fix_geofence_errors, v ->
                                startActivity(new Intent(AlertListActivity.this, LocationSettingsOptimizationActivity.class)))
                                .setDuration(6000).show();
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (onPreferenceChangeListener != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this.onPreferenceChangeListener);
        }
    }

    /**
     * Whether availability is configured decides if the whole floating menu is shown or hidden
     * (without animation) and if the drawer's availability entry is visible. The overview entry
     * depends only on the API key.
     */
    private void updateFloatingActionMenuAndNavViewMenu() {
        boolean availabilityConfigured = SettingsActivity.isAvailabilityConfigured(this);

        // Update floating action button
        if (floatingActionMenu != null) {
            if (availabilityConfigured) {
                floatingActionMenu.showMenu(false);
                // Recolors the just-shown menu from the stored last status.
                getStoredAvailabilityStatus();
            } else {
                floatingActionMenu.hideMenu(false);
            }
        }

        // Update nav view menu
        if (mNavigationView != null) {
            Menu navViewMenuEntries = mNavigationView.getMenu();
            navViewMenuEntries.findItem(R.id.nav_open_availability).setVisible(availabilityConfigured);
            navViewMenuEntries.findItem(R.id.nav_open_availability_overview).setVisible(isAvailabilityOverviewConfigured());
        }
    }

    /**
     * Parses the stored last status as JSON. A missing status key gives an empty string, which
     * maps to grey. A parse failure is only logged and leaves the color unchanged.
     */
    private void getStoredAvailabilityStatus() {
        String availLastStatus = AvailabilityNotificationHelper.getLastAvailabilityStatus(this);
        try {
            JSONObject lastInfos = new JSONObject(availLastStatus);
            String curStatus = lastInfos.has("status") ? lastInfos.getString("status") : "";
            MyLogger.d(TAG, "Stored availability status from pref: " + availLastStatus);

            updateFloatingActionMenuStatus(this, curStatus, floatingActionMenu);

        } catch (JSONException e) {
            MyLogger.wtf(TAG, "JSONException that should never happen", e);
        }

    }

    /**
     * Closes the menu and colors its button green, orange or red for the three status strings, and
     * grey for anything else, including an empty string. A null menu is ignored. Static, so
     * callers can pass their own context and menu.
     */
    public static void updateFloatingActionMenuStatus(Context context, String curStatus, FloatingActionMenu mFloatingActionMenu) {
        if (mFloatingActionMenu != null) {
            mFloatingActionMenu.close(true);

            int color = ContextCompat.getColor(context, R.color.grey);

            switch (curStatus) {
                case "AVAILABLE":
                    color = ContextCompat.getColor(context, R.color.feedback_button_green);
                    break;
                case "TEMP_NOT_AVAILABLE":
                    color = ContextCompat.getColor(context, R.color.feedback_button_orange);
                    break;
                case "NOT_AVAILABLE":
                    color = ContextCompat.getColor(context, R.color.feedback_button_red);
                    break;
            }

            mFloatingActionMenu.setMenuButtonColorNormal(color);
        }

    }


    /**
     * Shows the blocked-alarms notification once, then clears the flag so later resumes do not
     * repeat it.
     */
    private void showPossiblyBlockedAlarms() {
        if (prefs.getBoolean("pref_alarms_blocked_due_to_missing_license", false)) {
            MyLogger.i(TAG, "Alarms were previously blocked due to missing license");

            ApagerApp.showBlockedAlarmsNotification(this);

            prefs.edit().putBoolean("pref_alarms_blocked_due_to_missing_license", false).apply();
        }
    }

    private void checkLogFilesNeedCleansing() {
        // Seven days in milliseconds is 604,800,000. A stored 0, meaning never checked, is always
        // older, so the first resume starts a cleanup.
        long sevenDaysAgoInLong = System.currentTimeMillis() - (1000L * 60L * 60L * 24L * 7L);
        long lastTimeChecked = prefs.getLong(LAST_LOGFILE_CHECK, 0L);

        if (lastTimeChecked < sevenDaysAgoInLong) {
            // last time check was longer than 7 days ago

            new OldLogfilesDeleteAsyncTask(this).execute();

            // The check time is stored as soon as the task starts, not when it completes, so the
            // next run comes seven days later either way.
            prefs.edit().putLong(LAST_LOGFILE_CHECK, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Maps the license state to the banner: INVALID and EXPIRING_SOON show it with their own
     * heading and explanation, VALID hides it, and other values leave it as it was.
     */
    private void handleLicenseCheck() {
        LicenseValidity licenseValidity = ApagerApp.checkLicense(this, this);

        switch (licenseValidity) {
            case INVALID:
                viewNoLicenseWarning.setVisibility(View.VISIBLE);

                textViewNoValidLicenseHeading.setText(R.string.alertListTextViewNoValidLicenseHeading);
                textViewNoValidLicenseExplanation.setText(R.string.alertListTextViewNoValidLicenseExplanation);

                break;
            case EXPIRING_SOON:
                viewNoLicenseWarning.setVisibility(View.VISIBLE);

                textViewNoValidLicenseHeading.setText(R.string.alertListTextViewLicenseExpiringSoonHeading);
                textViewNoValidLicenseExplanation.setText(R.string.alertListTextViewLicenseExpiringSoonExplanation);

                break;
            case VALID:
                viewNoLicenseWarning.setVisibility(View.GONE);

                break;
        }
    }

    @Override
    protected void onRestart() {
        MyLogger.v(TAG, "onRestart()");
        super.onRestart();
    }

    /**
     * Inflates the menu each time the options menu is rebuilt, for example after
     * supportInvalidateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();

        menuInflater.inflate(R.menu.menu_alert_list, menu);

        return true;
    }

    /**
     * The home button opens the drawer; ids not listed fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.blocked_alarms:
                startBlockedAlertList();
                return true;
            case R.id.settings:
                startSettings();
                return true;
            case R.id.help:
                HelpActivity.show(this);
                return true;
            case R.id.wizard_fake_mode:
                startWizard(true);
                return true;
            case R.id.delete_history:
                showDeleteAllDialog();
                return true;
            case R.id.flush_log:
                MyLogger.flushFileForErrorDialog();
                return true;
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.show_workmanager_state:
                new GeofenceUpdateWorkerStatusHelper().getWorkManagerState(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * NO_HISTORY keeps the policy screen off the back stack once the user leaves it.
     */
    void startPrivacyPolicy() {
        final Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * Below API 30, the hibernation status comes from a future whose listener runs on the main
     * thread. Any exception gives -1, and results of 3 or more count as active, so -1 or 2 count
     * as inactive. On API 30 and up, an app not exempt from auto-revoke counts as active.
     */
    void startWizard(boolean launchedFromMenu) {
        if(Build.VERSION.SDK_INT < 30) {
            final ListenableFuture<Integer> status = PackageManagerCompat.getUnusedAppRestrictionsStatus(this);
            status.addListener(() -> {
                Integer res;
                try {
                    // The listener runs only after the future has completed, so this get returns
                    // immediately; the timeout only bounds an unexpected wait.
                    res = status.get(5, TimeUnit.SECONDS);
                    MyLogger.d(TAG, "Future returned");
                } catch (Exception e) {
                    res = -1;
                }
                MyLogger.i(TAG, "Hibernation status: " + res);
                boolean hibernationActive = res >= 3;
                startWizardInternal(launchedFromMenu, hibernationActive);
            }, ContextCompat.getMainExecutor(this));
        } else {
            boolean autoRevoke = getPackageManager().isAutoRevokeWhitelisted();
            startWizardInternal(launchedFromMenu, !autoRevoke);
        }
    }

    private void startWizardInternal(boolean launchedFromMenu, boolean hibernationActive) {
        final Intent intent = new Intent(this, IntroActivity.class);
        // demoMode is true only for the menu's fake-mode entry; first start and the snackbar
        // action pass false.
        intent.putExtra("demoMode", launchedFromMenu);
        intent.putExtra("hibernationActive", hibernationActive);
        startActivity(intent);
    }

    private void deleteAllAlerts() {
        // Removes every stored alert through the provider singleton.
        AlarmProvider.getInstance(this).removeAll();
    }

    /**
     * Only Yes deletes; No and cancelling the dialog leave the alerts in place.
     */
    private void showDeleteAllDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AlertListActivity.this);
        dialogBuilder.setMessage(getString(R.string.dialog_message_delete_all_alarms));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setNeutralButton(R.string.button_no, null);
        dialogBuilder.setPositiveButton(R.string.button_yes, (dialog, which) -> deleteAllAlerts());
        dialogBuilder.show();
    }

    private void startBlockedAlertList() {
        // Delete all entries which are already expired
        BlockedMessagesProvider.removeAllExpiredAlarms();

        final Intent intent = new Intent(this, BlockedAlertListActivity.class);
        startActivity(intent);
    }

    void startGroup() {
        MyLogger.v(TAG, "Start now grouplist");

        final Intent intent = new Intent(this, GroupsList.class);
        startActivity(intent);
    }

    void startSettings() {
        Intent intent = new Intent(AlertListActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * An open FAB is closed and nothing else happens; otherwise back either closes an open drawer
     * or closes the app through ApagerApp. super is never called.
     */
    @Override
    public void onBackPressed() {
        if (floatingActionMenu != null && floatingActionMenu.isOpened()) {
            floatingActionMenu.close(true);
            return;
        }
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            ApagerApp.closeApp(AlertListActivity.this, true);
        }
    }

    /**
     * Only authenticated data is used. For a CLIENT license, or any license ending in the future,
     * the end time and check time are written with commit, so they are stored before the banner is
     * re-evaluated. Example: an end one day ahead is stored; a past end on a non-client license is
     * only logged.
     */
    @Override
    public void onNewDeviceInformation(PushDeviceData newPushDeviceData) {

        MyLogger.d(TAG, "onNewDeviceInformation() called");

        if (newPushDeviceData != null && newPushDeviceData.isAuthentificated()) {
            if (newPushDeviceData.getLicenseType().equals(ELicenseType.CLIENT) || newPushDeviceData.getTimestampEndValidLicense() > System.currentTimeMillis()) {
                prefs.edit().putLong("lic_end_ts", newPushDeviceData.getTimestampEndValidLicense()).commit();
                prefs.edit().putLong("lic_last_chk_long", System.currentTimeMillis()).commit();

                MyLogger.i(TAG, "Result of online lic check: timestamp=" + newPushDeviceData.getTimestampEndValidLicense());

                handleLicenseCheck();

            } else {
                MyLogger.i(TAG, "no client lic - no check necessary");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only logs; all cleanup is left to the superclass.
        MyLogger.d(TAG, "onDestroy()");
        super.onDestroy();
    }
}
