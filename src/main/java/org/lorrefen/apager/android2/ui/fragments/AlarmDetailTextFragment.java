/*
 * Shows one stored alarm in detail and lets the user answer it. On each resume it reloads the
 * alarm from the alarm provider by its internal id, fills the text, times, group, colored title,
 * map preview and action buttons, and then sets up the feedback and secret-text state that depends
 * on the loaded alarm. Alert updates and generic key-value details are fetched on background
 * threads and delivered on the main thread into two recycler views; every subscription is held in
 * one composite disposable that is cleared on pause. A broadcast receiver, registered only between
 * resume and pause, reacts to feedback results by updating the stored answer, its label and
 * whether the secret text may be revealed. Yes, no and custom-text feedback all go through the
 * feedback helper, using the feedback id, OS id and user email kept in fields.
 */
package org.lorrefen.apager.android2.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.model.AlarmDetailKeyValue;
import org.lorrefen.apager.android2.model.FeedbackCustomTextData;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.provider.room.alertupdate.UpdateAlertEntity;
import org.lorrefen.apager.android2.services.GenericAlertDetailsService;
import org.lorrefen.apager.android2.services.ManualRetryTriggerReceiver;
import org.lorrefen.apager.android2.services.alertupdate.AlertUpdateService;
import org.lorrefen.apager.android2.services.alertupdate.EAlarmDataStatus;
import org.lorrefen.apager.android2.services.reactive.RxMethodHelper;
import org.lorrefen.apager.android2.ui.AlertDetailActivity;
import org.lorrefen.apager.android2.ui.AvailabilityManageviewActivity;
import org.lorrefen.apager.android2.ui.FeedbackCustomTextActivity;
import org.lorrefen.apager.android2.ui.adapter.AlertUpdateAdapter;
import org.lorrefen.apager.android2.ui.adapter.GenericAlertDetailsAdapter;
import org.lorrefen.apager.android2.ui.helper.CustomFeedbackForAlertProvider;
import org.lorrefen.apager.android2.ui.helper.FeedbackHelper;
import org.lorrefen.apager.android2.ui.helper.FeedbackUtils;
import org.lorrefen.apager.android2.ui.helper.FontColorUtils;
import org.lorrefen.apager.android2.ui.helper.GoogleMapsHelper;
import org.lorrefen.apager.android2.ui.helper.SecretAlertTextProvider;

/**
 * Implements the manual-retry listener so that onRetryFinished can undo the progress state set by
 * the retry button.
 */
public class AlarmDetailTextFragment extends AlertIdAwareFragment implements ManualRetryTriggerReceiver.IManualRetryStatusListener {
    private static final String TAG = AlarmDetailTextFragment.class.getName();
    public static final String OK = "OK";
    /**
     * Serves two purposes: it caps the popup at 15 entries for alarm-specific custom feedback, and
     * it marks that case so the popup also gets the user-collection entry. Favorites are passed a
     * limit of 5 instead and get no such entry.
     */
    public static final int MENU_ENTRIES_TO_SHOW_CUSTOM_FEEDBACK = 15;
    /**
     * Menu item id for the user-collection entry. It lies outside the ids 0 to 14 given to
     * custom-text entries, so the item click listener can recognise it before treating an id as a
     * list index.
     */
    public static final int USER_COLLECTION_ITEM_ID = 999;
    private TextView textView_Received;
    private TextView textView_Sent;
    private TextView addMessagesWarning;
    private BroadcastReceiver receiver;
    /**
     * Feedback id of the loaded alarm. When it is null, getDatabaseFields hides the feedback
     * buttons and disables the secret-text function.
     */
    private String feedbackID;
    private TextView tvPressedFeedbackStatus;
    /**
     * Last known answer for this alarm. It starts as UNSET, is overwritten from the stored alarm
     * on every load and from the success broadcast, and gates the secret text, which is revealed
     * only when it is YES.
     */
    private FeedbackUtils.EStatus pressedFeedbackStatus = FeedbackUtils.EStatus.UNSET;
    private SharedPreferences prefs;
    private TextView textView_alarmText;
    private TextView textView_TimePassed;
    private TextView alertGroup;
    /**
     * The alarm currently shown, replaced on every resume. It is null when no alarm exists for the
     * id; the later resume steps then only log.
     */
    private AlarmData message;
    private LinearLayout linearLayoutFeedbackButtons;
    private View tableLayoutFeedbackStatus;
    private Button buttonRetryAlarmGet;
    /**
     * Set only by newInstance and not placed in the arguments bundle, so it exists only in this
     * instance, which setRetainInstance keeps across configuration changes.
     */
    private String emailCurrentUser;
    /**
     * OS id of the loaded alarm, sent with every feedback request and passed to the custom-text
     * activity.
     */
    private long osId;
    private LinearLayout linLayoutNavigation;
    private Button buttonStartNavigation;
    private View coordinatorLayoutView;
    private ProgressBar progressBarManualRetry;
    private ImageButton buttonYesText;
    private RecyclerView recyclerViewAlertUpdates;
    private AlertUpdateAdapter alertUpdateAdapter;
    private RecyclerView recyclerViewGenericDetails;
    private GenericAlertDetailsAdapter genericAlertDetailsAdapter;
    private View cardViewGenericAlertDetails;
    private View mapLiteFragment;
    /**
     * Assigned only inside the map-ready callback, so it stays null until the map preview has
     * loaded at least once.
     */
    private GoogleMap mapLite;
    private View cardViewMaps;
    private Button buttonJumpToInitialAlarm;
    private TextView coloredAlarmTitle;
    private Button buttonJumpToCalendarEntry;
    private View cardViewSecretAlarmTextPlaceHolder;
    private View cardViewSecretAlarmText;
    private TextView textViewSecretAlarmTextPlaceHolder;
    private TextView textViewSecretAlarmText;
    /**
     * Defaults to true and is recomputed on every load. It becomes false whenever feedback is
     * unavailable; loadAndSetSecretAlertText then hides both secret-text cards.
     */
    private boolean secretTextFunctionEnabled = true;

