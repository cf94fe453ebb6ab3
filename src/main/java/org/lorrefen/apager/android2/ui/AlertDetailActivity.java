package org.lorrefen.apager.android2.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.helper.RingtoneAssignmentHelper;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.ui.adapter.AlertDetailTabAdapter;
import org.lorrefen.apager.android2.ui.fragments.AlarmDetailDetailsFragment;
import org.lorrefen.apager.android2.ui.fragments.AlarmDetailFeedbackOverviewFragment;
import org.lorrefen.apager.android2.ui.fragments.AlarmDetailMapFragment;
import org.lorrefen.apager.android2.ui.fragments.AlarmDetailTextFragment;
import org.lorrefen.apager.android2.ui.fragments.AlarmDetailsVideoTabHolderFragment;

/**
 * View containing tabbed view of the message and other alert detail.
 * Things like map, video, feedback overview, alert detail details, ...
 */
public class AlertDetailActivity extends ApagerActivity {
    private static final String TAG = AlertDetailActivity.class.getName();
    private AlarmData message;
    public static final String STARTED_FROM_ALARMLIST_EXTRA = "startedfromalarmlist";
    public static final String SELECTED_TAB_POS = "SELECTED_TAB_POS";

    private long dbId;
    private boolean startedFromAlarmList;
    private ViewPager mViewPager;
    private AlertDetailTabAdapter mTabAdapter;
    private TabLayout mTabLayout;
    private boolean lifeCycleLogging = true;
    private AlarmDetailsVideoTabHolderFragment videoTabHolderFragment;
    private boolean shareAlertAllowed;
    private String emailCurrentUser;
    private SharedPreferences prefs;
    private AlarmDetailMapFragment alarmDetailMapFragment;
    private long dbIdOld;
    private AlarmDetailDetailsFragment alarmDetailDetailsFragment;
    private AlarmDetailTextFragment alarmDetailTextFragment;
    private AlarmDetailFeedbackOverviewFragment alarmDetailFeedbackOverviewFragment;
    private boolean openGL2support;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApagerApp.logLifeCycle(lifeCycleLogging, TAG, "onCreate");

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        shareAlertAllowed = prefs.getBoolean("pref_key_share_alert_allowed", true);

        // In case we should not allow screenshots
        if(!shareAlertAllowed) {
            // FLAG_SECURE blocks screenshots and screen recording of this window. The preference
            // defaults to true, so this applies only after the user turns sharing off.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        MyLogger.d(TAG, "Share Alert is allowed: " + shareAlertAllowed);
        
        setContentView(R.layout.activity_alert_detail_new);
        final ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);


        // Determine apager User - the primary one from account, or the one from settings
        emailCurrentUser = prefs.getString("user_email", null);
        // A non-empty display name from settings overrides the account email. If neither is set,
        // emailCurrentUser stays null and is passed that way to the text fragment.
        String userFromSettings = prefs.getString("pref_key_feedback_display_name", "");
        if (!userFromSettings.equals("")) {
            emailCurrentUser = userFromSettings;
        }

        openGL2support = prefs.getBoolean("openGL2Support", true);

        supportActionBar.setTitle(R.string.alarm_detail_title);

        startedFromAlarmList = getIntent().getBooleanExtra(STARTED_FROM_ALARMLIST_EXTRA, false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Check if dbId is there
        dbId = getIntent().getLongExtra("alarmId", -1);
        // This defaults to true, so the notification is cleared unless the caller explicitly
        // passes false.
        boolean removeStatusbar = getIntent().getBooleanExtra("removeStatusBar", true);

        MyLogger.d(TAG, "OnCreate() dbId aus Intent: " + dbId);

        if (removeStatusbar) {
            // remove potential status bar
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(3);
            MyLogger.d(TAG, "Removed status bar");
        }

        setupView();
    }

