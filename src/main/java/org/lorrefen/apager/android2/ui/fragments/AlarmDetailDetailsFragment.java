/*
 * Shows the timing, encryption and source details of one stored alarm, chosen by the database id
 * that newInstance puts into the arguments. On each resume, getDatabaseFields reads the alarm from
 * AlarmProvider into the message field and fills the text views found in onCreateView, making the
 * expiry, organisation and SMS-sender rows visible only when the alarm has that data. If the
 * local-time-difference preference is on, the fragment then compares the device clock with
 * TrueTimeRx time and shows the receipt delay corrected for clock skew. That check runs at once if
 * TrueTimeHelper reports initialization complete, or else when its subject emits. The subscription
 * made for that wait is disposed in onPause.
 */
package org.lorrefen.apager.android2.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.instacart.library.truetime.TrueTimeRx;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.util.TrueTimeHelper;

public class AlarmDetailDetailsFragment extends AlertIdAwareFragment {

    private static final String TAG = AlarmDetailDetailsFragment.class.getName();
    private TextView alertTime;
    private TextView alertTimeReceived;
    private TextView alertTimeReceivedDeltaCleansed;
    private TextView alertTimeDelta;
    private TextView alertEncryption;
    private TextView alertSource;
    private TextView smsSender;
    /**
     * Reloaded on every resume by getDatabaseFields and read again by onTrueDateAvailable to
     * compute the skew-corrected receipt delay.
     */
    private AlarmData message;
    private TextView expiryDate;
    private TextView senderOrganisation;
    private SharedPreferences prefs;
    /**
     * Holds the TrueTime subscription between onResume and onPause; it is set only while waiting
     * for initialization.
     */
    private Disposable trueTimeDisposable;

    public AlarmDetailDetailsFragment() {
        // Fragments need a public no-argument constructor
        // Use `newInstance` to pass arguments
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (getArguments() != null) {
            // The key must match the one written in newInstance; without arguments the alert id is
            // left as the superclass holds it.
            setAlertId(getArguments().getLong("ARGUMENT_DB_ID"));
        }
        // The instance is kept across configuration changes, so onCreate and this argument read do
        // not repeat on rotation.
        setRetainInstance(true);
    }

    public static AlarmDetailDetailsFragment newInstance(long dbId) {
        AlarmDetailDetailsFragment fragment = new AlarmDetailDetailsFragment();
        Bundle args = new Bundle();
        args.putLong("ARGUMENT_DB_ID", dbId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alert_detail_details, container, false);


        alertTime = view.findViewById(R.id.alert_detail_time);
        alertTimeReceived = view.findViewById(R.id.alert_detail_time_received);
        alertTimeDelta = view.findViewById(R.id.alert_time_delta);
        alertTimeReceivedDeltaCleansed = view.findViewById(R.id.alert_detail_time_diff_cleansed);
        alertEncryption = view.findViewById(R.id.alert_detail_encryption);
        alertSource = view.findViewById(R.id.alert_detail_alert_source);
        smsSender = view.findViewById(R.id.alert_detail_sms_sender);
        expiryDate = view.findViewById(R.id.alert_detail_expiry_date);
        senderOrganisation = view.findViewById(R.id.alert_detail_sender_organization);

        return view;
    }

    @Override
    protected String getTAG() {
        return AlarmDetailDetailsFragment.class.getName();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fields are reloaded on every resume, so the "time since alarm" text is recomputed each
        // time the screen returns to the foreground.
        getDatabaseFields();

        // The preference defaults to on when it has never been set.
        if (prefs.getBoolean("pref_key_local_time_diff_function_on", true)) {
            if (TrueTimeHelper.getInstance().initializationCompleted()) {
                safeCallOnTrueDateAvailable();
            } else {
                PublishSubject<Boolean> pbs = TrueTimeHelper.getInstance().getPublishSubject();
                if (pbs != null) {
                    // Whatever value the subject emits is ignored; any emission simply triggers
                    // the check.
                    trueTimeDisposable = pbs.subscribe(v -> safeCallOnTrueDateAvailable());
                }
            }
        }
    }

