/*
 * Runs as an AsyncTask that sends one availability status. onPreExecute shows progress on
 * whichever views were given; doInBackground sends the state only for FE2 and returns an error
 * text or an empty string; onPostExecute hides progress and stores the last status. On success it
 * updates the menu, the screen and the notification; on error it shows a toast. Views and the
 * context are held weakly, and each step does nothing if the context has been collected.
 */
package org.lorrefen.apager.android2.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AvailabilityDataFE2;
import org.lorrefen.apager.android2.model.AvailabilityException;
import org.lorrefen.apager.android2.model.EAvailabilityState;
import org.lorrefen.apager.android2.model.NoPersonIDStoredException;
import org.lorrefen.apager.android2.services.helper.AvailabilityHelperFE2;
import org.lorrefen.apager.android2.services.helper.AvailabilityNotificationHelper;
import org.lorrefen.apager.android2.ui.AlertListActivity;
import org.lorrefen.apager.android2.ui.AvailabilityActivity;

/**
 * This class offers different functionality to post an availability status update (like e.g. available
 * or not available) to the server.
 */
public class AvailabilityPostHelper extends AsyncTask<Void,Integer,String> {
    public static final String STATUS_AVAILABLE="AVAILABLE";
    public static final String STATUS_PARTLY_AVAILABLE="TEMP_NOT_AVAILABLE";
    public static final String STATUS_NOT_AVAILABLE="NOT_AVAILABLE";
    /**
     * Maps to EAvailabilityState.NONE in the constructor.
     */
    private static final String STATUS_NOT_YET_SET="UNKNOWN";

    private static final String TAG = AvailabilityPostHelper.class.getName();
    /**
     * Held weakly so a pending task does not keep the Context reachable.
     */
    private WeakReference<Context> context;

    private EAvailabilityState eAvailabilityState;

    private String status;
    /**
     * The fields user, group, functions, email and api are read only on the non-FE2 path of
     * onPreExecute; for FE2, group and functions stay null when passed to
     * storeLastAvailabilityStatus.
     */
    private String user;
    private String group;
    private String functions;
    private String email;
    private String api;
    private WeakReference<FloatingActionMenu> floatingActionMenu;
    private WeakReference<FloatingActionButton> pressedFAB;
    private WeakReference<AvailabilityActivity> availabilityActivity;
    private WeakReference<ProgressBar> progressBar;
    private SharedPreferences prefs;
    /**
     * Set in doInBackground and read in onPostExecute to choose between the success branch and the
     * toast branch.
     */
    private boolean isError = false;



    private AvailabilityPostHelper(Context context, String status) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = new WeakReference<>(context);
        this.status = status;

