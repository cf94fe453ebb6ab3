package org.lorrefen.apager.android2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.GroupProfileLite;
import org.lorrefen.apager.android2.provider.FilterProvider;
import org.lorrefen.apager.android2.provider.ProfileProvider;
import org.lorrefen.apager.android2.ui.helper.RingtoneHelper;

@SuppressWarnings("FieldCanBeLocal")
public class GroupsEdit extends ApagerActivity implements RingtoneHelper.IAfterInternalRingtoneSet {

    private final String TAG = GroupsEdit.class.getName();


    private EditText editTextSearchPattern;
    private Spinner chooseProfile;
    private Spinner chooseProfileNight;
    private TextView textViewProfileNight;
    private Switch filterModeSwitch;
    private CheckBox checkBoxSilent;
    private CheckBox checkBoxUseMakerWebhooks;
    private CheckBox checkBoxUseWebhooks;
    private CheckBox checkBoxUseNightMode;

    private EditText editTextWebhookEventName;
    private Spinner spinnerChooseWebhook;
    private boolean advancedSettingsVisible = false;

    private Button buttonChooseExternalRingtone;
    private Button buttonChooseInternalRingtone;
    private Button buttonTestRingtone;
    private String ringtoneString;
    private SharedPreferences prefs;
    private List<GroupProfileLite> spinnerEntries = new ArrayList<>();
    private final ArrayList<String> spinnerWebhookEntries = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5"));


    private Uri ringtoneURI;
    private MediaPlayer mediaPlayer;
    private String ringtoneStringInitial = "";
    private String searchPatternInitial = "";
    /**
     * Must match the check in onRequestPermissionsResult().
     */
    private final static int MY_PERMISSIONS_READ_EXTERNAL_STORAGE = 1414;

    /**
     * Process the just completed sound selection activity. It can be a new sound from another app, or
     * the default android ringtone chooser.
     *
     * @param ringtoneUriAndName encapsulates the URI and name of the just selected ringtone
     */
    @SuppressWarnings("unused")
    @Override
    public void handleSet(RingtoneHelper.RingtoneUriAndName ringtoneUriAndName) {
        ringtoneURI = ringtoneUriAndName.getUri();
        ringtoneString = ringtoneUriAndName.getName();
        buttonChooseInternalRingtone.setText(ringtoneString);
    }