    /**
     * The text and details tabs are created once, at positions 0 and 1. Optional tabs are appended
     * after them in onResume, in the order their add methods run.
     */
    private void setupView() {
        mViewPager = findViewById(R.id.viewPagerAlertDetailView);
        mTabLayout = findViewById(R.id.tabLayoutAlertDetailView);

        mTabAdapter = new AlertDetailTabAdapter(getSupportFragmentManager());
        alarmDetailDetailsFragment = AlarmDetailDetailsFragment.newInstance(dbId);
        alarmDetailTextFragment = AlarmDetailTextFragment.newInstance(emailCurrentUser, dbId);
        mTabAdapter.addFragment(alarmDetailTextFragment, getString(R.string.alertText));
        mTabAdapter.addFragment(alarmDetailDetailsFragment, getString(R.string.alarm_detail));
        mViewPager.setAdapter(mTabAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApagerApp.logLifeCycle(lifeCycleLogging, TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApagerApp.logLifeCycle(lifeCycleLogging, TAG, "onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApagerApp.logLifeCycle(lifeCycleLogging, TAG, "OnResume");

        // The alert is reloaded on every resume, so a dbId changed by onNewIntent and any expiry
        // since the last load both take effect here. onNewIntent runs before onResume.
        message = AlarmProvider.getInstance(this).getAlarmByInternalDbId(dbId, startedFromAlarmList);

        // in order not to crash we must not try to access object fields on an invalid message.
        if (message == null) {
            MyLogger.w(TAG, "Alert not found, probably expired. May no longer be shown");
            finish();
            return;
        }

        // if message has expired meanwhile
        if( message.getExpiryDate() != null
                && message.getExpiryDate() > 0
                && System.currentTimeMillis() > message.getExpiryDate()) {
            MyLogger.w(TAG, "Alert not found, probably expired. May no longer be shown");
            finish();
            return;
        }

        addFeedbackOverviewTab();
        addMapTab();
        addVideoTab();

        // dbIdOld stays 0 until the first onNewIntent. The pager jumps to the first tab only when
        // a different alert replaced this one; otherwise it keeps its current page.
        if (dbIdOld > 0 && dbIdOld != dbId) {
            MyLogger.d(TAG, "A new alert is being loaded into detail view. " +
                    "Will not restore old tab position, but start on first tab.");
            mViewPager.setCurrentItem(0);
            dbIdOld = dbId;
        }

    }

    /**
     * The rule for this method and the two below is that the fragment field is null exactly when
     * its tab is absent. Keeping that rule makes each method safe to run on every resume without
     * adding duplicate tabs.
     */
    private void addVideoTab() {
        // Complete list of possible scenarios (video yes/no; video tab yes/no/not necessary; hasVideo/noVideo):
        // | video | video tab present | action                    |
        // |-------|-------------------|---------------------------|
        // | yes   | no                | add                       |
        // | no    | yes               | remove                    |
        // | yes   | yes               | Leave & restore last view |
        // | no    | no                | NOP                       |

        if (message.hasVideo()) {

            if (videoTabHolderFragment == null) {
                videoTabHolderFragment = AlarmDetailsVideoTabHolderFragment.newInstance(dbId);
                mTabAdapter.addFragment(videoTabHolderFragment, getString(R.string.video));
                mTabAdapter.notifyDataSetChanged();
            }
        } else {
            if (videoTabHolderFragment != null) {
                mTabAdapter.removeFragment(videoTabHolderFragment, getString(R.string.video));
                mTabAdapter.notifyDataSetChanged();
                videoTabHolderFragment = null;
            }
        }
    }

    private void addMapTab() {
        MyLogger.d(TAG, "calling addMapTab()");

        // Complete list of possible scenarios (geo yes/no; map enabled on device yes/no; map tab exists yes/no):

        // | geo-AVB | map-AVB | exists | action                           |
        // |---------|---------|--------|----------------------------------|
        // | yes     | yes     | yes    | Leave & restore last view        |
        // | yes     | yes     | no     | Add map tab                      |
        // | no      | yes     | yes    | Remove map tab                   |
        // | no      | yes     | no     | NOP                              |
        // | yes     | no      | yes    | Leave & restore last view        |
        // | yes     | no      | no     | Leave & restore last view        |
        // | no      | no      | yes    | Remove map tab                   |
        // | no      | no      | no     | NOP                              |

        // Without geo information, remove a present map tab and return right away.
        if (!message.hasGeo()) {
            if (alarmDetailMapFragment != null) {
                MyLogger.i(TAG, "Removing map fragment, as alarm has no geo information");
                mTabAdapter.removeFragment(alarmDetailMapFragment, getString(R.string.map));
                mTabAdapter.notifyDataSetChanged();
                alarmDetailMapFragment = null;
            }
            return;
        }


        // If geo is available, bail out if no map support on the device.
        if (!openGL2support) {
            MyLogger.i(TAG, "Map functionality not available on this device.");
            Toast.makeText(this, R.string.toast_map_feature_not_avail_on_device, Toast.LENGTH_LONG).show();
            return;
        }

        // If geo is available and GLES20 is supported, but there is currently no map
        // fragament, create a new one
        if (alarmDetailMapFragment == null) {
            MyLogger.d(TAG, "Adding map fragment to tab adapter");
            alarmDetailMapFragment = AlarmDetailMapFragment.newInstance(dbId);
            mTabAdapter.addFragment(alarmDetailMapFragment, getString(R.string.map));
            mTabAdapter.notifyDataSetChanged();
        }
    }

    private void addFeedbackOverviewTab() {
        MyLogger.d(TAG, "calling addFeedbackOverviewTab()");

        // Complete list of possible scenarios (FBURL yes/no; FB View pref selected yes/no; FB tab exists yes/no):

        // | FBURL | FB View|Exists | action                           |
        // |-------|--------|-------|----------------------------------|
        // | yes   | selected| yes   | Leave & restore last view        |
        // | yes   | selected| no    | Add FB tab                       |
        // | no    | selected| yes   | Remove FB tab                    |
        // | no    | selected| no    | NOP                              |
        // | yes   | not selected| yes   | Remove FB tab                    |
        // | yes   | not selected| no    | NOP                              |
        // | no    | not selected| yes   | Remove FB tab                    |
        // | no    | not selected| no    | NOP                              |


        // If FBID and FBIDURL are not set, or the feedback view is not selected the decision table definitely tells us not to show a FB view.
        // In this case we will remove a potentially present FB view and then bail out.
        if ((StringUtils.isBlank(message.getFeedbackID())
                && StringUtils.isBlank(message.getFeedbackIdUrl()))
                || (!prefs.getBoolean("pref_key_feedback_overview", false))
                || !message.isFeedbackOverviewAllowed()) {


            if (alarmDetailFeedbackOverviewFragment != null) {
                MyLogger.i(TAG, "Removing feedback overview fragment, as alarm has no feedback information");
                mTabAdapter.removeFragment(alarmDetailFeedbackOverviewFragment, getString(R.string.feedback));
                mTabAdapter.notifyDataSetChanged();
                alarmDetailFeedbackOverviewFragment = null;
            }
            return;
        }


        // If feedback information is available, we will add a feedback overview tab.
        if (alarmDetailFeedbackOverviewFragment == null) {
            MyLogger.d(TAG, "Adding feedback overview fragment to tab adapter");
            alarmDetailFeedbackOverviewFragment = AlarmDetailFeedbackOverviewFragment.newInstance(dbId);
            mTabAdapter.addFragment(alarmDetailFeedbackOverviewFragment, getString(R.string.feedback));
            mTabAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        ApagerApp.logLifeCycle(lifeCycleLogging, TAG, "onNewIntent");

        // Intents without an alarmId leave both the current intent and the shown alert unchanged.
        long id = intent.getLongExtra("alarmId", -1);
        if (id != -1) {
            // This replaces the stored intent, so the getIntent call below reads the new alarmId.
            this.setIntent(intent);

            // update current view with new message data
            // TODO: too many places where dbId is redundantly kept here.
            dbIdOld = dbId;
            dbId = getIntent().getLongExtra("alarmId", -1);

            if(dbIdOld != dbId) {
                MyLogger.d(TAG, "Change in dbId. Another alert was opened");
            }

            updateAlertIdInFragments();
            MyLogger.d(TAG, "onNewIntent() dbId aus Intent: " + dbId);
        } else {
            MyLogger.d(TAG, "onNewIntent() with no new data - not setting intent data.");
        }
    }

    /**
     * Each fragment gets the id both in its arguments bundle and through setAlertId. A fragment
     * recreated from its arguments then sees the new id, not the one it was created with.
     */
    private void updateAlertIdInFragments() {
        if (alarmDetailDetailsFragment != null) {
            alarmDetailDetailsFragment.getArguments().putLong("ARGUMENT_DB_ID", dbId);
            alarmDetailDetailsFragment.setAlertId(dbId);
        }
        if (alarmDetailTextFragment != null) {
            alarmDetailTextFragment.getArguments().putLong("ARGUMENT_DB_ID", dbId);
            alarmDetailTextFragment.setAlertId(dbId);
        }
        if (alarmDetailMapFragment != null) {
            alarmDetailMapFragment.getArguments().putLong("ARGUMENT_DB_ID", dbId);
            alarmDetailMapFragment.setAlertId(dbId);
        }
        if (alarmDetailFeedbackOverviewFragment != null) {
            alarmDetailFeedbackOverviewFragment.getArguments().putLong("ARGUMENT_DB_ID", dbId);
            alarmDetailFeedbackOverviewFragment.setAlertId(dbId);
        }
        if (videoTabHolderFragment != null) {
            videoTabHolderFragment.getArguments().putLong("ARGUMENT_DB_ID", dbId);
            videoTabHolderFragment.setAlertId(dbId);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alert_detail, menu);


        // Make sure we have correct favorite icon displayed.
        // Depending on whether the current alert is starred, set favorite item icon
        MenuItem favItem = menu.findItem(R.id.action_toggle_favorite);
        // message can still be null here if the menu is built before onResume has loaded the
        // alert.
        if (message != null && message.isFavorite()) {
            favItem.setIcon(R.drawable.ic_star_filled);
        } else {
            favItem.setIcon(R.drawable.ic_star_empty);
        }

        // Share and copy are hidden under the same preference that blocks screenshots.
        if (!shareAlertAllowed) {
            menu.findItem(R.id.item_share_alert_text).setVisible(false);
            menu.findItem(R.id.item_copy_to_clipboard).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Back To Overview Menu
                MyLogger.v(TAG, "Navigate up button pressed");
                navigateUp();
                return true;
            }
            case R.id.action_delete_alarm: {
                // Confirm before delete
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                        this);
                builderSingle.setTitle(R.string.delete_confirmation);
                builderSingle.setCancelable(true);
                builderSingle.setNeutralButton(R.string.abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Abort -> Nop
                    }
                });
                builderSingle.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete -> delete alert
                        removeItem();
                    }
                });
                builderSingle.show();
                return true;
            }
            case R.id.create_ringtone_assignment: {
                // Add a new rule to match notifications of this type
                RingtoneAssignmentHelper.createOrModifyRingtoneProfile(this, message.getId());
                return true;
            }
            case R.id.action_toggle_favorite: {
                // The new state is the inverse of the flag on the in-memory message. That message
                // is reloaded right after, so the toast and icon reflect the stored value.
                AlarmProvider.getInstance(this).setFavoriteStatusForAlarm(dbId, !message.isFavorite());
                // always recheck if alert is fav now after the DAO method call
                message = AlarmProvider.getInstance(this).getAlarmByInternalDbId(dbId, true);

                int wording = message.isFavorite() ? R.string.alert_is_favorite
                        : R.string.alert_is_not_favorite;
                Toast.makeText(this, getString(wording),
                        Toast.LENGTH_SHORT).show();

                // re-calculate menu icons
                supportInvalidateOptionsMenu();

                return true;

            }
            case R.id.item_copy_to_clipboard: {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The suffix string is appended directly after the message text, with no separator
                // added here.
                clipboard.setText(message.getMsgHandleEmojis() + getString(R.string.from_apager_ad));
                // Let user know text has been copied to clipboard
                Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                return true;
            }
            case R.id.item_share_alert_text: {
                /* Call sharing dialog. User can pick favorite app. */
                ApagerApp.showAlertTextShareIntent(this, message.getMsgHandleEmojis() + getString(R.string.from_apager_ad));
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Switch to alarm list.
     */
    private void switchToAlarmList() {
        final Intent intent = new Intent(this, StartActivity.class);
        // NEW_TASK with CLEAR_TASK discards the current task, so StartActivity becomes its root.
        // Back from there then cannot return to this alert.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Unlike navigateUp, deleting does not mark the alert as read. With CLEAR_TOP, if an
     * AlertListActivity is already in the task, the activities above it, including this one, are
     * closed.
     */
    private void removeItem() {
        // todo - does this go ok?
        AlarmProvider.getInstance(this).remove(dbId, true);
        Intent intent = new Intent(this, AlertListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // Custom handling for the back button
    @Override
    public void onBackPressed() {
        navigateUp();
    }

    /**
     * The back button and the up button both come here, so leaving the detail view either way
     * marks the alert as read before navigating.
     */
    private void navigateUp() {
        // mark item as 'read' only when navigating upwards, but not when deleting item
        AlarmProvider.getInstance(this).setReadStatusForAlarm(dbId, true);

        // When opened from the list, a normal back returns to it. Otherwise no list sits beneath
        // this activity, so one is started in a fresh task.
        if (startedFromAlarmList) {
            super.onBackPressed();
        } else {
            switchToAlarmList();
        }
    }

    @Override
    protected void onDestroy() {
        ApagerApp.logLifeCycle(lifeCycleLogging, TAG, "onDestroy");
        super.onDestroy();
    }
}
