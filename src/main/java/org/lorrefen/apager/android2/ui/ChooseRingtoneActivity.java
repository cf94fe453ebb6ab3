/*
 * Lets the user choose the alarm sound, test it and store it in the default shared preferences
 * under "pref_key_ringtone" (the URI) and "pref_key_ringtone_friendly_name" (the display name). An
 * internal choice comes back through handleSet, and an external one arrives in onActivityResult
 * with request code 2001. setupView first restores both saved values, so the internal button shows
 * the saved name and the external chooser and test playback start from the saved URI. Test
 * playback keeps one MediaPlayer in a field, and stopMediaPlayer releases it on stop, on
 * completion and in onPause, swapping which of the test and stop buttons is enabled. When
 * RingtoneHelper says an external URI needs storage access, saving waits for the permission
 * result.
 */
package org.lorrefen.apager.android2.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.ui.helper.RingtoneHelper;

/**
 * Activity for selecting new ringtone.
 */
public class ChooseRingtoneActivity extends ApagerActivity implements RingtoneHelper.IAfterInternalRingtoneSet {

    private static final String TAG = ChooseRingtoneActivity.class.getName();

    /**
     * Request code given to requestPermissions and matched again in onRequestPermissionsResult, so
     * both places must use this same constant.
     */
    private static final int MY_PERMISSIONS_READ_EXTERNAL_STORAGE = 1414;

    private SharedPreferences prefs;

    private Button buttonChooseInternalRingtone;
    private Button buttonChooseExternalRingtone;
    private Button buttonTestRingtone;
    private Button buttonStopRingtone;
    /**
     * Display name shown on the internal button and handed to the internal chooser as the current
     * selection.
     */
    private String ringtoneString;
    /**
     * Sound used by test playback and by the external chooser; it stays null until it is loaded
     * from the preferences or chosen.
     */
    private Uri ringtoneURI;
    /**
     * Non-null only while a test is playing; stopMediaPlayer sets it back to null after releasing
     * it.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Called by RingtoneHelper after an internal choice; it updates both fields, the button label
     * and both preference keys, so the screen and the stored values describe the same choice.
     */
    @Override
    public void handleSet(RingtoneHelper.RingtoneUriAndName ringtoneUriAndName) {
        MyLogger.d(TAG, "Saving new internal ringtone as default ringtone: " + ringtoneUriAndName.getUri());
        ringtoneURI = ringtoneUriAndName.getUri();
        ringtoneString = ringtoneUriAndName.getName();
        buttonChooseInternalRingtone.setText(ringtoneString);
        prefs.edit().putString("pref_key_ringtone", ringtoneURI.toString()).apply();
        prefs.edit().putString("pref_key_ringtone_friendly_name", ringtoneUriAndName.getName()).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_ringtone);