    private void safeCallOnTrueDateAvailable() {
        try {
            // Any exception from TrueTimeRx.now() is only logged, so the skew rows are left
            // untouched.
            onTrueDateAvailable(TrueTimeRx.now());
        } catch (Exception e) {
            MyLogger.e(TAG, "Error while trying to do TrueTimeRx.now()");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (trueTimeDisposable != null) {
            MyLogger.d(TAG, "trueTimeDisposable.dispose()");
            trueTimeDisposable.dispose();
        }
    }

    public void onTrueDateAvailable(Date trueDate) {
        if (trueDate != null) {

            // Positive means the device clock is ahead of internet time. Integer division
            // truncates toward zero, so a gap of -5.9 s becomes -5.
            long localTimeDeltaInSeconds = (System.currentTimeMillis() - trueDate.getTime()) / 1000;

            // Skew is flagged only beyond 5 whole seconds either way, for example 6 or -6, but not
            // 5 or -5.
            if (localTimeDeltaInSeconds > 5 || localTimeDeltaInSeconds < -5) {
                MyLogger.i(TAG, String.format(Locale.US, "Local time differs more than %d seconds compared to to internet time", localTimeDeltaInSeconds));
                getView().findViewById(R.id.tableRowLocalTimeDelta).setVisibility(View.VISIBLE);
                TextView tvDiff = getView().findViewById(R.id.alert_detail_local_time_delta);
                tvDiff.setText(localTimeDeltaInSeconds + " " + getString(R.string.seconds));
                tvDiff.setOnClickListener((View v) -> {
                    // Tapping the value opens a dialog that can switch off this same preference,
                    // which stops the check on later resumes.
                    ApagerApp.showDialogWithNeutralAndDoNotShowAgainButton(getActivity(), getString(R.string.dialog_local_time_differs_warning), "pref_key_local_time_diff_function_on");
                });
            }

            // Receipt delay by the device clock minus the skew. For example, if an alarm is
            // received 20 s after its time and the device runs 8 s ahead, the result is 12 s.
            Long adjustedTimeDifferenceInSeconds = ((message.getTimeReceived() - message.getTime()) / 1000) - localTimeDeltaInSeconds;

            // The adjusted row is shown whenever a true date is available, even when the skew is
            // within 5 seconds.
            getView().findViewById(R.id.tableRowAdjustedDiff).setVisibility(View.VISIBLE);
            alertTimeReceivedDeltaCleansed.setText(String.format(Locale.getDefault(), "%d %s", adjustedTimeDifferenceInSeconds, getString(R.string.seconds)));
        }
    }

    private void getDatabaseFields() {
        MyLogger.i(TAG, "getDatabaseFields() called with: dbId = [" + getAlertId() + "]");
        AlarmProvider ap = AlarmProvider.getInstance(getActivity());
        // The returned alarm is also stored for onTrueDateAvailable; on null, the views keep
        // whatever text they already had.
        message = ap.getAlarmByInternalDbId(getAlertId(), false);
        if (message == null) {
            return;
        }
        Date alarmTime = new Date(message.getTime());
        Date alarmReceivedTime = new Date(message.getTimeReceived());

        DateFormat df = DateFormat.getDateTimeInstance();
        String alertTimeString = df.format(alarmTime);
        String alertTimeReceivedString = df.format(alarmReceivedTime);

        alertTime.setText(alertTimeString);
        alertTimeReceived.setText(alertTimeReceivedString);

        MyLogger.d(TAG, "Expiry Date: " + message.getExpiryDate());
        // A null or zero expiry date leaves its row as the layout defines it.
        if (message.getExpiryDate() != null && message.getExpiryDate() > 0) {
            requireView().findViewById(R.id.tableRowExpiryDate).setVisibility(View.VISIBLE);
            String expiryDateString = df.format(new Date(message.getExpiryDate()));
            expiryDate.setText(expiryDateString);
        }

        if (message.hasFe2UserName()) {
            requireView().findViewById(R.id.tableRowFE2OrganizationName).setVisibility(View.VISIBLE);
            senderOrganisation.setText(message.getFe2UserName());
        }

        // Measured from the alarm time, not the receipt time, to the current device clock, so
        // clock skew is not removed here.
        long timeDeltaInSeconds = (System.currentTimeMillis() - alarmTime.getTime()) / 1000;
        String alertTimeDeltaString = getAlertDelta(getContext(), timeDeltaInSeconds);
        alertTimeDelta.setText(alertTimeDeltaString);

        // Only the unencrypted case changes the text and icon; encrypted alarms keep the layout's
        // default text and icon.
        if (!message.isEnc()) {
            alertEncryption.setText(R.string.details_notencrypted);
            alertEncryption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_open, 0, 0, 0);
        }

        boolean isSmsAlert = message.isSMSAlert();

        alertSource.setText(isSmsAlert ? "SMS" : "Push");

        if (isSmsAlert) {
            getView().findViewById(R.id.tableRowSMSSender).setVisibility(View.VISIBLE);
            // The sender is read from the alarm's data map under "smsSender" and formatted as
            // "sender (valid/invalid)".
            String sms = (String) message.getData().get("smsSender");
            boolean isValidSender = message.isValidSMSSender();
            String validationText = getString(isValidSender ? R.string.sms_sender_valid : R.string.sms_sender_invalid);
            smsSender.setText(String.format(Locale.getDefault(), "%s (%s)", sms, validationText));
            // Valid senders are shown in green, invalid ones in the app's red colour.
            smsSender.setTextColor(isValidSender ? Color.GREEN : getResources().getColor(R.color.text_red));
        }

    }

    // Formats a duration in seconds using its largest whole unit (days, hours, minutes or seconds)
    public static String getAlertDelta(Context context, final long d) {

        StringBuilder output = new StringBuilder();

        // The ranges exclude each other, so exactly one unit is appended and the whole-unit count
        // is truncated. For example, 90000 gives 1 day and 7500 gives 2 hours.
        if (d >= 24 * 3600) {
            output.append((int) d / (24 * 3600));
            output.append(" ");
            output.append(context.getString(R.string.days));
        }

        if (d >= 3600 && d < 24 * 3600) {
            output.append((int) d / (3600));
            output.append(" ");
            output.append(context.getString(R.string.hours));
        }

        if (d >= 60 && d < 3600) {
            output.append((int) d / (60));
            output.append(" ");
            output.append(context.getString(R.string.minutes));
        }

        // Negative input, such as an alarm time ahead of the device clock, also lands here and
        // prints negative seconds.
        if (d < 60) {
            output.append(d);
            output.append(" ");
            output.append(context.getString(R.string.seconds));
        }
        return output.toString();
    }
}
