/*
 * Edits and sends feedback text and keeps a list of reusable templates. onCreate reads the user
 * email, feedback id and alarm ids from the intent, restores the last unsent text from this
 * activity's private preferences and fills customTextList, which FeedbackCustomTextArrayAdapter
 * displays. Templates load from a set of JSON strings in the default preferences when that set
 * exists; otherwise they come from a '$'-separated string in the private preferences, or from
 * resource defaults if that string is blank. onPause always writes the set, so every later start
 * reads set storage. Send replaces "&akt&" with the current time before handing the text to
 * FeedbackHelper, and the time picker fills "&ank&" or appends the chosen time.
 */
package org.lorrefen.apager.android2.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.FeedbackCustomTextData;
import org.lorrefen.apager.android2.ui.adapter.FeedbackCustomTextArrayAdapter;
import org.lorrefen.apager.android2.ui.helper.FeedbackHelper;
import org.lorrefen.apager.android2.ui.helper.FeedbackUtils;

/**
 * Ui class to handle show and save of feedback custom text.
 */
public class FeedbackCustomTextActivity extends ApagerActivity implements TimePickerDialog.OnTimeSetListener {

    private static final String TAG = FeedbackCustomTextActivity.class.getName();

    /**
     * Key in the default preferences under which onPause stores each template as one JSON string;
     * whether it exists at start decides which storage getListFromStorage reads.
     */
    public static final String FEEDBACK_TEMPLATES_SET = "fbTextsSet";

    /**
     * private preferences of this activity.
     */
    private SharedPreferences preferencesPrivate;

    /**
     * default preferences.
     */
    private SharedPreferences preferencesDefault;

    private Gson gson;

    /**
     * EditText with saved and default entries.
     */
    private EditText editText;

    /**
     * Adapter for customTextList.
     */
    private ArrayAdapter<FeedbackCustomTextData> arrAdapter;

    /**
     * Current logged in user.
     */
    private String emailCurUser;

    /**
     * Internal values that needs to be passed in
     * via Intents. Needed with Feedback.
     */
    private String feedbackId;
    /**
     * Both ids default to 0 when the intent lacks them and are passed unchanged to FeedbackHelper.
     */
    private long internalAlarmId;
    private long osId;

    /**
     * List with custom texts.
     * These texts can contain time-including texts.
     */
    private final List<FeedbackCustomTextData> customTextList = new ArrayList<>();

    /**
     * Is the onTimeSet method of this activity called.
     */
    private boolean onTimeSetCalled = false;

    /**
     * Set to true if templates are found in the new set storage.
     */
    private boolean useNewSetStorage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new Gson();

        this.setContentView(R.layout.feedback_custom_text);
        final Intent callingActivityIntent = this.getIntent();
        this.emailCurUser = callingActivityIntent.getStringExtra("email");
        this.feedbackId = callingActivityIntent.getStringExtra("feedbackID");
        this.internalAlarmId = callingActivityIntent.getLongExtra("alarmID", 0);
        this.osId = callingActivityIntent.getLongExtra("osID", 0);

        // The adapter must exist before setupView, which attaches it to the list view.
        this.arrAdapter = new FeedbackCustomTextArrayAdapter(this, this.customTextList);

        this.setupView();

        // Both preference fields are assigned only after setupView, so setupView must not read
        // them; they are still null while it runs.
        this.preferencesPrivate = this.getPreferences(MODE_PRIVATE);
        this.preferencesDefault = PreferenceManager.getDefaultSharedPreferences(this);

        //the last, unsaved text as default
        this.editText.setText(preferencesPrivate.getString("oldText", ""));

        Set<String> fbTextsSet = preferencesDefault.getStringSet(FEEDBACK_TEMPLATES_SET, null);
        // Any saved set selects the new storage, including an empty one, for example after
        // delete-all. Only a missing set falls back to the legacy string and, if that is blank,
        // to the default templates.
        if (fbTextsSet != null) {
            MyLogger.d(TAG, "Using new set storage option");
            this.useNewSetStorage = true;
        }

