/*
 * Edits one alert profile: its name, sound mode, volume, repeat tone, vibration pattern, LED,
 * flashlight and text-to-speech. onCreate reads the "feedbackId" extra, where -1 means a new
 * profile, and otherwise fills the views from ProfileProvider. setupView must run first, because
 * populating calls setChecked on the fields it assigns. The three sound checkboxes behave like
 * radio buttons through uncheckOtherCheckboxes, and their listeners enable or disable the volume
 * spinner and repeat option. The save menu item rejects empty or duplicate names, then save
 * converts the view state back to numeric codes for insert or update.
 */
package org.lorrefen.apager.android2.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.GroupProfile;
import org.lorrefen.apager.android2.model.GroupProfileLite;
import org.lorrefen.apager.android2.provider.ProfileProvider;

public class ProfileEditActivity extends ApagerActivity {

    private static final String TAG = "org.lorrefen.apager.android2.ui.ProfileEditActivity";
    /**
     * Index 0 is telephone, 1 is override and 2 is silent; these indexes are what
     * uncheckOtherCheckboxes receives.
     */
    private final CheckBox[] checkBoxesSound = new CheckBox[3];
    private CheckBox opticalLED;
    private CheckBox opticalFlashlight;
    private EditText profileName;
    /**
     * -1 for a profile not yet stored.
     */
    private Long id;
    private CheckBox soundOverride;
    private CheckBox soundRepeatTone;
    private CheckBox soundSilent;
    private CheckBox soundTelephone;
    private Spinner spinnerVibrationMode;
    private Spinner spinnerVolume;
    private CheckBox tts;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        // A missing extra yields -1, so the screen starts as a new profile.
        this.id = getIntent().getLongExtra("feedbackId", -1);
        setupView();
        // Wenn ein ID != -1 übergeben wurde, Profil aus DB befüllen
        if (id != -1L) populateViewsWithData();
    }

    private void populateViewsWithData() {
        // Null means no stored profile; the error is logged and the views keep their layout
        // defaults.
        final GroupProfile entry = ProfileProvider.getGroupProfileById(id);
        if (entry == null) {
            MyLogger.e(TAG, "Fehler beim Laden von Profil mit ID: " + id);
            return;
        }
        profileName.setText(entry.getProfile_name());
        // Codes are -1 telephone, 1 override and 0 silent; setChecked fires the listeners, which
        // clear the other boxes. Any other code leaves the boxes as the layout set them, and
        // volume is only restored for the two audible modes.
        switch (entry.getSound_mode()) {
            case -1 -> {
                soundTelephone.setChecked(true);
                setSpinnerVolume(entry);
            }
            case 1 -> {
                soundOverride.setChecked(true);
                setSpinnerVolume(entry);
            }
            case 0 -> soundSilent.setChecked(true);
        }
        soundRepeatTone.setChecked(entry.isSound_repeat());
        tts.setChecked(entry.isUseTTS());

        // Codes 0 to 4 map to the spinner position with the same number; other values keep the
        // current selection.
        switch (entry.getVibration()){
            case 0 -> spinnerVibrationMode.setSelection(0);
            case 1 -> spinnerVibrationMode.setSelection(1);
            case 2 -> spinnerVibrationMode.setSelection(2);
            case 3 -> spinnerVibrationMode.setSelection(3);
            case 4 -> spinnerVibrationMode.setSelection(4);
        }
        opticalLED.setChecked(entry.isLed());
        opticalFlashlight.setChecked(entry.isCam_light());
    }

    private void setSpinnerVolume(final GroupProfile entry) {
        // Volume percentages map to positions, for example 50 to position 2; an unlisted value
        // such as 30 leaves the spinner unchanged.
        switch (entry.getVolume()) {
            case 10 -> spinnerVolume.setSelection(0);
            case 25 -> spinnerVolume.setSelection(1);
            case 50 -> spinnerVolume.setSelection(2);
            case 75 -> spinnerVolume.setSelection(3);
            case 100 -> spinnerVolume.setSelection(4);
        }
    }

    private void setupView() {

        this.soundTelephone = findViewById(R.id.checkBoxSoundTelephone);
        this.checkBoxesSound[0] = this.soundTelephone;
        // Checking telephone clears the other two and re-enables volume and repeat; unchecking
        // does nothing here.
        this.soundTelephone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    uncheckOtherCheckboxes(0);
                    spinnerVolume.setEnabled(true);
                    soundRepeatTone.setEnabled(true);
                }
            }
        });

        this.soundOverride = findViewById(R.id.checkBoxSoundOverride);
        this.checkBoxesSound[1] = this.soundOverride;
        this.soundOverride.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    uncheckOtherCheckboxes(1);
                    spinnerVolume.setEnabled(true);
                    soundRepeatTone.setEnabled(true);
                }
            }
        });

        this.soundSilent = findViewById(R.id.checkBoxSoundSilent);
        this.checkBoxesSound[2] = this.soundSilent;
        // Only checking silent disables volume and repeat, so they stay disabled until another
        // sound box is checked.
        this.soundSilent.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                uncheckOtherCheckboxes(2);
                spinnerVolume.setEnabled(false);
                soundRepeatTone.setEnabled(false);
            }
        });

        // These fields are assigned after the listeners above are registered; that works because
        // the listeners only fire later, on user input or setChecked.
        this.soundRepeatTone = findViewById(R.id.checkBoxRepeatTone);
        this.spinnerVolume = findViewById(R.id.spinnerSoundOverride);
        this.spinnerVibrationMode = findViewById(R.id.spinnerVibrationMode);
        this.opticalLED = findViewById(R.id.checkBoxLED);
        this.opticalFlashlight = findViewById(R.id.checkBoxFlashlight);

        this.profileName = findViewById(R.id.editTextProfileName);

        this.tts = findViewById(R.id.checkBoxTTS);
    }

    /**
     * For exception 1, boxes 0 and 2 are unchecked; their listeners then see isChecked false and
     * do nothing.
     */
    protected void uncheckOtherCheckboxes(final int exception) {

        for (int i = 0; i < 3; i++) {
            if (i != exception) this.checkBoxesSound[i].setChecked(false);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_save_profile) {
            final String name = this.profileName.getText().toString().trim();
            // An empty or taken name shows the same message and keeps the editor open.
            if (name.equals("") || isNameAlreadyTaken(name)) {
                Toast.makeText(this, R.string.activity_profile_edit_empty_profile_name, Toast.LENGTH_LONG).show();
                profileName.requestFocus();
                return true;
            }
            this.save(name);
            // Editor beenden und zurück zur List
            finish();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean isNameAlreadyTaken(final String profile_name) {
        final GroupProfileLite ret = ProfileProvider.getAvailabilityOfName(profile_name);
        if (ret == null) return false;
        // A match counts as taken only if it belongs to another profile, so re-saving an edited
        // profile under its own name is allowed. For a new profile with id -1, any match counts.
        return (ret.getId() != id.intValue());
    }

    private void save(final String profile_name) {

        final int sound_mode = getSelectedSoundMode();
        final boolean sound_repeat = soundRepeatTone.isChecked();
        // The spinner entries must be integer strings, or parseInt throws; the volume is stored
        // even when silent is chosen.
        final int volume = Integer.parseInt((String) spinnerVolume.getSelectedItem());
        final int vibration = getSelectedVibrationMode();
        final boolean led = opticalLED.isChecked();
        final boolean cam_light = opticalFlashlight.isChecked();
        final boolean useTTS = tts.isChecked();

        final GroupProfile entry = new GroupProfile(profile_name, sound_mode, volume, sound_repeat, vibration, led, cam_light, useTTS);

        // New Entry, insert:
        if (this.id == -1L){
            MyLogger.d(TAG, "Neuer Eintrag, speichere...");
            ProfileProvider.insertEntry(entry);
        } else {
            // update an old Entry
            MyLogger.d(TAG, "Bestehender Eintrag, aktualisiere...");
            ProfileProvider.updateEntry(this.id, entry);
        }


    }

    private int getSelectedVibrationMode() {
        // Positions 0, 1, 3 and 4 return themselves, while position 2 and any other value, such as
        // -1 with nothing selected, return 2.
        final int selectedItemPosition = spinnerVibrationMode.getSelectedItemPosition();
        switch (selectedItemPosition) {
            case 0 -> {return 0;
            }
            case 1 -> {return 1;
            }
            case 3 -> {return 3;
            }
            case 4 -> {return 4;
            }
            default -> { return 2;}
        }
    }

    private int getSelectedSoundMode() {
        // The first checked box wins in the order telephone, override, silent; with none checked
        // the mode is 0, the same as silent.
        if (soundTelephone.isChecked()) {
            return -1;
        } else if (soundOverride.isChecked()) {
            return 1;
        } else if (soundSilent.isChecked()) {
            return 0;
        }
        return 0;
    }
}