        // A status outside the four constants leaves eAvailabilityState null, and a null status
        // throws NullPointerException in the String switch.
        switch (status) {
            case STATUS_AVAILABLE:
                eAvailabilityState = EAvailabilityState.AVAILABLE;
                break;
            case STATUS_PARTLY_AVAILABLE:
                eAvailabilityState = EAvailabilityState.TEMP_NOT_AVAILABLE;
                break;
            case STATUS_NOT_AVAILABLE:
                eAvailabilityState = EAvailabilityState.NOT_AVAILABLE;
                break;
            case STATUS_NOT_YET_SET:
                eAvailabilityState = EAvailabilityState.NONE;
                break;
        }
    }

    /**
     * In this case we do set the availability state for floatingActionMenu and render the state changes to the
     * shared prefs
     * @param context
     */
    public AvailabilityPostHelper(Context context, String status, FloatingActionMenu floatingActionMenu, FloatingActionButton fab) {
        // A task built this way has no availability screen or progress bar, so those references
        // stay null.
        this(context, status);
        this.floatingActionMenu = new WeakReference<>(floatingActionMenu);
        this.pressedFAB = new WeakReference<>(fab);
    }

    /**
     * Called from the availability screen, which shows the progress and the new state
     */
    public AvailabilityPostHelper(Context context, String status, AvailabilityActivity availabilityActivity, ProgressBar progressBar) {
        // A task built this way has no menu references, so updateFloatingActionMenuStatus receives
        // null.
        this(context, status);
        this.availabilityActivity = new WeakReference<>(availabilityActivity);
        this.progressBar = new WeakReference<>(progressBar);
    }

    @Override
    protected void onPreExecute() {
        Context ct = this.context.get();
        if (ct != null) {
            // Both checks are needed, because the field is null for the other constructor and the
            // referent may already be cleared.
            if (pressedFAB != null && pressedFAB.get() != null) {
                pressedFAB.get().setShowProgressBackground(false);
                pressedFAB.get().setIndeterminate(true);
            }
            if (progressBar != null && progressBar.get() != null) {
                progressBar.get().setVisibility(View.VISIBLE);
            }
            if (!ApagerApp.isFE2(ct)) {
                MyLogger.d(TAG, "Availability called for FE1");
                user = prefs.getString("pref_key_feedback_display_name", "");
                if (user.equals("")) {
                    Toast.makeText(ct, R.string.user_name_may_not_be_empty, Toast.LENGTH_LONG).show();
                    // Cancels the task when no display name is stored; the remaining preferences
                    // are still read.
                    cancel(true);
                }
                group = prefs.getString("pref_key_availibility_group", "");
                functions = prefs.getString("pref_key_availibility_functions", "");
                email = prefs.getString("user_email", "");
                api = prefs.getString("pref_key_availibility_api", "");
            } else {
                MyLogger.d(TAG, "Availability called for FE2");
            }
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        Context ct = this.context.get();
        if (ct != null) {
            // Only FE2 sends anything; otherwise a warning is logged and "" is returned.
            if (ApagerApp.isFE2(ct)) {

                try {
                    AvailabilityHelperFE2.doPutAvailability(ct, new AvailabilityDataFE2(eAvailabilityState));
                } catch (AvailabilityException e) {
                    MyLogger.e(TAG, "Error while transferring availability state: " + e.getMessage(), e);
                    isError = true;
                    String detailMessage = e.getMessage();
                    // An IOException cause replaces the server message with the localized network
                    // text, so the result is the failed-status text, a space and that text.
                    if (e.getCause() != null && e.getCause() instanceof IOException) {
                        detailMessage = ct.getString(R.string.network_error_please_try_again);
                    }
                    return ct.getString(R.string.availability_transfer_status_failed) + " " + detailMessage;
                } catch (NoPersonIDStoredException e) {
                    MyLogger.e(TAG, "Error while transferring availability state: no person id found");
                    isError = true;
                    return ct.getString(R.string.availability_no_person_id_found);
                }
            }
            else {
                MyLogger.w(TAG, "FE1 no longer supported.");
            }
        }
        // An empty string with isError still false means onPostExecute takes the success branch.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        Context ct = this.context.get();
        if (ct != null) {
            if (pressedFAB != null && pressedFAB.get() != null) {
                pressedFAB.get().hideProgress();
            }
            if (progressBar != null && progressBar.get() != null) {
                progressBar.get().setVisibility(View.INVISIBLE);
            }
            // The status is stored whatever the outcome, together with the error flag.
            AvailabilityNotificationHelper.storeLastAvailabilityStatus(ct, status, group, functions, isError);
            if (!isError) {
                // The floating menu is null for the screen constructor, so null is passed on.
                AlertListActivity.updateFloatingActionMenuStatus(ct, status, floatingActionMenu == null ? null : floatingActionMenu.get());
                if (availabilityActivity != null && availabilityActivity.get() != null) {
                    availabilityActivity.get().setImageAccordingToStatus(status);
                }
                AvailabilityNotificationHelper.createAvailabilityNotification(ct, status);
            } else {
                // On error, s holds the message built in doInBackground.
                MyLogger.i(TAG, "Got availability info from server: " + s);
                Toast.makeText(ct, s, Toast.LENGTH_LONG).show();
            }
        }
    }
}