        this.getListFromStorage(this.useNewSetStorage);
        // Tells the adapter about the entries that getListFromStorage added to the list it
        // displays.
        this.arrAdapter.notifyDataSetChanged();
    }

    // handle UI
    private void setupView() {
        this.editText = findViewById(R.id.editTextFeedback);
        final ListView listView = findViewById(R.id.listViewTextsFeedback);
        listView.setAdapter(this.arrAdapter);

        // Tapping a template replaces the whole editor text; its placeholders stay until the user
        // sends or picks a time.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final FeedbackCustomTextData data = customTextList.get(position);
            editText.setText(data.getCustomText());
        });

        // if essential data is missing, disable buttons to send feedback
        if (StringUtils.isAnyBlank(this.emailCurUser, this.feedbackId)) {
            // Hiding the layout also means neither the send listener nor the cancel listener is
            // registered.
            findViewById(R.id.linearLayoutCustomFeedbackButtons).setVisibility(View.GONE);
        } else {
            ((Button) findViewById(R.id.buttonSend)).setOnClickListener(v -> {
                String text = editText.getText().toString();
                // replace the current time placeholder
                if (text.contains("&akt&")) {
                    final Calendar calendar = Calendar.getInstance();
                    final int minute = calendar.get(Calendar.MINUTE);
                    // Only the minute is padded: at 9:05 the minute 5 becomes "05" and every
                    // "&akt&" becomes "9:05".
                    final String tempMinute = minute < 10 ? "0" + minute : Integer.toString(minute);
                    text = text.replace("&akt&", calendar.get(Calendar.HOUR_OF_DAY) + ":" + tempMinute);
                    // Writing the result back makes the editor, and so the "oldText" saved in
                    // onPause, show the actual time rather than the placeholder.
                    editText.setText(text);
                }

                // Only "&akt&" is replaced here, so an "&ank&" the time picker has not filled is
                // sent as typed.
                FeedbackHelper feedbackHelper = new FeedbackHelper(text, emailCurUser, feedbackId,
                        FeedbackCustomTextActivity.this, this, internalAlarmId, osId, "");
                feedbackHelper.execute(FeedbackUtils.EStatus.FREE);
            });

            ((Button) findViewById(R.id.buttonCancel)).setOnClickListener(v -> finish());
        }

        // A long press on a template opens the context menu, whose delete entry
        // onContextItemSelected handles.
        this.registerForContextMenu(listView);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(R.string.templates);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Speichere die Adapter-Inhalte
     * beim Verlassen der Activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MyLogger.d(TAG, "onPause");

        final String curText = this.editText.getText().toString();

        final SharedPreferences.Editor editorDefaultPrefs = this.preferencesDefault.edit();

        // Saving the unsent text lets the next onCreate put it back into the editor.
        this.preferencesPrivate.edit().putString("oldText", curText).apply();
        // The set is written even when the list is empty, so an emptied list is stored as an empty
        // set and the next start uses set storage instead of the defaults.
        Set<String> jsonList = new HashSet<>();
        for (FeedbackCustomTextData data : this.customTextList) {
            String jsonStr = gson.toJson(data);
            jsonList.add(jsonStr);
        }
        editorDefaultPrefs.putStringSet(FEEDBACK_TEMPLATES_SET, jsonList);

        editorDefaultPrefs.apply();
    }

    /**
     * Hole gespeicherte Textbausteine aus Speicher.
     */
    private void getListFromStorage(boolean newSetStorage) {
        if (!newSetStorage) {
            // noinspection SpellCheckingInspection
            final String fbTexts = this.preferencesPrivate.getString("fbTexts", "");
            // With no legacy string, the defaults are added; splitting "" then yields only a blank
            // piece, which the loop skips, so only the defaults remain.
            if (StringUtils.isBlank(fbTexts)) {
                this.addDefaultTemplates();
            }

            // The argument is a regular expression, so "$" is escaped; for example "a$b$" gives
            // "a" and "b" because split drops trailing empty strings.
            final String[] splitDaten = fbTexts.split("\\$");
            if (splitDaten.length > 0) {
                final List<FeedbackCustomTextData> temp = new ArrayList<>();
                for (String curSplit : splitDaten) {
                    if (!StringUtils.isBlank(curSplit)) {
                        final FeedbackCustomTextData data = new FeedbackCustomTextData(curSplit, true);
                        temp.add(data);
                    }
                }
                this.customTextList.addAll(temp);
            }
        } else {
            // onCreate passes true only when the set exists, and the null check covers the set
            // being missing by the time it is read again.
            Set<String> fbTextsSet = this.preferencesDefault.getStringSet(FEEDBACK_TEMPLATES_SET, null);
            if (fbTextsSet != null) {
                for (String jsonStr : fbTextsSet) {
                    try {
                        FeedbackCustomTextData data = gson.fromJson(jsonStr, FeedbackCustomTextData.class);
                        this.customTextList.add(data);
                    } catch (Exception e) {
                        // migrate to new storage, in case JSON parsing jsonStr failed
                        this.customTextList.add(new FeedbackCustomTextData(jsonStr, true));
                    }
                }
            }
        }
    }

    /**
     * Add default custom texts to list.
     */
    private void addDefaultTemplates() {
        // Each entry of the resource array becomes one template, created with the same flag as
        // entries loaded from legacy storage.
        final String[] defaults = this.getResources().getStringArray(R.array.feedback_custom_text_templates);
        final List<FeedbackCustomTextData> dataList = new ArrayList<>();
        for (String curText : defaults) {
            final FeedbackCustomTextData data = new FeedbackCustomTextData(curText, true);
            dataList.add(data);
        }

        this.customTextList.addAll(dataList);
    }

    @Override
    public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
        // do nothing if this method is already called
        if (this.onTimeSetCalled) {
            return;
        }

        this.onTimeSetCalled = true;

        // For example, picking 14:07 gives "14:07"; "ETA &ank&" becomes "ETA 14:07", "ok" becomes
        // "ok 14:07" and an empty text becomes " 14:07" with a leading space.
        final String tempMinute = minute < 10 ? "0" + minute : Integer.toString(minute);
        final String time = hourOfDay + ":" + tempMinute;
        final String curText = this.editText.getText().toString();

        if (curText.contains("&ank&")) {
            this.editText.setText(curText.replace("&ank&", time));
        } else {
            this.editText.setText(String.format("%s %s", curText, time));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        this.getMenuInflater().inflate(R.menu.context_menu_fb_custom_text, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes customTextList directly, which relies on the adapter showing that
        // list in the same order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.itemFBDeleteEntry) {
            // The position is a primitive int, so this calls remove by index rather than remove by
            // object.
            this.customTextList.remove(info.position);
            this.arrAdapter.notifyDataSetChanged();
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_fb_custom_text, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home -> {
                MyLogger.v(TAG, "Navigate up button pressed");
                this.navigateUp();
                return true;
            }
            case R.id.action_choose_feedback_time -> {
                final Calendar calendar = Calendar.getInstance();
                // The activity itself receives the chosen time; the picker starts at the current
                // time in 24-hour mode.
                final TimePickerDialog dialog = new TimePickerDialog(FeedbackCustomTextActivity.this, FeedbackCustomTextActivity.this,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                dialog.show();
                // Clearing the guard each time a picker opens lets the next confirmed time
                // through.
                this.onTimeSetCalled = false;
                return true;
            }
            case R.id.action_save_feedback_template -> {
                final String curText = this.editText.getText().toString();
                // Only an exactly empty text is rejected; whitespace-only text and duplicates are
                // added to the list, though duplicates collapse when the set is saved.
                if (!curText.equals("")) {
                    FeedbackCustomTextData data = new FeedbackCustomTextData(curText, false);
                    this.customTextList.add(data);
                    this.arrAdapter.notifyDataSetChanged();
                }

                return true;
            }
            case R.id.itemFBCustomTextDeleteAll -> {
                final AlertDialog.Builder build = new AlertDialog.Builder(this);
                build.setMessage(R.string.dialog_fb_custom_text_delete_all_entries);
                build.setNeutralButton(R.string.button_no, null);
                // Delete-all goes through the adapter, while "No" is a neutral button with no
                // listener, so it only closes the dialog.
                build.setPositiveButton(R.string.ok, (dialog, which) -> this.arrAdapter.clear());

                build.show();

                return true;
            }
            default -> {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The home button behaves exactly like the back button.
     */
    private void navigateUp() {
        onBackPressed();
    }
}