    /**
     * Holds the update-stream subscription and every background load. onPause clears it, which
     * disposes them but keeps the container usable for the next onResume.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public AlarmDetailTextFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get alarmID from bundle
        if ( getArguments() != null )
        {
            // The internal database id is read only from the arguments written by newInstance; if
            // there are no arguments, no id is set here.
            setAlertId(getArguments().getLong("ARGUMENT_DB_ID"));
        }

        // Keeps this instance across configuration changes, so fields such as the user email from
        // newInstance survive a rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Preferences must be loaded here because onCreateView already reads them for the
        // navigation button and the details adapter.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The order matters. getDatabaseFields must run before checkCustomFeedbackData and
        // loadAndSetSecretAlertText, because it loads the message and sets pressedFeedbackStatus
        // and secretTextFunctionEnabled, which both methods read. All of these steps use views
        // bound in onCreateView.
        doRegisterReceiver();
        getDatabaseFields( getAlertId() );
        checkCustomFeedbackData();
        loadAndSetSecretAlertText();
        setTextViewSelectableState();

        // Reloads the update list whenever the update service publishes. throttleFirst passes the
        // first event of each 5-second window and drops the rest, so ten events within 2 seconds
        // cause one reload. Reloads are skipped while no alarm is loaded.
        compositeDisposable.add(AlertUpdateService.INSTANCE.getPublishSubject()
                .throttleFirst(5, TimeUnit.SECONDS)
                .subscribe(monitoringAlarmEntity -> {
                    MyLogger.d(TAG, "AlertUpdateService PublishSubject onNext()");
                    // possible reload here
                    if ( message != null ) {
                        loadAlarmUpdates(message);
                    }
                }));
    }

    private void setTextViewSelectableState() {
        // config text selection on screen
        boolean isTextSelectable = prefs.getBoolean("pref_key_share_alert_allowed", true);
        // Selection follows the share-allowed preference (default true), so turning sharing off
        // stops text selection in the alarm text, secret text, group and title views. The setting
        // is reapplied on every resume.
        textView_alarmText.setTextIsSelectable(isTextSelectable);
        textViewSecretAlarmText.setTextIsSelectable(isTextSelectable);
        alertGroup.setTextIsSelectable(isTextSelectable);
        coloredAlarmTitle.setTextIsSelectable(isTextSelectable);
    }

    /**
     * Chooses among four outcomes: no alarm (log only); secret-text function disabled (both cards
     * hidden and any old secret text cleared); alarm with secret text (placeholder or revealed
     * text, depending on the answer); alarm without secret text (both cards hidden).
     */
    private void loadAndSetSecretAlertText() {
        if ( message == null ) {
            MyLogger.w(TAG, "AlarmData is null, cannot check secret alert text");
        } else if ( !secretTextFunctionEnabled ) {
            MyLogger.d(TAG, "Secret alarm text function may not be used");
            cardViewSecretAlarmTextPlaceHolder.setVisibility(View.GONE);
            cardViewSecretAlarmText.setVisibility(View.GONE);
            textViewSecretAlarmText.setText("");
        } else if ( SecretAlertTextProvider.INSTANCE.hasSecretAlertText(message) ) {
            MyLogger.d(TAG, "AlarmData contains secret text");
            // Without a YES answer only the placeholder card shows. With YES this step is skipped,
            // because showSecretAlertText below hides the placeholder anyway.
            if ( pressedFeedbackStatus != FeedbackUtils.EStatus.YES ) {
                cardViewSecretAlarmTextPlaceHolder.setVisibility(View.VISIBLE);
                cardViewSecretAlarmText.setVisibility(View.GONE);
            }

            // The answer is checked when the placeholder is clicked, not when the listener is set.
            // A YES that arrives later through the broadcast therefore lets the same placeholder
            // reveal the text.
            textViewSecretAlarmTextPlaceHolder.setOnClickListener(view -> {
                MyLogger.d(TAG, "Secret alert text holder clicked");
                if ( pressedFeedbackStatus != FeedbackUtils.EStatus.YES ) {
                    Toast.makeText(getActivity(), R.string.secret_alarm_text_needs_positive_feedback, Toast.LENGTH_SHORT).show();
                } else {
                    showSecretAlertText();
                }
            });
            if ( pressedFeedbackStatus == FeedbackUtils.EStatus.YES ) {
                showSecretAlertText();
            }
        } else {
            MyLogger.d(TAG, "AlarmData does NOT contain secret text");
            cardViewSecretAlarmTextPlaceHolder.setVisibility(View.GONE);
            cardViewSecretAlarmText.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the placeholder for the real card, then applies the preference-based link highlighting
     * to the newly set secret text, just as the main alarm text gets it after loading.
     */
    private void showSecretAlertText() {
        cardViewSecretAlarmTextPlaceHolder.setVisibility(View.GONE);
        cardViewSecretAlarmText.setVisibility(View.VISIBLE);
        textViewSecretAlarmText.setText(
                SecretAlertTextProvider.INSTANCE.getSecretAlertText(message));
        setAutoLink(false);
    }

    /**
     * Chooses the source for the custom-text popup: alarm-specific entries (up to 15, plus the
     * user-collection entry) when the provider has them, otherwise the favorites stored in
     * preferences (up to 5). With no alarm loaded, no listener is set here.
     */
    private void checkCustomFeedbackData() {
        if ( message == null ) {
            MyLogger.w(TAG, "AlarmData is null, cannot check custom feedback data");
        } else if ( CustomFeedbackForAlertProvider.INSTANCE.hasCustomFeedbackForAlert(message) ) {
            // custom feedback for this alarm is available -> use these entries instead of favorites
            MyLogger.d(TAG, "Custom feedback data is available for alertId: " + message.getId());
            ArrayList<FeedbackCustomTextData> customFeedbackForAlert =
                    CustomFeedbackForAlertProvider.INSTANCE.
                            getCustomFeedbackForAlert(message);

            buttonYesText.setOnClickListener(
                    getOnClickListenerForButtonText(customFeedbackForAlert, MENU_ENTRIES_TO_SHOW_CUSTOM_FEEDBACK));
        } else {
            MyLogger.d(TAG, "No custom feedback data found for alertId: " + message.getId());
            ArrayList<FeedbackCustomTextData> feedbackCustomTextDataFavorites =
                    getFeedbackCustomTextDataFavorites();

            // Favorites use a limit of 5. Because 5 differs from
            // MENU_ENTRIES_TO_SHOW_CUSTOM_FEEDBACK, the popup for favorites gets no
            // user-collection entry.
            buttonYesText.setOnClickListener(
                    AlarmDetailTextFragment.this.getOnClickListenerForButtonText(feedbackCustomTextDataFavorites,
                            5));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered on every resume and unregistered here, so feedback broadcasts
        // update this screen only while it is in the foreground.
        doUnregisterReceiver();
        // clear, rather than dispose, leaves the container reusable, so onResume can add new
        // subscriptions to the same final field.
        if(compositeDisposable !=null)
            compositeDisposable.clear();
    }

    private void doRegisterReceiver() {
        // A new receiver object is created on each call and replaces the field, so onPause
        // unregisters the one registered by the matching onResume.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On success, the status code in the extra (0 when the extra is absent) becomes
                // the pressed answer, and the label shows the transferred free text if there is
                // any. The secret-text state is then re-evaluated, so a YES reveals the text at
                // once.
                if (intent.getAction().equals("apager.android.ACTION_FEEDBACK_SUCCESSFULLY_SENT")) {
                    MyLogger.d(TAG, "BroadcastReceiver: \"ACTION_FEEDBACK_SUCCESSFUL\" received");
                    int intExtra = intent.getIntExtra("estatus_int_value", 0);
                    pressedFeedbackStatus = FeedbackUtils.EStatus.fromIntVal(intExtra);
                    setFeedbackStatusText(intent.getStringExtra("apager.android.TRANSFERRED_FREETEXT"));
                    loadAndSetSecretAlertText();
                } else if (intent.getAction().equals("apager.android.ACTION_FEEDBACK__NOT__SUCCESSFULLY_SENT")) {
                    MyLogger.d(TAG, "BroadcastReceiver: \"ACTION_FEEDBACK_NOT_SUCCESSFUL\" received");
                    // A failed send is shown on this screen only when the broken-registration flag
                    // is set; other failures produce no reaction here.
                    if (intent.getBooleanExtra("bool_extra_broken_device_registration", false)) {
                        showInvalidRegSnackBar();
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("apager.android.ACTION_FEEDBACK_SUCCESSFULLY_SENT");
        intentFilter.addAction("apager.android.ACTION_FEEDBACK__NOT__SUCCESSFULLY_SENT");
        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(getActivity(), receiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        MyLogger.d(TAG, "broadcast receiver registered successfully");
    }

    private void showInvalidRegSnackBar() {
        // The snackbar is skipped when the activity is gone or finishing, because the broadcast
        // can arrive while the screen is closing. Its help action opens a help page through an
        // ACTION_VIEW intent.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Snackbar snackbar = Snackbar.make(coordinatorLayoutView, R.string.invalid_online_service_req_snackbar_text, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.help, view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/wiki/x/AgDkZQ"))));
            snackbar.show();
        }
    }

    private void doUnregisterReceiver() {
        // Failures, such as unregistering a receiver that is no longer registered, are logged
        // instead of propagated, so onPause always completes.
        try {
            if(receiver != null) {
                MyLogger.d(TAG, "unregistering broadcast receiver");
                getActivity().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            MyLogger.w(TAG, "error while trying to unregister broadcast receiver", e);
        }
    }

    private void checkForAddMsgs() {
        // Reads the host activity's launch intent rather than the fragment arguments. The warning
        // only becomes visible when the "additional" flag is true.
        Intent intent = getActivity().getIntent();
        if (intent.getBooleanExtra("additional",
                false)) {
            addMessagesWarning.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The alert id goes into the arguments bundle and is read back in onCreate, while the email is
     * written straight into the field.
     */
    public static AlarmDetailTextFragment newInstance(String email, long alertId) {
        AlarmDetailTextFragment detailFragment = new AlarmDetailTextFragment();
        detailFragment.emailCurrentUser = email;
        Bundle bundleForFragment = new Bundle();
        bundleForFragment.putLong("ARGUMENT_DB_ID", alertId);
        detailFragment.setArguments(bundleForFragment);
        return detailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_alert_detail_text, container, false);
        textView_alarmText = (TextView) rootView.findViewById(R.id.alert_detail_alarm_text);
        textView_Received = (TextView) rootView
                .findViewById(R.id.alert_detail_card_received);
        textView_Sent = (TextView) rootView.findViewById(R.id.alert_detail_card_sent);
        textView_TimePassed = (TextView) rootView
                .findViewById(R.id.alert_detail_card_sentBefore);
        alertGroup = (TextView) rootView.findViewById(R.id.alert_detail_group);
        tvPressedFeedbackStatus = (TextView) rootView.
                findViewById(R.id.alert_feedback_status);
        addMessagesWarning = (TextView) rootView.findViewById(R.id.additionalMessagesWarning);
        linearLayoutFeedbackButtons = (LinearLayout) rootView.findViewById(R.id.linearLayoutFeedbackButtons);
        tableLayoutFeedbackStatus = rootView.findViewById(R.id.tableLayoutFeedbackStatus);
        coloredAlarmTitle = rootView.findViewById(R.id.text_view_colored_title);

        Button buttonYes = (Button) rootView.findViewById(R.id.buttonYes);
        // The lambda reads feedbackID, osId and the alert id at click time, so it always uses the
        // values from the latest load. The Yes and No buttons differ only in the status passed to
        // execute; both send no free text and an empty entry id.
        buttonYes.setOnClickListener(
                v -> new FeedbackHelper(null,
                        emailCurrentUser,
                        feedbackID,
                        getActivity(),
                        null,
                        getAlertId(), osId, "")
                        .execute(FeedbackUtils.EStatus.YES)
        );

        Button buttonNo = (Button) rootView.findViewById(R.id.buttonNo);
        buttonNo.setOnClickListener(
                v -> new FeedbackHelper(null,
                        emailCurrentUser,
                        feedbackID,
                        getActivity(),
                        null,
                        getAlertId(), osId, "")
                        .execute(FeedbackUtils.EStatus.NO)
        );

        buttonYesText = (ImageButton) rootView.findViewById(R.id.buttonYesText);
        // A long press opens the custom-text activity. The short-press listener is attached later,
        // in checkCustomFeedbackData, once the alarm is known.
        buttonYesText.setOnLongClickListener(view -> {
            openFeedbackCustomTextActivity(view.getContext());
            return true; // prevent onClick detection
        });

        linLayoutNavigation = (LinearLayout) rootView.findViewById(R.id.linearLayoutNavigation);
        coordinatorLayoutView = rootView.findViewById(R.id.coordinatorLayoutAlertDetailText);
        buttonStartNavigation = (Button) rootView.findViewById(R.id.buttonStartNavi);
        // Navigation target, in order of preference: the geo update, then the original
        // coordinates, then the address text. For latitude 48.1 and longitude 11.5 the URI becomes
        // google.navigation:q=48.1,11.5. With only an address, the address string is the query.
        // With none of these, the button is disabled and nothing starts.
        buttonStartNavigation.setOnClickListener(view -> {
            Intent navigationIntent;

            // check whether geoupdate exists. If so, navigate to updated position
            LatLng mapsPosition = null;
            if ( message.getGeoUpdate() != null ) {
                mapsPosition = message.getGeoUpdate();
            } else {
                mapsPosition = message.getGeo();
            }

            if (mapsPosition != null) {
                navigationIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(String.format("google.navigation:q=%s,%s",
                                mapsPosition.latitude,
                                mapsPosition.longitude))
                );
            } else {
                if ( message.getLocation() == null ) {
                    MyLogger.d(TAG, "neither coordinates, nor address found, deactivating navigation button");
                    buttonStartNavigation.setEnabled(false);
                    return;
                }
                navigationIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(String.format("google.navigation:q=%s",
                                message.getLocation()))
                );
            }
            // NEW_TASK starts the navigation app in its own task.
            navigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no installed app can handle the navigation URI, a toast is shown instead of
            // letting the exception escape the click handler.
            try {
                startActivity(navigationIntent);
            } catch (ActivityNotFoundException e) {
                MyLogger.e(TAG, "No Activity found to handle maps intent");
                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.map_activity_not_found),
                        Toast.LENGTH_SHORT).show();
            }
        });

        // hide navigation button unless enabled in prefs
        if (!prefs.getBoolean(getString(R.string.pref_key_direct_navigation_button), false)) {
            // The button shows only when the direct-navigation preference is on (default off), and
            // that preference is read only when the view is created.
            buttonStartNavigation.setVisibility(View.GONE);
        }

        progressBarManualRetry = (ProgressBar) rootView.findViewById(R.id.progressBar_manual_retry);
        buttonRetryAlarmGet = (Button) rootView.findViewById(R.id.buttonRetry);
        // doManualRetry reports whether a retry actually started. Only then is the progress bar
        // shown and the button disabled; onRetryFinished re-enables it.
        buttonRetryAlarmGet.setOnClickListener(view -> {
            if ( ManualRetryTriggerReceiver.doManualRetry(getActivity(), this)) {
                progressBarManualRetry.setVisibility(View.VISIBLE);
                buttonRetryAlarmGet.setEnabled(false);
            }
        });

        // recyclerView for alert updates
        recyclerViewAlertUpdates = rootView.findViewById(R.id.alarmUpdatesRecyclerView);
        recyclerViewAlertUpdates.setLayoutManager(new LinearLayoutManager(getActivity()));
        alertUpdateAdapter = new AlertUpdateAdapter();
        recyclerViewAlertUpdates.setAdapter(alertUpdateAdapter);

        // recycler view for generic details
        recyclerViewGenericDetails = rootView.findViewById(R.id.genericAlarmDetailsRecyclerView);
        recyclerViewGenericDetails.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The share-allowed preference is passed to the adapter only once, when the view is
        // created. The other text views, by contrast, have their selectability refreshed on every
        // resume.
        genericAlertDetailsAdapter = new GenericAlertDetailsAdapter(
                prefs.getBoolean("pref_key_share_alert_allowed", true));
        recyclerViewGenericDetails.setAdapter(genericAlertDetailsAdapter);
        cardViewGenericAlertDetails = rootView.findViewById(R.id.cardViewGenericDetails);


        // fragment that displays a very basic google map
        mapLiteFragment = rootView.findViewById(R.id.mapLite);
        // The map card and the map fragment view are shown or hidden together in
        // getDatabaseFields, depending on whether the alarm has coordinates.
        cardViewMaps = rootView.findViewById(R.id.cardViewMaps);
        buttonJumpToInitialAlarm = rootView.findViewById(R.id.buttonJumpToOriginalAlarm);
        buttonJumpToCalendarEntry = rootView.findViewById(R.id.buttonJumpToCalendarEntry);

        // These four views support loadAndSetSecretAlertText and showSecretAlertText, which toggle
        // between the placeholder card and the revealed card.
        cardViewSecretAlarmTextPlaceHolder = rootView.findViewById(R.id.cardViewSecretAlarmTextPlaceHolder);
        cardViewSecretAlarmText = rootView.findViewById(R.id.cardViewSecretAlarmText);
        textViewSecretAlarmTextPlaceHolder = rootView.findViewById(R.id.textViewSecretAlarmTextPlaceHolder);
        textViewSecretAlarmText = rootView.findViewById(R.id.textViewSecretAlarmText);

        // Set warning text if additional messages get sent
        checkForAddMsgs();
        return rootView;
    }

    /**
     * Register options menu and add menu item to highlight links in the alert text.
     *
     * @param menu     Options menu to add item to.
     * @param inflater Inflater to add item with.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the menu whose highlight action is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_alarm_details, menu);
    }

    /**
     * Handle option menu action to trigger automatic linking of website URLs, e-mail addresses and phone numbers.
     *
     * @param item Menu item just clicked.
     * @return Information if the menu click has been handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // insert new choice here
            case R.id.action_highlight_links:
                // The menu action links web addresses, emails and phone numbers in both the main
                // and the secret text, whatever the preferences say.
                setAutoLink(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Links all detected mask parts in the alarm text, if desired by reconfigured options or the override flag.
     *
     * @param override Force links to be added, regardless of the current configuration.
     */
    private void setAutoLink(boolean override) {
        // With override, all three link types are applied to both text views. Otherwise each
        // enabled preference adds its flag: for example, email and web on with phone off gives
        // EMAIL_ADDRESSES | WEB_URLS. When none is enabled, Linkify is not called.
        if (override) {
            MyLogger.d(TAG, "Highlighting all links in override mode");
            Linkify.addLinks(textView_alarmText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            Linkify.addLinks(textViewSecretAlarmText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        } else {
            boolean linkPhone = prefs.getBoolean("pref_key_highlight_phone_number", false);
            boolean linkEmail = prefs.getBoolean("pref_key_highlight_email_address", false);
            boolean linkWeb = prefs.getBoolean("pref_key_highlight_web_address", false);
            if (!linkEmail && !linkPhone && !linkWeb) {
                MyLogger.d(TAG, "No highlight options active.");
            } else {
                // The flags start empty and are combined with bitwise OR, so any subset of the
                // three preferences maps to one mask.
                int linkFlags = 0;
                if (linkEmail) {
                    MyLogger.d(TAG, "Highlighting email addresses");
                    linkFlags |= Linkify.EMAIL_ADDRESSES;
                }
                if (linkPhone) {
                    MyLogger.d(TAG, "Highlighting phone numbers");
                    linkFlags |= Linkify.PHONE_NUMBERS;
                }
                if (linkWeb) {
                    MyLogger.d(TAG, "Highlighting website addresses");
                    linkFlags |= Linkify.WEB_URLS;
                }
                Linkify.addLinks(textView_alarmText, linkFlags);
                Linkify.addLinks(textViewSecretAlarmText, linkFlags);
            }
        }
    }

    private void openFeedbackCustomTextActivity(Context context) {
        // Passes the email, feedback id, alarm id and OS id so that the custom-text activity can
        // send feedback for this alarm. CLEAR_TOP brings an existing instance forward by removing
        // the activities above it.
        Intent intent = new Intent(context, FeedbackCustomTextActivity.class);
        intent.putExtra("email", emailCurrentUser);
        intent.putExtra("feedbackID", feedbackID);
        intent.putExtra("alarmID", getAlertId());
        intent.putExtra("osID", osId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    private View.OnClickListener getOnClickListenerForButtonText(ArrayList<FeedbackCustomTextData> feedbackCustomTextData,
                                                                 int menuEntriesToShow) {
        // Each short press shows the long-press hint (at most three times in total). If at least
        // one entry exists, it also builds a popup anchored on the custom-text button. An empty
        // list shows only the hint.
        return v -> {
            // show hint that you can long press the button
            showLongpressHint();

            // only offer popup menu if there is at least one custom text available
            if (feedbackCustomTextData.size() > 0) {
                ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.FeedbackPopupMenuStyle);
                PopupMenu popup = new PopupMenu(ctw, buttonYesText);
                popup.setOnMenuItemClickListener(getPopupMenuItemClickListener(feedbackCustomTextData));

                int index = 0;
                // Each item's id and order equal its list index, which the item click listener
                // uses to fetch the entry back. Only the first menuEntriesToShow entries appear: 8
                // favorites with a limit of 5 show indexes 0 to 4.
                for (int i = 0; i < feedbackCustomTextData.size() &&
                        (i < menuEntriesToShow); i++) {
                    // Texts of 22 or more characters are displayed as their first 22 characters
                    // plus "...", so a 30-character text shows as 25 characters. The full text is
                    // still what gets sent.
                    String customText = feedbackCustomTextData.get(i).getCustomText();

                    // shorten text
                    if (customText.length() >= 22)
                        customText = StringUtils.left(customText, 22) + "...";

                    // add text to menu
                    popup.getMenu().add(0, i, i, customText);
                    // index ends at the last position added, so the user-collection entry is
                    // ordered directly after the last text.
                    index = i;
                }
                // adding user collection entry
                if ( menuEntriesToShow == MENU_ENTRIES_TO_SHOW_CUSTOM_FEEDBACK ) {
                    // Only the alarm-specific list gets this entry. It uses id 999 so it is never
                    // taken for a list index.
                    popup.getMenu().add(0, USER_COLLECTION_ITEM_ID, index+1,
                            getString(R.string.custom_feedback_user_collection));
                }
                popup.show();
            }
        };
    }

    private PopupMenu.OnMenuItemClickListener getPopupMenuItemClickListener(
            ArrayList<FeedbackCustomTextData> feedbackCustomTextData) {
        // Every path returns true, marking the click as handled.
        return item -> {
            int itemId = item.getItemId();
            MyLogger.d(TAG, "ItemID: " + itemId);
            if ( itemId == USER_COLLECTION_ITEM_ID ) {
                MyLogger.d(TAG, "User collection item clicked");
                openFeedbackCustomTextActivity(getContext());
                // end selected case
                return true;
            }

            // The item id equals the list index assigned when the menu was built, so it maps
            // straight back to the chosen entry.
            FeedbackCustomTextData selectedCustomText
                    = feedbackCustomTextData.get(itemId);
            String customText = selectedCustomText.getCustomText();
            String customFeedbackEntryId = selectedCustomText.getFeedbackEntryId();

            //register click on yestextfav, transform &akt& keyword, if needed
            if (customText.contains("&akt&")) {
                String time = "";
                Calendar instance = Calendar.getInstance();
                int minutes = instance.get(Calendar.MINUTE);
                if (minutes < 10)
                    time = "0" + minutes;
                else
                    time = Integer.toString(minutes);
                time = instance.get(Calendar.HOUR_OF_DAY) + ":" + time;
                customText = customText.replace("&akt&", time);
            }

            // custom text view for realtime feedback
            new FeedbackHelper(customText, emailCurrentUser, feedbackID, getActivity(),
                    null, getAlertId(), osId, customFeedbackEntryId).execute(FeedbackUtils.EStatus.FREE);
            // end selected case
            return true;
        };
    }

    private ArrayList<FeedbackCustomTextData> getFeedbackCustomTextDataFavorites() {
        // Reads favorites from the preference string set "fbTextsSet"; a missing or empty set
        // yields an empty list.
        ArrayList<FeedbackCustomTextData> customTextDataFavorites = new ArrayList<>();
        Set<String> feedbackSet = prefs.getStringSet("fbTextsSet", null);

        if (feedbackSet != null && !feedbackSet.isEmpty()) {

            for (String cText : feedbackSet) {
                // Blank entries are skipped before any parsing.
                if (StringUtils.isBlank(cText)) {
                    continue;
                }
                // now load data object to check whether it has been favorized

                // check whether this is a new JSON Object or an old string -> old one is auto favorite
                try {
                    // Each entry is parsed as JSON and kept only if it is marked as a favorite. An
                    // entry that fails to parse is treated as plain text and added as a favorite.
                    FeedbackCustomTextData customTextData = new Gson().fromJson(cText, FeedbackCustomTextData.class);
                    if (customTextData.isFavorite()) {
                        customTextDataFavorites.add(customTextData);
                    }
                } catch (Exception ex) {
                    // overtake this Yestext since it's an old one
                    customTextDataFavorites.add(new FeedbackCustomTextData(cText, true));
                }
            }
        }
        return customTextDataFavorites;
    }

    private void showLongpressHint() {
        final String HINT_SHOWN_COUNT_KEY = "longpress_custom_text_hint_shown_count";
        // The counter is stored in preferences. Values 0, 1 and 2 show the toast and increment it,
        // so the hint appears on the first three presses across all alarms and never again.
        int shownCountLongpressHint = prefs.getInt(HINT_SHOWN_COUNT_KEY, 0);
        if (shownCountLongpressHint < 3) {
            Toast.makeText(getActivity(), R.string.buttonYes_longpress_hint, Toast.LENGTH_SHORT).show();
            prefs.edit().putInt(HINT_SHOWN_COUNT_KEY, ++shownCountLongpressHint).apply();
        }
    }

    /**
     * query alarm id from database and fill all relevant fields with the data
     *
     * @param dbId : database of the alarm in question
     */
    private void getDatabaseFields(final long dbId) {
        // Runs on every resume and rebuilds the whole screen from the stored alarm; each step
        // below depends on message being non-null.
        MyLogger.i(TAG, "getDatabaseFields() called with: dbId = [" + dbId + "]");

        // open database and get the alarm
        AlarmProvider idConnection = AlarmProvider.getInstance(getActivity());
        // Loads the alarm synchronously on the calling thread. If none is found, the method
        // returns with all views unchanged, and the later resume steps see a null message.
        message = idConnection.getAlarmByInternalDbId(dbId, false);
        if (message == null) {
            return;
        }

        // Both loads return at once; their results arrive later on the main thread through the
        // composite disposable.
        loadAlarmUpdates(message);
        loadAlarmDetails(message);

        String messageText = message.getMsgHandleEmojis();
        String messageGroup = message.getGroup();
        feedbackID = message.getFeedbackID();
        osId = message.getOsId();

        // Takes the stored answer and resets the label with no free text, so a FREE answer shows
        // the generic label.
        pressedFeedbackStatus = message.getPressedFeedbackStatus();
        setFeedbackStatusText("");

        // Disable feedback buttons, if no FeedbackID in alarm or overriden by settings
        if (feedbackID == null || !prefs.getBoolean("pref_key_feedback", false)) {
            // Unavailable feedback also switches off the secret text, because revealing it
            // requires a YES answer.
            MyLogger.d(TAG, "No FeedbackID in alarm message or deactivated in prefs");
            linearLayoutFeedbackButtons.setVisibility(View.GONE);
            tableLayoutFeedbackStatus.setVisibility(View.GONE);
            secretTextFunctionEnabled = false;
        } else {
            secretTextFunctionEnabled = true;
        }

        // Disable navigation button, if no geo-coordinates in alarm
        if (!message.hasGeo()) {
            // The navigation row is hidden when the alarm has no geo information.
            MyLogger.d(TAG, "No geo information in message");
            linLayoutNavigation.setVisibility(View.GONE);
        }

        // controls whether alarmtext is shown in monospacefont
        if (prefs.getBoolean("monospace", false)) {
            // The monospace and left-align preferences affect only the alarm text and the group
            // view.
            textView_alarmText.setTypeface(Typeface.MONOSPACE);
            alertGroup.setTypeface(Typeface.MONOSPACE);
        }

        // controls whether the alarmtext is shown left alligned or always center alligned
        if (prefs.getBoolean("align_left", false)) {
            textView_alarmText.setGravity(Gravity.LEFT);
            alertGroup.setGravity(Gravity.LEFT);
        }

        textView_alarmText.setText(messageText);
        setAutoLink(false);
        MyLogger.d(TAG, "Setting alarm text:\n" + messageText);

        //Setze Alarmgruppe
        alertGroup.setText(messageGroup);


        // Converts the age to whole seconds: an alarm sent 90,500 ms ago gives 90 after integer
        // division, which the details fragment turns into display text.
        long timeDiff = System.currentTimeMillis() - message.getTime();
        timeDiff = timeDiff / 1000;
        //Setzen der Zeitergabe
        textView_TimePassed.setText(AlarmDetailDetailsFragment.getAlertDelta(getContext(), timeDiff));

        //Setzen der Telegrammzeit mit dem Locale Format
        Date sentDateTime = new Date(message.getTime());
        Date receivedDateTime = new Date(message.getTimeReceived());

        // Sent and received times share one formatter in the default locale's date-time style.
        DateFormat df = DateFormat.getDateTimeInstance();
        String alertDateTimeSent = df.format(sentDateTime);
        //Setzen der Empfangszeit mit dem Locale Format
        String alertDateTimeReceived = df.format(receivedDateTime);

        textView_Sent.setText(alertDateTimeSent);
        textView_Received.setText(alertDateTimeReceived);

        // Show retry button for alarms that have not set the ID field
        String xmlID = message.getDbId();
        // The literal "not_set" marks an alarm whose ID field was never filled; only those alarms
        // show the retry button.
        if (xmlID != null && xmlID.equals("not_set")) {
            buttonRetryAlarmGet.setVisibility(View.VISIBLE);
        }

        // Decide what to do with the map view
        if (!message.hasCoordinates()) {
            // no coordinates available, completely hide fragment & card view
            mapLiteFragment.setVisibility(View.GONE);
            // Both views are hidden together, so no empty map card remains.
            cardViewMaps.setVisibility(View.GONE);
        } else {
            // set visible, as it maybe has been invisible before
            mapLiteFragment.setVisibility(View.VISIBLE);
            // Set visible explicitly, because a previous load of an alarm without coordinates may
            // have hidden them.
            cardViewMaps.setVisibility(View.VISIBLE);

            // init map view
            SupportMapFragment mapLiteFragmentActual = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapLite);
            if ( mapLiteFragmentActual != null ) {
                // When the map is ready, its toolbar and gestures are turned off and its view made
                // non-clickable, so the preview is static. The marker goes on the geo update if
                // there is one, otherwise on the original coordinates, read from the alarm loaded
                // when the callback runs.
                mapLiteFragmentActual.getMapAsync(googleMap -> {
                    MyLogger.d(TAG, "MapLite ready callback");
                    mapLite = googleMap;
                    mapLite.getUiSettings().setMapToolbarEnabled(false);
                    mapLite.getUiSettings().setAllGesturesEnabled(false);

                    // disable clicking
                    if ( mapLiteFragmentActual.getView() != null ) {
                        mapLiteFragmentActual.getView().setClickable(false);
                    }

                    // decide which coordinates to use for the map view
                    LatLng liteMapsPosition;
                    if ( message.hasGeoUpdate() ) {
                        liteMapsPosition = message.getGeoUpdate();
                    } else {
                        liteMapsPosition = message.getGeo();
                    }

                    // add marker & zoom
                    if ( liteMapsPosition != null )
                        GoogleMapsHelper.INSTANCE.addMapsMarkerAndZoomToIt(
                                liteMapsPosition, mapLite, true,
                                true, message.hasVideo(), getContext());
                });
            }
        }

        MyLogger.d(TAG, "Alarm has geo updates: " + message.hasGeoUpdate());

        // The jump button shows only for alarms the update service classifies as an update or a
        // retreat. The listener is attached only in that case.
        boolean updateOrRetreat = AlertUpdateService.INSTANCE.isUpdateOrRetreat(message);
        buttonJumpToInitialAlarm.setVisibility(updateOrRetreat ?
                View.VISIBLE : View.GONE);
        if ( updateOrRetreat ) {
            buttonJumpToInitialAlarm.setOnClickListener(view ->
                    navigateToInitialAlarm());
        }

        // get calendar & event id -> check if available & add button to move to calendar entry
        String calendarId = (String) message.getData().get("calendarId");
        // Both data entries must be non-blank for the calendar button to show. The ids are
        // captured in the listener and passed to the availability screen in calendar mode.
        String eventId = (String) message.getData().get("eventId");
        if ( StringUtils.isNoneBlank(eventId, calendarId) ) {
            buttonJumpToCalendarEntry.setVisibility(View.VISIBLE);
            buttonJumpToCalendarEntry.setOnClickListener((view) -> {
                Intent intent = new Intent(getActivity(), AvailabilityManageviewActivity.class);
                intent.putExtra("intent_str_extra_opening_mode", "opening_mode_calendar");
                intent.putExtra("intent_str_extra_event_id", eventId);
                intent.putExtra("intent_str_extra_calendar_id", calendarId);
                startActivity(intent);
            });
        } else {
            buttonJumpToCalendarEntry.setVisibility(View.GONE);
        }

        // set colored alarm title, if available
        String coloredAlarmTitleText = message.getTitleHandleEmojis();
        // A blank or missing title hides the colored title view.
        if ( StringUtils.isNotBlank(coloredAlarmTitleText) ) {
            // set text view visible
            coloredAlarmTitle.setVisibility(View.VISIBLE);
            coloredAlarmTitle.setText(coloredAlarmTitleText);

            // check whether text is ellipsized -> if yes, allow clicking on it to show txt
            coloredAlarmTitle.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // Runs on every layout pass and returns while no layout exists. A positive
                // ellipsis count on the last line means the title was cut off; clicking it then
                // shows the full title in a toast.
                if ( coloredAlarmTitle.getLayout() == null )
                    return;

                if (coloredAlarmTitle.getLayout().getLineCount() > 0)
                {
                    int lastCharShown = coloredAlarmTitle.getLayout().getEllipsisCount(coloredAlarmTitle.getLayout().getLineCount () - 1);
                    if (lastCharShown > 0)
                    {
                        MyLogger.d(TAG, "Text is ellipsized");
                        coloredAlarmTitle.setOnClickListener(
                                view -> Toast.makeText(getActivity(),
                                        coloredAlarmTitleText,
                                        Toast.LENGTH_SHORT)
                                        .show());
                    }
                }
            });

            // set background color
            if ( message.hasColor() ) {
                // Color.parseColor accepts hex forms such as #RRGGBB or a fixed set of color
                // names, and throws otherwise. On failure the title keeps its default colors. On
                // success the text color is picked for contrast against the parsed background.
                try {
                    // colorcode should be either named or hex value
                    int bgColor = Color.parseColor(message.getColor());
                    coloredAlarmTitle.setBackgroundColor(bgColor);

                    int textColor = FontColorUtils.getContrastColor(bgColor);
                    coloredAlarmTitle.setTextColor(textColor);
                } catch (Exception e) {
                    MyLogger.w(TAG, String.format("Input '%s' could not be parsed as a color",
                            message.getColor()));
                }
            }
        } else {
            // set invisible, if not needed
            coloredAlarmTitle.setVisibility(View.GONE);
        }


    }

    /**
     * Skips the load when the fragment has no context or there is no alarm. The generic key-value
     * details are loaded on a background thread; the result or error is handled on the main
     * thread, and clearing on pause stops delivery after onPause.
     */
    private void loadAlarmDetails(final AlarmData alarmData) {
        MyLogger.v(TAG, "loadAlarmDetails()");
        if (getContext() == null || alarmData == null) {
            MyLogger.w(TAG, "Context or alarmData null - Cannot continue");
            return;
        }

        this.compositeDisposable.add(
                RxMethodHelper.runMethodOnBackgroundThreadAsObservable(
                        () -> GenericAlertDetailsService.INSTANCE
                                .loadFromAlarmData(alarmData)
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onGenericDetailsReceived,
                                e -> MyLogger.e(TAG, "Error while retrieving generic alarm details", e))
        );
    }

    /**
     * Called when async call to {@link GenericAlertDetailsService#loadFromAlarmData(AlarmData)}
     * is finished. Adjust visibility and content of generic alert details cardView.
     * @param alarmDetailKeyValues AlarmDetailKeyValue objects returned by service. ResultList
     *                             may be empty if no generic alert details are available.
     */
    private void onGenericDetailsReceived(List<AlarmDetailKeyValue> alarmDetailKeyValues) {
        MyLogger.v(TAG, "onGenericDetailsReceived()");
        // An empty result hides the whole card. A non-empty one replaces the adapter values and
        // redraws the list.
        if ( !alarmDetailKeyValues.isEmpty() ) {
            MyLogger.d(TAG, "Generic alarm details count: " + alarmDetailKeyValues.size());
            cardViewGenericAlertDetails.setVisibility(View.VISIBLE);

            genericAlertDetailsAdapter.updateValues(alarmDetailKeyValues);
            genericAlertDetailsAdapter.notifyDataSetChanged();
        } else {
            MyLogger.d(TAG, "NO generic alarm details available.");
            cardViewGenericAlertDetails.setVisibility(View.GONE);
        }
    }

    // search for internalId in db
    private void navigateToInitialAlarm() {
        // Looks up the original alarm's id in the background, using the alarm's "externalId" data
        // entry. If found, it opens the detail activity for that alarm, flagged as started from
        // the alarm list; otherwise it shows a toast. Nothing happens while no alarm is loaded.
        if ( message != null )
        {
            compositeDisposable.add(
                    RxMethodHelper.runMethodOnBackgroundThreadAsObservable(
                            () -> AlertUpdateService.INSTANCE.getOriginalAlarmsId(getContext(),
                                    (String) message.getData().get("externalId"))
                    )
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(originalAlarmId -> {
                                if ( originalAlarmId != null )
                                {
                                    Intent intent = new Intent(getActivity(),
                                            AlertDetailActivity.class);
                                    intent.putExtra("alarmId", originalAlarmId);
                                    intent.putExtra("startedfromalarmlist", true);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getActivity(),
                                            R.string.toast_original_alarm_not_found,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }, e -> MyLogger.e(TAG, "Error while loading original alarm from db", e))
            );
        }
    }

    /**
     * Called on every load and on each throttled update event. The context is captured before the
     * background call, so the lookup keeps using it even if the fragment detaches in the meantime.
     */
    private void loadAlarmUpdates(AlarmData alarmData) {
        MyLogger.v(TAG, "loadAlarmUpdates()");
        Context context = getContext();
        if ( context == null || alarmData == null ) {
            MyLogger.w(TAG, "Context or alarmData null - Cannot continue");
            return;
        }

        this.compositeDisposable.add(
                RxMethodHelper.runMethodOnBackgroundThreadAsObservable(
                        () -> AlertUpdateService.INSTANCE.getAllUpdatesForAlarmData(alarmData, context)
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onUpdatesReceived,
                                e -> MyLogger.e(TAG, "Error while retrieving updates from database", e))
        );
    }

    private void onUpdatesReceived(List<UpdateAlertEntity> resultList) {
        MyLogger.d(TAG, "AlarmUpdates: " + resultList);
        // Lists of zero or one entity hide the view. Longer lists are sorted newest first by send
        // timestamp (timestamps 100, 300, 200 become 300, 200, 100), and then every entity with
        // status NEW is removed, leaving only the updates.
        if ( resultList.size() > 1 ) {
            // will sort descending, so newest updates first in the list
            Collections.sort(resultList,
                    (a1, a2) -> Long.compare(a2.getSendTimestamp(), a1.getSendTimestamp()));

            // remove the NEW ("parent)" entity
            resultList.removeIf(updateAlertEntity -> updateAlertEntity.getAlarmStatus().equals(EAlarmDataStatus.NEW.name()));

            // show updates view
            recyclerViewAlertUpdates.setVisibility(View.VISIBLE);

            alertUpdateAdapter.updateValues(resultList);
            alertUpdateAdapter.notifyDataSetChanged();
        } else {
            MyLogger.d(TAG, "Will not show Updates view, as there are no updates");
            recyclerViewAlertUpdates.setVisibility(View.GONE);
        }
    }

    private void setFeedbackStatusText(String freetext) {
        // Maps the current answer to a label and color. For FREE with non-blank text,
        // StringUtils.abbreviate limits the inserted text to 14 characters including "...", so
        // "Arriving in ten minutes" becomes "Arriving in...". Blank text uses the generic label.
        MyLogger.d(TAG, "setFeedbackStatusText() called. PressedFeedbackStatus: " + pressedFeedbackStatus);
        switch (pressedFeedbackStatus) {
            case YES:
                tvPressedFeedbackStatus.setText(R.string.feedback_button_yes);
                tvPressedFeedbackStatus.setTextColor(getResources().getColor(R.color.green));
                break;
            case NO:
                tvPressedFeedbackStatus.setText(R.string.feedback_no_long);
                tvPressedFeedbackStatus.setTextColor(getResources().getColor(R.color.text_red));
                break;
            case FREE:
                if (StringUtils.isBlank(freetext)) {
                    tvPressedFeedbackStatus.setText(R.string.feedback_yes_text_long);
                } else {
                    tvPressedFeedbackStatus.setText(getString(R.string
                            .feedback_yes_text_long_parameter, StringUtils.abbreviate(freetext, 14)));
                }
                tvPressedFeedbackStatus.setTextColor(getResources().getColor(R.color.text_yellow));
                break;
            case UNSET:
            default:
                tvPressedFeedbackStatus.setText(R.string.unknown);
                // UNSET and any other value copy the alarm text's colors, so the label appears
                // neutral.
                tvPressedFeedbackStatus.setTextColor(textView_alarmText.getTextColors());
                break;
        }
    }

    @Override
    public void onRetryFinished(boolean messageAvailable, String remoteId) {
        // Undoes the progress state set by the retry click, then shows a toast combining the
        // manual-retry label with "successful" or "not successful".
        progressBarManualRetry.setVisibility(View.GONE);
        buttonRetryAlarmGet.setEnabled(true);

        Toast.makeText(getActivity(),
                String.format("%s %s",
                        getString(R.string.manual_retry),
                        getString(messageAvailable ? R.string.successful : R.string.not_successful)),
                Toast.LENGTH_SHORT).show();
    }
}