        getSupportActionBar().setTitle(R.string.configure_tone);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setupView();
    }

    private void setupView() {
        buttonChooseInternalRingtone = findViewById(R.id.choose_ringtone_int);
        buttonChooseExternalRingtone = findViewById(R.id.choose_ringtone_ext);

        // The lambda reads ringtoneString when the button is clicked, so it sees the name loaded
        // below or the latest choice rather than the value at registration.
        buttonChooseInternalRingtone.setOnClickListener(view -> new RingtoneHelper(this).chooseInternalRingtone(ringtoneString, this));

        ringtoneString = prefs.getString("pref_key_ringtone_friendly_name", "");
        if (StringUtils.isNotBlank(ringtoneString))
            buttonChooseInternalRingtone.setText(ringtoneString);

        // A missing or blank stored URI leaves ringtoneURI null, and testRingtone then answers
        // with the no-sound toast.
        String ringtoneUri = prefs.getString("pref_key_ringtone", "");
        if (StringUtils.isNotBlank(ringtoneUri)) {
            try {
                ringtoneURI = Uri.parse(ringtoneUri);
                MyLogger.d(TAG, "Loaded ringtone URI from prefs: " + ringtoneURI);
            } catch (Exception e) {
                // ignore
            }
        }
        // Like the internal listener, it reads ringtoneURI at click time, so a URI picked later is
        // passed on.
        buttonChooseExternalRingtone.setOnClickListener(view -> new RingtoneHelper(this).chooseExternalRingtone(this, ringtoneURI));

        buttonTestRingtone = findViewById(R.id.buttonTestRingtone);
        buttonTestRingtone.setOnClickListener(view -> testRingtone());

        buttonStopRingtone = findViewById(R.id.buttonStopRingtone);
        // Stop starts disabled because no player exists yet; only a successful testRingtone
        // enables it.
        buttonStopRingtone.setEnabled(false);
        buttonStopRingtone.setOnClickListener(view -> stopRingtone());
    }

    private void stopRingtone() {
        stopMediaPlayer();
    }

    /**
     * Returns at once when no player exists, so calls from the stop button, the completion
     * callback and onPause after playback has already ended change nothing.
     */
    private void stopMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                // do nothing
            } finally {
                // Running in finally restores the buttons even when reset or release throws.
                buttonTestRingtone.setEnabled(true);
                buttonStopRingtone.setEnabled(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping here means a test sound does not keep playing after the screen leaves the
        // foreground.
        stopMediaPlayer();
    }

    private void testRingtone() {
        if (ringtoneURI != null) {
            try {
                // The completion callback goes through stopMediaPlayer, so playback that finishes
                // on its own releases the player and resets the buttons just as the stop button
                // does.
                mediaPlayer = new RingtoneHelper(this).testRingtone(ringtoneURI, mp -> {
                    MyLogger.d(TAG, "Playback completed");
                    stopMediaPlayer();
                });
                // The buttons change only when the helper returned without throwing; on an
                // exception they stay as they were and the message is shown in a toast.
                buttonTestRingtone.setEnabled(false);
                buttonStopRingtone.setEnabled(true);
            } catch (Exception e) {
                Toast.makeText(this, "Error: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                MyLogger.e(TAG, "Cannot play sound", e);
            }
        } else {
            Toast.makeText(this, R.string.no_sound_selected, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or any other non-OK result leaves the stored tone and the fields
        // unchanged.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case 2001:
                Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (pickedUri == null)
                    return;
                // The new URI is held before any permission check, so a test played while
                // permission is pending already uses it, even though it is not saved yet.
                ringtoneURI = pickedUri;
                MyLogger.d(TAG, "Saving new external ringtone as default ringtone: " + ringtoneURI);

                // this only needs permission for external storage
                if (new RingtoneHelper(this).checkIfURINeedsPermission(ringtoneURI) && ContextCompat.checkSelfPermission(this, getReadStoragePermission()) != PackageManager.PERMISSION_GRANTED) {
                    // Saving is deferred to onRequestPermissionsResult, which calls
                    // saveToneAndUpdateUI once access is granted.
                    requestPermission();
                } else {
                    saveToneAndUpdateUI();
                }
                break;
        }
    }

    private String getReadStoragePermission() {
        // From API level 33 (TIRAMISU) audio files need READ_MEDIA_AUDIO; older levels use
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_AUDIO;

        } else {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
    }

    /**
     * The Void return lets this method serve as the method reference that is passed to
     * showPermissionRequiredDialog.
     */
    private Void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{getReadStoragePermission()}, MY_PERMISSIONS_READ_EXTERNAL_STORAGE);
        return null;
    }

    private void saveToneAndUpdateUI() {
        try {
            // If the title lookup throws, nothing is written to the preferences, the button keeps
            // its old text and only the field becomes "Unknown".
            ringtoneString = RingtoneManager.getRingtone(this, ringtoneURI).getTitle(this);
            prefs.edit().putString("pref_key_ringtone", ringtoneURI.toString()).apply();
            prefs.edit().putString("pref_key_ringtone_friendly_name", ringtoneString).apply();
            buttonChooseInternalRingtone.setText(ringtoneString);
        } catch (Exception e) {
            ringtoneString = "Unknown";
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_READ_EXTERNAL_STORAGE) {
            // An empty grantResults array, as from an interrupted request, is handled like a
            // denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                MyLogger.d(TAG, "Read external storage permission was granted.");
                saveToneAndUpdateUI();
            } else {
                // The dialog can request the permission again through requestPermission, so this
                // deny-and-ask cycle repeats until access is granted.
                new RingtoneHelper(this).showPermissionRequiredDialog(this::requestPermission);
            }
        }
    }

}