    /**
     * -1 means a new filter with no database row. Delete relies on ids being >= 0.
     */
    protected long filterId = -1;
    /**
     * New filters are saved with state 4. States 1 and 4 keep the pattern editable, only state 1
     * allows changing the mode, and state 2 becomes 3 when the ringtone changes.
     */
    private int filterState = 4;
    private int startHourNightMode = 0;
    private int endHourNightMode = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_edit);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        // A missing extra yields -1, which this activity treats as a new filter.
        filterId = intent.getLongExtra(BaseColumns._ID, -1);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.group_edit_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Load the profiles before setupView(), because both profile spinners wrap this exact
        // list. Replacing the list afterwards would leave the adapters showing the old one.
        spinnerEntries = ProfileProvider.getAllProfileNames();

        setupView();

        if (filterId != -1) {

            // Here, the user is changing an existing filter

            populateFilter();
        } else {

            // Here, the user wants to define a new filter

            filterModeSwitch.setVisibility(View.GONE);      // We do not allow the user to choose the filter mode
            // The mode cannot be chosen here, so a new filter's type is saved from the switch's
            // untouched state.
            filterModeSwitch.setEnabled(false);

            String searchPattern = getIntent().getStringExtra("pattern");

            if (StringUtils.isNotBlank(searchPattern)) {

                MyLogger.d(TAG, "Received pattern from intent: " + searchPattern);
                editTextSearchPattern.setText(searchPattern);
                // A pattern passed in by intent is fixed for this filter.
                editTextSearchPattern.setEnabled(false);            // We do not allow the user to change the search pattern
            }
        }

    }

    @Override
    public void onBackPressed() {
        MyLogger.v(TAG, "onBackPressed()");
        // Operator precedence makes this "ringtone changed OR pattern changed". A pattern received
        // by intent counts as a change, because searchPatternInitial stays empty for new filters.
        if (ringtoneString != null && !ringtoneString.equals(ringtoneStringInitial) || (editTextSearchPattern != null && editTextSearchPattern.getText() != null && !editTextSearchPattern.getText().toString().equals(searchPatternInitial))) {
            new AlertDialog.Builder(this).setTitle(R.string.groups_edit_unsaved_changes_title)
                    .setMessage(R.string.groups_edit_unsaved_changes_message)
                    .setNeutralButton(R.string.button_no, null)
                    .setPositiveButton(R.string.button_yes, (dialog, which) -> GroupsEdit.super.onBackPressed()).show();
        } else {
            super.onBackPressed();
        }
    }

    // Load data from DB and populate the UI accordingly
    private void populateFilter() {

        MyLogger.v(TAG, "Editing filter with id " + filterId);

        // Show the saved data

        Uri mUri = ContentUris.withAppendedId(FilterProvider.CONTENT_URI,
                filterId);

        Cursor cursor = getContentResolver().query(mUri, null, null, null, null);

        if (cursor != null) {

            // Columns are read by position and must follow the provider's column order. As read
            // here: 1 type, 2 pattern, 3 ringtone URI, 4 ringtone name, 6 profile, 7 state, 8
            // maker webhooks, 9 event, 10 night profile, 11 night mode, 12 generic webhooks, 13
            // generic webhook number.
            if (!cursor.moveToFirst()) {
                MyLogger.e(TAG, "No filter found with id " + filterId);
                cursor.close();
                finish();
                return;
            }

            String searchPattern = cursor.getString(2);
            editTextSearchPattern.setText(searchPattern);
            searchPatternInitial = searchPattern;

            buttonChooseInternalRingtone.setText(cursor.getString(4));

            // Check, whether the user wants a silent notification
            ringtoneURI = Uri.parse(cursor.getString(3));
            // This URI marks a silent filter and must match the one the silent checkbox sets
            // below. Checking the box fires its listener, which overwrites ringtoneString with the
            // localized silent label and disables the sound buttons. That is why ringtoneString is
            // reassigned from the cursor afterwards.
            if (ringtoneURI.equals(Uri.parse("file:///android_asset/sounds/lautlos.mp3"))) {

                checkBoxSilent.setChecked(true);
            }

            // This runs after the silent checkbox so the stored name wins over the label set by
            // its listener. The unsaved-changes check then compares against what is actually
            // stored.
            ringtoneString = cursor.getString(4);
            ringtoneStringInitial = ringtoneString;

            int filterType = cursor.getInt(1);
            filterModeSwitch.setChecked(filterType == 1);  // (True:Contains;False:Is)

            // Find and select the correct profile
            int profileNr = cursor.getInt(6);

            // The probe has an empty name, so a match is only found if GroupProfileLite equality
            // does not depend on the name.
            GroupProfileLite groupProfileLite = new GroupProfileLite(profileNr, "");
            int indexProfileNr = spinnerEntries.indexOf(groupProfileLite);
            // The fallback entry is what save() writes back. Opening and saving a filter whose
            // profile is missing reassigns it to the first profile.
            if (indexProfileNr == -1) {    // We have no match, just select the first entry
                indexProfileNr = 0;
            }

            chooseProfile.setSelection(indexProfileNr);

            // Find and select correct profile for night mode, if configured
            int profileNrNight = cursor.getInt(10);

            groupProfileLite = new GroupProfileLite(profileNrNight, "");
            int indexProfileNrNight = spinnerEntries.indexOf(groupProfileLite);
            if (indexProfileNrNight == -1) {    // We have no match, just select the first entry
                indexProfileNrNight = 0;
            }

            chooseProfileNight.setSelection(indexProfileNrNight);


            filterState = cursor.getInt(7);

            // Disable the search pattern edit text for pre-defined filters. Cannot be changed by the user.
            editTextSearchPattern.setEnabled(filterState == 1 || filterState == 4);

            // Do not allow to change the filter type is this is a pre-defined filter. Cannot be changed.
            filterModeSwitch.setEnabled(filterState == 1);

            int makerWebhookUsage = cursor.getInt(8);
            // setChecked() fires the listener, so loading a filter with maker webhooks on can show
            // the configure-webhooks toast.
            checkBoxUseMakerWebhooks.setChecked(makerWebhookUsage == 1);

            int nightModeUsage = cursor.getInt(11);
            boolean useNightMode = nightModeUsage == 1;
            checkBoxUseNightMode.setChecked(useNightMode);
            chooseProfileNight.setEnabled(useNightMode);

            // The event name is loaded only when maker webhooks are on. save() likewise leaves the
            // column out of the values while the box is unchecked.
            if (checkBoxUseMakerWebhooks.isChecked()) {
                editTextWebhookEventName.setText(cursor.getString(9));
            }

            int genericWebhooksUsage = cursor.getInt(12);
            // Checking this fires its listener, which enables the webhook spinner and shows the
            // info toast on load.
            checkBoxUseWebhooks.setChecked(genericWebhooksUsage == 1);

            int genericWebhookNr = cursor.getInt(13);

            spinnerChooseWebhook.setSelection(getSelectionOfWebhookSpinner(genericWebhookNr));

            cursor.close();
        } else {
            MyLogger.e(TAG, "Cursor was unexpectedly null. Cannot continue!");
        }

    }

    /**
     * This maps a stored webhook number to its spinner position, which already includes the
     * placeholder at index 0. For example, 3 is at index 3 and -1 is at 0. Any number outside 1..5
     * also falls back to the placeholder.
     */
    private int getSelectionOfWebhookSpinner(int numberFromDatabase) {
        if (numberFromDatabase == -1) {
            return 0;
        }

        int index = spinnerWebhookEntries.indexOf(Integer.toString(numberFromDatabase));
        return index == -1 ? 0 : index;
    }


    /**
     * Initialize the view and all its components.
     */
    private void setupView() {

        View linearLayoutExpertSettings = findViewById(R.id.linearLayoutExpertSettings);

        // Webhooks and night mode are both an in-app purchase
        boolean webhooksPurchased = prefs.getBoolean("pref_key_extension_smarthome_purchased", false);

        ImageView imageViewChevron = findViewById(R.id.imageViewChevron);
        final View linLayoutAdvancedSettings = findViewById(R.id.linLayoutAdvancedSettings);
        findViewById(R.id.linLayoutAdvancedSettingsChevron).setOnClickListener(view -> {
            advancedSettingsVisible = !advancedSettingsVisible;
            linLayoutAdvancedSettings.setVisibility(advancedSettingsVisible ? View.VISIBLE : View.GONE);
            imageViewChevron.setImageDrawable(ContextCompat.getDrawable(this, advancedSettingsVisible ? R.drawable.chevron_up : R.drawable.chevron_down));
        });

        // Turn this on in the case, that the in-app purchase was made
        linearLayoutExpertSettings.setVisibility(webhooksPurchased ? View.VISIBLE : View.GONE);

        // Choose an internal ringtone, provided by APager
        buttonChooseInternalRingtone = findViewById(R.id.choose_ringtone_int);
        buttonChooseInternalRingtone.setOnClickListener(
                v -> new RingtoneHelper(this).chooseInternalRingtone(ringtoneString, this)
        );

        // Choose an external ringtone from the phone
        buttonChooseExternalRingtone = findViewById(R.id.choose_ringtone_ext);
        editTextSearchPattern = findViewById(R.id.search_pattern);

        chooseProfile = findViewById(R.id.spinnerChooseProfile);

        // Prepare list view with all available profiles
        ArrayAdapter<GroupProfileLite> spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerEntries);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chooseProfile.setAdapter(spinnerAdapter);


        chooseProfileNight = findViewById(R.id.spinnerChooseProfileNight);
        // Both spinners share one adapter, so they always offer the same profile list.
        chooseProfileNight.setAdapter(spinnerAdapter);


        // React to the user choosing to select a new external ringtone from another app
        buttonChooseExternalRingtone.setOnClickListener(
                v -> new RingtoneHelper(this).chooseExternalRingtone(this, ringtoneURI)
        );

        filterModeSwitch = findViewById(R.id.switchGroupFilter);
        filterModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Toast.makeText(this, R.string.groups_edit_explanation_contains, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.groups_edit_explanation_is, Toast.LENGTH_LONG).show();

            }
        });

        checkBoxSilent = findViewById(R.id.checkBoxSilent);
        checkBoxSilent.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                ringtoneString = getString(R.string.activity_profile_edit_volume_silent);
                ringtoneURI = Uri.parse("file:///android_asset/sounds/lautlos.mp3");

                buttonChooseInternalRingtone.setText(ringtoneString);
                buttonChooseInternalRingtone.setEnabled(false);
                buttonChooseExternalRingtone.setEnabled(false);
                buttonTestRingtone.setEnabled(false);
            } else {
                buttonTestRingtone.setEnabled(true);
                buttonChooseInternalRingtone.setEnabled(true);
                buttonChooseExternalRingtone.setEnabled(true);
            }
        });

        editTextWebhookEventName = findViewById(R.id.editTextWebhookEventName);

        checkBoxUseMakerWebhooks = findViewById(R.id.checkBoxUseMakerWebhooks);
        checkBoxUseMakerWebhooks.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // If the key is empty, tell the user to configure the Webhook URL first
            if (isChecked && StringUtils.isBlank(prefs.getString("pref_key_maker_webhooks_secret", ""))) {
                Toast.makeText(this, getString(R.string.please_configure_webhooks), Toast.LENGTH_LONG).show();
            }

            // The event name can be edited only while maker webhooks are on.
            editTextWebhookEventName.setEnabled(isChecked);
        });

        // Set up the list view for the generic webhooks
        spinnerWebhookEntries.add(0, getString(R.string.please_choose));

        spinnerChooseWebhook = findViewById(R.id.spinnerChooseWebhook);
        ArrayAdapter<String> spinnerAdapterWebhookEntries = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerWebhookEntries);
        spinnerAdapterWebhookEntries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerChooseWebhook.setAdapter(spinnerAdapterWebhookEntries);
        // Disabled until the checkbox is checked. That includes the check done by
        // populateFilter().
        spinnerChooseWebhook.setEnabled(false);         // This will be enabled when the checkbox is checked

        checkBoxUseWebhooks = findViewById(R.id.checkBoxUseWebhooks);
        checkBoxUseWebhooks.setOnCheckedChangeListener((buttonView, isChecked) -> {
            spinnerChooseWebhook.setEnabled(isChecked);
            if (isChecked) {
                Toast.makeText(this, getString(R.string.info_webhooks), Toast.LENGTH_LONG).show();
            }
        });

        buttonTestRingtone = findViewById(R.id.buttonTestRingtone);
        buttonTestRingtone.setOnClickListener(view -> testRingtone());

        checkBoxUseNightMode = findViewById(R.id.checkBoxUseNightMode);
        checkBoxUseNightMode.setOnCheckedChangeListener((buttonView, isChecked) -> chooseProfileNight.setEnabled(isChecked));
        textViewProfileNight = findViewById(R.id.textViewProfileNight);
    }

    /**
     * Test the sound which is currently selected as the profile sound. An already running test
     * can be stopped if the user presses the button again.
     */
    private void testRingtone() {

        if (ringtoneURI != null) {
            // A non-null mediaPlayer means playback is running, so the button toggles between
            // start and stop.
            if (mediaPlayer != null) { // Playback is running --> Stop it
                stopMediaPlayer();
            } else { // Playback is not running --> Start it
                try {

                    // The completion callback releases the player and restores the button text, so
                    // the next press starts again.
                    mediaPlayer = new RingtoneHelper(this).testRingtone(ringtoneURI, player -> {
                        MyLogger.d(TAG, "Playback completed");
                        stopMediaPlayer();
                    });

                    buttonTestRingtone.setText(R.string.button_stop);
                } catch (Exception e) {
                    Toast.makeText(this, "Error: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    MyLogger.e(TAG, "Cannot play sound", e);
                }

            }
        } else {
            Toast.makeText(this, R.string.no_sound_selected, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop the test sound when the screen is left, so it does not keep playing in the
        // background.
        stopMediaPlayer();
    }

    private void stopMediaPlayer() {
        if (mediaPlayer != null) {
            try {

                // Failures while releasing are ignored. The button text is reset in every case.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception ignored) {

            } finally {
                buttonTestRingtone.setText(R.string.button_playback);
            }
        }
    }

    /*
     * Save the data from the fields to the DB. If data is missing, only a hint is shown.
     */
    protected void save() {

        // All three are required. An empty pattern, a missing name or a missing URI only shows a
        // hint, and nothing is written.
        if (TextUtils.isEmpty(ringtoneString) || ringtoneURI == null || TextUtils.isEmpty(editTextSearchPattern.getText().toString())) {

            Toast.makeText(this, R.string.group_edit_missing_data_for_saving, Toast.LENGTH_SHORT).show();
            return;
        }

        ContentResolver resolver = this.getContentResolver();
        ContentValues values = new ContentValues();

        values.put("ringtone_string", ringtoneString);
        values.put("ringtone_uri", ringtoneURI.toString());
        values.put("pattern", editTextSearchPattern.getText().toString().trim());

        values.put("type", filterModeSwitch.isChecked() ? 1 : 0);

        // Store the profile to an internal number
        GroupProfileLite groupProfileLite = (GroupProfileLite) chooseProfile.getSelectedItem();
        values.put("profile_nr", groupProfileLite.getId());

        GroupProfileLite groupProfileLiteNight = (GroupProfileLite) chooseProfileNight.getSelectedItem();
        values.put("profile_nr_night", groupProfileLiteNight.getId());

        // Stored as a Boolean, and read back by populateFilter() as getInt(...) == 1.
        values.put("use_webhooks", checkBoxUseMakerWebhooks.isChecked());
        values.put("use_nightmode", checkBoxUseNightMode.isChecked());

        values.put("profile_state", filterState);

        if (checkBoxUseMakerWebhooks.isChecked()) {
            values.put("webhook_event", editTextWebhookEventName.getText().toString());
        }

        values.put("use_generic_webhooks", checkBoxUseWebhooks.isChecked());
        values.put("generic_webhook_nr", convertSpinnerSelection((String) spinnerChooseWebhook.getSelectedItem()));


        if (filterId != -1) {
            // The state moves from 2 to 3 only when updating, and only when the ringtone name
            // differs from the one loaded.
            if (ringtoneString != null && !ringtoneString.equals(ringtoneStringInitial) && filterState == 2) {
                MyLogger.d(TAG, "User changed ringtone of a provisioned profile. Setting new filter state");
                values.put("profile_state", 3);
            }
            MyLogger.v(TAG, "Updating existing filter " + filterId);

            Uri uri = ContentUris.withAppendedId(FilterProvider.CONTENT_URI, filterId);

            resolver.update(uri, values, null, null);
        } else {

            MyLogger.v(TAG, "Creating new filter");

            resolver.insert(FilterProvider.CONTENT_URI, values);
        }

        gotoGroupsList();
        // This is needed in addition to CLEAR_TOP, which only clears when GroupsList is already on
        // the stack.
        finish();
    }

    /**
     * The placeholder, or a null selection, throws NumberFormatException and is stored as -1,
     * meaning no generic webhook chosen.
     */
    private int convertSpinnerSelection(String selectedString) {
        try {
            int selection = Integer.parseInt(selectedString);
            MyLogger.d(TAG, "Selected webhook nr. " + selection);
            return selection;
        } catch (NumberFormatException ignored) {
            MyLogger.d(TAG, "No webhook nr. selected. Value to parse: " + selectedString);
            return -1;
        }
    }

    private void gotoGroupsList() {

        Intent intent = new Intent(GroupsEdit.this, GroupsList.class);
        // If GroupsList is already on the back stack, the activities above it are cleared instead
        // of stacking another list.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Get the data of the user's chosen sound and update the ringtone name and store the Uri of the sound
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            ringtoneURI = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (ringtoneURI != null) {
                // Do we need to ask for permissions?
                if (new RingtoneHelper(this).checkIfURINeedsPermission(ringtoneURI)) {
                    // Only URIs the helper flags need the permission. Without it, the name is
                    // resolved later in onRequestPermissionsResult().
                    if (ContextCompat.checkSelfPermission(this, getReadStoragePermission()) != PackageManager.PERMISSION_GRANTED) { // No permission granted
                        requestPermission();
                    } else {
                        // Permission was already granted
                        updateUI();
                    }
                } else {
                    // No permission needed for this sound
                    updateUI();
                }
            }
        }
    }

    /**
     * Use the correct permission, depending on the users Android version.
     *
     * @return The name of the permission
     */
    private String getReadStoragePermission() {
        // From Android 13 (API 33), audio files are read with READ_MEDIA_AUDIO instead of
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return "android.permission.READ_MEDIA_AUDIO";
        }

        return "android.permission.READ_EXTERNAL_STORAGE";
    }

    private void updateUI() {

        try {
            // getRingtone() can return null or the title lookup can fail. Either way the name
            // becomes "unknown".
            ringtoneString = RingtoneManager.getRingtone(this, ringtoneURI).getTitle(this);
        } catch (Exception e) {
            ringtoneString = "unknown";
        }

        buttonChooseInternalRingtone.setText(ringtoneString);
    }

    /**
     * Start the dialog to ask the user to allow the permission to read from external storage
     *
     * @return always null
     */
    private Void requestPermission() {

        String[] permissions = {getReadStoragePermission()};

        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_READ_EXTERNAL_STORAGE);

        return null;
    }

    /**
     * Notification that the user has made a choice regarding the permission request of the dialog
     * shown by a call to #requestPermission.
     *
     * @param requestCode  The identifier of the request
     * @param permissions  The array of permissions granted or not by the user
     * @param grantResults The permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSIONS_READ_EXTERNAL_STORAGE) {

            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MyLogger.d(TAG, "Read external storage permission was granted.");

                updateUI();

            } else {
                // Show user, that permission is needed
                new RingtoneHelper(this).showPermissionRequiredDialog(this::requestPermission);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The hours are stored as strings. With the defaults the label reads "(22-7)", a window
        // that spans midnight.
        String startHourNightString = prefs.getString("pref_key_night_mode_start_hour", "22");
        String endHourNightString = prefs.getString("pref_key_night_mode_end_hour", "7");

        try {

            startHourNightMode = Integer.parseInt(startHourNightString);
            endHourNightMode = Integer.parseInt(endHourNightString);

            textViewProfileNight.setText(String.format(Locale.getDefault(), "%s: (%d-%d)", getString(R.string.profile_night), startHourNightMode, endHourNightMode));

        } catch (NumberFormatException exception) {

            // onResume() runs after onCreate(), so a bad hour setting disables the night spinner
            // even if populateFilter() enabled it. Toggling the night mode checkbox re-enables it.
            chooseProfileNight.setEnabled(false);
            textViewProfileNight.setText(String.format(Locale.getDefault(), "%s: (%s)", getString(R.string.profile_night), getString(R.string.nightmode_config_error)));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) forces the user to choose delete or abort. A confirmed delete
        // returns to the list.
        builder.setMessage(getResources().getString(R.string.delete_confirmation)).setCancelable(false).setPositiveButton(getResources().getString(R.string.delete), (dialog, id) -> {
            getContentResolver().delete(
                    ContentUris.withAppendedId(FilterProvider.CONTENT_URI,
                            filterId), null, null);
            gotoGroupsList();
            finish();
        }).setNegativeButton(getResources().getString(R.string.abort), (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu layout is defined with XML. See res/menu/menu_groups_edit.xml
        getMenuInflater().inflate(R.menu.menu_groups_edit, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_save_group_rule:
                save();
                return true;
            case R.id.action_delete_group_rule:

                // If the groups edit activity was called with a new filter intention, then there
                // is nothing to delete. Just jump back to the groups list view.
                if (filterId >= 0) {
                    showDeleteDialog();
                } else {
                    gotoGroupsList();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);

            case android.R.id.home:
                // The Up arrow goes through onBackPressed() so it gets the same unsaved-changes
                // prompt.
                onBackPressed();
                return true;

        }
    }
}
