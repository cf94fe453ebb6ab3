/*
 * Runs a pager alert and posts the app's other notifications from one shared instance.
 * prepareAlert loads global and per-profile settings and calls setup, which ends a running alert,
 * opens a speech engine when speech may be heard, and saves the alarm volume; start then plays
 * sound on the alarm stream, lights the flash and vibrates. speakOut pauses the sound for speech,
 * and onDone resumes it when that utterance ends. stop, called directly, from the cancel broadcast
 * or with a timeout flag, releases everything and restores the volume. Info alerts and
 * deleted-alarm notices take ids from a counter kept in shared preferences.
 */
package org.lorrefen.apager.android2.ui.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.model.EAlarmMode;
import org.lorrefen.apager.android2.model.GroupProfile;
import org.lorrefen.apager.android2.services.helper.EmojiHelper;
import org.lorrefen.apager.android2.services.helper.FeedbackBroadcastReceiver;
import org.lorrefen.apager.android2.ui.SettingsActivity;

/**
 * Serves as the listener of its own speech engine in two roles: as init listener it learns when
 * speech can be used, and as utterance listener it learns when speech has ended so the alert sound
 * can resume. All alert state lives in the single shared instance, so only one alert plays at a
 * time, and a new prepareAlert or start ends the previous one.
 */
public class NotificationHelper extends UtteranceProgressListener implements TextToSpeech.OnInitListener {

    /**
     * Channel ids are passed to NotificationChannel in the create methods below; renaming one
     * makes a new channel on devices that already have the old id, and the old channel stays in
     * the system settings.
     */
    public static final String ID_CHANNEL_FEEDBACK = "CHANNEL_FEEDBACK";
    public static final String ID_CHANNEL_AVAILABILITY = "CHANNEL_AVAILABILITY";
    public static final String ID_CHANNEL_IMPORTANT_ONGOING = "ID_CHANNEL_IMPORTANT_ONGOING";
    public static final String ID_CHANNEL_UNIMPORTANT_ONGOING = "ID_CHANNEL_UNIMPORTANT_ONGOING";
    public static final String ID_MISSED_ALERTS = "ID_MISSED_ALERTS";
    public static final String ID_CHANNEL_DELETED_ALARMS = "ID_CHANNEL_DELETED_ALARMS";
    public static final String ID_CHANNEL_INFO_ALERT = "CHANNEL_INFO_ALERT";
    /**
     * Action that the receiver from registerReceiver listens for; because that receiver is
     * registered as not exported, the broadcast has to come from within this app.
     */
    public static final String ACTION_CANCEL_ALERT = "apager.android.ACTION_CANCEL_ALERT";
    public static final int ID_NOTIFICATION_STATUSBAR_MISSED = 3;

    private final String TAG = NotificationHelper.class.getName();
    /**
     * isRunning marks an alert between start and stop. isStopped is the guard that stop sets under
     * the lock on this instance; onDone, createAudioNotification and the blinking-light loop read
     * it, so once it is true no new sound or light step begins.
     */
    private boolean isRunning = false, isStopped = false, prefSilent,
            prefOverride, prefCameraLight, loopSound, prefCameraLightBlinkingMode;
    private String prefRingtone;
    private String prefVibration, utteranceID;
    private String message, group;
    /**
     * Volume as a percentage string, or "-1" to keep the alarm stream at its current level;
     * overrideAudio also treats null as "-1".
     */
    private String prefVolume = "-1";
    /**
     * Alarm stream volume read in setup before the alert changes it; restoreAudio writes it back.
     */
    private int oldVolume;
    private BroadcastReceiver receiver;
    private Context context;
    private Uri ringTone;
    private Camera cam;
    private Camera.Parameters camOldParams;
    private AudioManager audio;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    private Vibrator vibrator;
    private MediaPlayer mp;
    private TextToSpeech tts;
    private SharedPreferences sharedPreferences;
    private static NotificationHelper INSTANCE;
    private long alarmId;
    private long osId;
    private int ringerMode;
    private boolean globalSilenceMode = false;
    /**
     * Vibration patterns in the Android form of alternating off and on durations in milliseconds,
     * starting with an off time; the vibration preference values "1" to "4" select them.
     */
    private long[] vibr_pattern1 = new long[]{0, 100, 200};
    private long[] vibr_pattern2 = new long[]{0, 500, 500};
    private long[] vibr_pattern3 = new long[]{0, 1500, 1000};
    private long[] vibr_pattern4 = new long[]{0, 250, 100, 250, 100, 250, 100, 250, 100, 250, 100, 250, 100, 250, 100, 250, 100, 250, 100, 2000};
    /**
     * Holds one amplitude per entry of vibr_pattern4 (both arrays have twenty entries): zero on
     * the off segments and rising on the on segments. createWaveform needs the two arrays to be
     * the same length.
     */
    private int[] mAmplitudes = new int[]{0, 10, 0, 40, 0, 70, 0, 100, 0, 130, 0, 160, 0, 190, 0, 220, 0, 255, 0, 255};
    /**
     * tts_initialized is set only by onInit, after the engine started and the default language is
     * supported.
     */
    private boolean tts_enabled = false, tts_initialized = false;
    private boolean wearSupportActive = false;
    private boolean wearSupportVibrateTelephoneActive = true;
    private boolean muteOtherSoundsOnAlert = false;
    /**
     * Created on the looper of the thread that first builds the singleton; the blinking-light
     * runnables and the blink test's end step are posted to it.
     */
    private Handler handler = new Handler();
    /**
     * overrideAudio sets this when the computed volume is zero, and speakOut reads it so speech
     * stays silent as well.
     */
    private boolean mustStayMute;
    /**
     * The two runnables post each other through the handler, forming the on/off blink loop;
     * stopCameraLightAndScheduleStart ends that loop once isStopped is true.
     */
    private Runnable runnableStopBlinkingLight = () -> {
        stopCameraLightAndScheduleStart();
    };
    private Runnable runnableStartBlinkingLight = () -> {
        activateCameraLightBlinkingMode();
    };

    /**
     * Creates the single instance on the first call. init must follow before any other method,
     * because context and preferences stay null until then.
     */
    public static NotificationHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NotificationHelper();
        }
        return INSTANCE;
    }

    /**
     * Keeps the application context, so the long-lived singleton does not hold the caller's
     * context, and registers the cancel receiver. Calling init a second time registers another
     * receiver and overwrites the reference to the first one.
     */
    public void init(Context con) {
        context = con.getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        registerReceiver();
    }

    /**
     * True while the device runs in car mode (Android Auto), where feedback notifications carry a
     * conversation for the car screen.
     */
    public boolean isCarUIMode() {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    @Override
    public void onStart(String utteranceId) {
        MyLogger.d(TAG, "TTS started: " + utteranceId);
    }

    /**
     * Runs when the speech engine finishes an utterance. Only the id that speakOut stored last
     * restarts the alert sound, so a late callback from an earlier utterance cannot restart sound
     * for a newer alert. The isStopped check under the lock keeps sound from coming back after
     * stop.
     */
    @Override
    public void onDone(String utteranceId) {
        MyLogger.d(TAG, "TTS completed: " + utteranceId);

        if (StringUtils.isNotBlank(utteranceID) && utteranceID.equals(utteranceId)) {
            MyLogger.d(TAG, "Utterance ID matches. Continuing alert sound.");
            synchronized (this) {
                if (!isStopped) {
                    createAudioNotification();
                }
            }
        } else {
            MyLogger.i(TAG, "Received another utterance ID. TTS does not belong to currently playing alert. Nothing to do.");
        }
    }

    /**
     * An error in speech leaves the alert sound paused, because only onDone restarts the player
     * that speakOut released.
     */
    @Override
    public void onError(String utteranceId) {
    }

    /**
     * Préparation pour l'alerte
     *
     * @param defaultProfile le profil par défaut
     */
    public void prepareAlert(GroupProfile defaultProfile) {
        // Must run before start. It loads the global switches first, then either the given profile
        // or the stored preferences, and setup then opens speech and saves the alarm volume that
        // restoreAudio later puts back.
        loadGlobalPreferences();
        if (defaultProfile != null) {
            setValuesFromProfile(defaultProfile);
        } else {
            loadPreferences();
        }
        setup();
    }

    /**
     * Reads switches that apply to every alert, whatever profile is used; the default given in
     * each getBoolean call applies until the user sets that preference.
     */
    private void loadGlobalPreferences() {
        wearSupportActive = sharedPreferences.getBoolean("pref_android_wear_support", false);
        MyLogger.d(TAG, "wearSupportActive: " + wearSupportActive);

        wearSupportVibrateTelephoneActive = sharedPreferences.getBoolean("pref_android_wear_support_vibrate_phone", true);
        if (wearSupportActive) {
            MyLogger.d(TAG, "wearSupportVibrateTelephoneActive: " + wearSupportVibrateTelephoneActive);
        }

        globalSilenceMode = sharedPreferences.getBoolean(context.getString(R.string.pref_key_global_silent), false);
        MyLogger.i(TAG, "global silence mode: " + globalSilenceMode);

        muteOtherSoundsOnAlert = sharedPreferences.getBoolean("pref_key_stop_music_when_alarm", true);
        MyLogger.i(TAG, "muteOtherSoundsOnAlert: " + muteOtherSoundsOnAlert);

        prefCameraLightBlinkingMode = sharedPreferences.getBoolean("pref_key_cameraLight_blink", false);
        MyLogger.i(TAG, "prefCameraLightBlinkingMode: " + prefCameraLightBlinkingMode);
    }

    /**
     * Enregistre les préférences
     *
     * @param defaultProfile le profil par défaut
     */
    private void setValuesFromProfile(GroupProfile defaultProfile) {
        // Maps the profile's sound mode onto two flags: -1 plays only while the ring volume is
        // above zero, 0 is silent, and 1 overrides at the alarm level. Any other sound mode leaves
        // both flags as an earlier alert set them. prefRingtone is not touched here, so start's
        // uri or the last loaded preference decides the ringtone.
        MyLogger.d(TAG, "Load Profile: " + defaultProfile);

        boolean devMode = ApagerApp.devMode;


        switch (defaultProfile.getSound_mode()) {
            case -1:
                prefSilent = false;
                prefOverride = false;
                break;
            case 0:
                prefSilent = true;
                prefOverride = false;
                break;
            case 1:
                prefSilent = false;
                prefOverride = true;
                break;
        }

        // Vibration and volume are turned into strings so they take the same paths as the values
        // loadPreferences reads; a profile volume of 50, for example, becomes "50" and is scaled
        // in overrideAudio.
        prefVibration = Integer.toString(defaultProfile.getVibration());
        prefVolume = Integer.toString(defaultProfile.getVolume());
        prefCameraLight = defaultProfile.isCam_light();
        loopSound = defaultProfile.isSound_repeat();
        tts_enabled = defaultProfile.isUseTTS();
    }

    /**
     * Création de la notification sonore
     */
    private void createAudioNotification() {
        // Called from start, update and onDone. It returns without sound when the alert is
        // stopped, when the app is silenced globally, or when overrideAudio finds a volume of
        // zero; otherwise it takes audio focus and prepares a new player on the alarm stream. The
        // old player must already be released, as update and speakOut do, since the field is
        // overwritten.
        MyLogger.d(TAG, "createAudioNotification() called");

        // Checked under the same lock that stop uses to set the flag, so a stop that races with
        // onDone is not followed by new sound.
        synchronized (this) {
            if (isStopped) {
                MyLogger.w(TAG, "Already stopped. May not create audio notification");
                return;
            }
        }

        if (globalSilenceMode) {
            MyLogger.i(TAG, "Not creating audio because aPager is silenced globally");
            return;
        }
        MyLogger.d(TAG, "Silent: " + prefSilent);
        MyLogger.d(TAG, "Override Mute: " + prefOverride);
        MyLogger.d(TAG, "Volume: " + prefVolume);
        MyLogger.d(TAG, "Vibration: " + prefVibration);
        MyLogger.d(TAG, "Loop Sound: " + loopSound);

        Uri ringtone = getRingtone();

        MyLogger.d(TAG, "Ringtone: " + ringtone);

        // overrideAudio also sets the alarm stream volume as a side effect, so it has to run
        // before the player starts.
        if (!overrideAudio()) {
            MyLogger.i(TAG, "not creating audio because volume is 0");
            return;
        }

        requestAudioFocus();

        mp = new MediaPlayer();
        try {
            // Bundled assets are read through a file descriptor for the path that starts at
            // "sounds/". A URI that contains android_asset but no "sounds/" makes substring throw;
            // the outer catch then logs the error and no sound plays.
            if (ringtone.toString().contains("android_asset")) {
                //a) get the string part after sounds/, e.g. sounds/1.wav
                String ringToneString = ringtone.toString();
                String alarmSound = ringToneString.substring(ringToneString.indexOf("sounds/"));

                AssetFileDescriptor afd = context.getAssets().openFd(alarmSound);
                //b) load the file via the asset file descriptor
                try {
                    // The asset descriptor can point into the packed app file, so its offset and
                    // length are passed along; the finally closes it whether or not the fallback
                    // was used.
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } catch (Exception ex) {
                    // If the asset cannot be set as the source, the app's own alarm sound is
                    // tried; a failure there also ends in the outer catch.
                    mp.setDataSource(context, getFallbackUri());
                    MyLogger.e(TAG, "Error while setting data source on media player for URI: '" + ringtone + "'. Fallback to default.", ex);
                } finally {
                    afd.close();
                }
            } else {
                //else we also try to fallback
                try {
                    mp.setDataSource(context, ringtone);
                } catch (Exception ex2) {
                    MyLogger.e(TAG, "Error while setting data source on media player for URI: '" + ringtone + "'. Fallback to default.", ex2);
                    mp.setDataSource(context, getFallbackUri());
                }
            }
            // The stream type is set before prepare, as MediaPlayer requires, so playback follows
            // the alarm volume chosen by overrideAudio rather than the media volume.
            mp.setAudioStreamType(AudioManager.STREAM_ALARM);
            mp.prepare();
            // With loopSound false the sound plays once, while vibration and light go on until
            // stop.
            mp.setLooping(loopSound);
            mp.start();
        } catch (Exception e) {
            MyLogger.e(TAG, "media player error", e);
        }
    }

    /**
     * Acts only when muteOtherSoundsOnAlert is on, and asks for transient focus on the music
     * stream so other playback is asked to pause. The listener is created once and kept, because
     * restoreAudio must abandon focus with the same listener object.
     */
    private void requestAudioFocus() {
        if (muteOtherSoundsOnAlert) {
            if (audioFocusChangeListener == null) {
                audioFocusChangeListener = focusChange -> MyLogger.d(TAG, "Audio focus changed: " + focusChange);
            }
            // Request audio focus for playback
            int result = audio.requestAudioFocus(audioFocusChangeListener,
                    // Use the music stream
                    AudioManager.STREAM_MUSIC,
                    // Request transient focus.
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                MyLogger.i(TAG, "Audio focus request granted");
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                MyLogger.w(TAG, "Audio focus request FAILED");
            }
        }
    }

    /**
     * Vibrates unless the DND preference is on and a device on M or later is in total-silence or
     * alarms-only mode; below M that preference has no effect. An unset vibration value falls back
     * to pattern "2", and any value other than "1" to "4" leaves the phone still. start passes
     * true for delayed when wear support has already posted its notification.
     */
    private void createVibration(boolean delayed) {

        boolean obeyDndEnabled = sharedPreferences.getBoolean("pref_key_obey_dnd_mode_for_vibration", false);
        if (obeyDndEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // INTERRUPTION_FILTER_UNKNOWN remains when no manager is returned, which falls
                // through to vibrating.
                int dndMode = NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (nm != null) {
                    dndMode = nm.getCurrentInterruptionFilter();
                }

                if (dndMode == NotificationManager.INTERRUPTION_FILTER_NONE) {
                    MyLogger.i(TAG, "Obey DND mode is on and user is in DND mode. Device may not vibrate. Mode is: INTERRUPTION_FILTER_NONE (no noise at all)");
                    return;
                } else if (dndMode == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                    MyLogger.i(TAG, "Obey DND mode is on and user is in DND mode. Device may not vibrate. Mode is: INTERRUPTION_FILTER_ALARMS (alarms only)");
                    return;
                } else {
                    MyLogger.d(TAG, "Obey DND mode is on, but user is not in 'alarms only' or 'total silence' mode. Won't change vibration settings");
                }
            }
        } else {
            MyLogger.v(TAG, "Obey DND mode is off");
        }

        if (prefVibration == null) {
            prefVibration = "2"; //default pattern
        }

        // Only pattern "4" carries amplitudes, since mAmplitudes matches the length of that
        // pattern alone.
        boolean withAmplitudes = false;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            switch (prefVibration) {
                case "1":
                    vibrate(vibr_pattern1, delayed, withAmplitudes);
                    break;
                case "2":
                    vibrate(vibr_pattern2, delayed, withAmplitudes);
                    break;
                case "3":
                    vibrate(vibr_pattern3, delayed, withAmplitudes);
                    break;
                case "4":
                    withAmplitudes = true;
                    vibrate(vibr_pattern4, delayed, withAmplitudes);
                    break;

            }
        }
    }

    /**
     * Call the vibrator according to the API Version - for API >= 26 example for amplitudes is added
     *
     * @param vibrationPattern selected pattern
     * @param delay            delay for example if wear is enabled
     * @param withAmplitudes   amplitudes over the vibration
     */
    private void vibrate(long[] vibrationPattern, boolean delay, boolean withAmplitudes) {

        // The pattern is cloned so the shared field keeps its zero start for later alerts. For
        // example, pattern1 {0, 100, 200} becomes {500, 100, 200}: wait 500 ms, vibrate 100 ms,
        // pause 200 ms.
        if (delay && vibrationPattern.length > 0) {
            //prolong the first value
            vibrationPattern = vibrationPattern.clone();
            vibrationPattern[0] = 500;
        }

        // A repeat index of 1 loops from the second entry, so the first wait happens once and the
        // on/off pairs repeat until stopVibration cancels them; for pattern2 that is 500 ms on and
        // 500 ms off. Amplitudes are used only on O and later with hardware amplitude control;
        // otherwise pattern4 runs at the default strength.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Use the vibrator service
            boolean hasAmplitudeControl = (vibrator.hasAmplitudeControl());
            MyLogger.v(TAG, "hasAmplitudeControl: " + hasAmplitudeControl);
            if (withAmplitudes && hasAmplitudeControl) {
                vibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern, mAmplitudes, 1));
            } else {
                vibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern, 1));
            }
        } else {
            // Backward compatibility for Android versions older than O
            vibrator.vibrate(vibrationPattern, 1);
        }
    }

    /**
     * Prefers the uri passed to start or update. When that is null it parses prefRingtone, and a
     * blank preference or a parse failure yields getFallbackUri.
     */
    private Uri getRingtone() {
        Uri ringtone;
        try {
            ringtone = ringTone;

            if (ringtone == null) {
                MyLogger.d(TAG, "No ringtone passed. Trying to get ringtone from preference");
                if (StringUtils.isBlank(prefRingtone))
                    throw new Exception("No ringtone set in preferences");

                ringtone = Uri.parse(prefRingtone);
            }
        } catch (Exception e) {
            MyLogger.w(TAG, "Error parsing ringtone URI. Falling back to default Ringtone: " + e.getMessage());
            ringtone = getFallbackUri();
        }
        MyLogger.d(TAG, "Ringtone URI: " + ringtone);
        return ringtone;
    }

    /**
     * Calculates a fallback URI for when the specified ringtone cannot be loaded. The fallback is /raw/alarm;
     * if that URI cannot be built, the default notification sound is used
     *
     * @return the fallback sound
     */
    private Uri getFallbackUri() {
        // The path is built from this app's package name, so the fallback plays only if the raw
        // resource named alarm exists in the app.
        Uri result;
        try {
            result = Uri.parse("android.resource://" + context.getPackageName() + "/raw/alarm");
        } catch (Exception e) {
            result = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return result;
    }

    /**
     * Get the URI of the info alarm ringtone
     *
     * @return the info alarm ringtone, or null if none is set
     */
    private Uri getRingtoneInfoAlarm() {
        // When this returns null, showInfoAlertNotification uses the default notification sound.
        Uri ringtone;
        PrefKey prefKey = new PrefKey(context);
        String prefRingtoneInfoAlarm = prefKey.getString(R.string.pref_key_ringtone_infoalarm);
        try {
            if (StringUtils.isBlank(prefRingtoneInfoAlarm))
                throw new Exception("No ringtone set in preferences");

            ringtone = Uri.parse(prefRingtoneInfoAlarm);
        } catch (Exception e) {
            ringtone = null;
        }
        return ringtone;
    }

    /**
     * Chargement des préférences
     */
    private void loadPreferences() {
        // Used when prepareAlert gets no profile. Unlike setValuesFromProfile it also reads the
        // ringtone, and volume and vibration come in as the stored strings.
        PrefKey prefKey = new PrefKey(context);
        prefRingtone = prefKey.getString(R.string.pref_key_ringtone);
        MyLogger.d(TAG, "Ringtone from default profile (pref): " + prefRingtone);
        prefSilent = prefKey.getBoolean(R.string.pref_key_silent);
        prefVibration = prefKey.getString(R.string.pref_key_vibration);
        prefVolume = prefKey.getString(R.string.pref_key_volume);
        prefOverride = prefKey.getBoolean(R.string.pref_key_override_silent);
        prefCameraLight = prefKey.getBoolean(R.string.pref_key_cameraLight);
        loopSound = prefKey.getBoolean(R.string.pref_key_loop_sound);
        tts_enabled = prefKey.getBoolean(R.string.pref_key_tts_on);
    }

    /**
     * Surcharge les paramètres audio
     *
     * @return true s'il faut surcharger les paramètres audio
     */
    private boolean overrideAudio() {
        // Computes the alarm volume, applies it, and returns whether sound should play. Silent
        // gives 0. With override, "-1" keeps the alarm stream as it is and any other value is a
        // percentage of its maximum. Without override the same applies only while the ring volume
        // is above zero, and otherwise the result is 0. Example: "50" with a maximum of 7 gives
        // 3.5, rounded to 4.
        int currentVolume;
        boolean finalReturnValue = true;
        mustStayMute = false;

        if (prefVolume == null) {
            prefVolume = "-1";
        }

        if (!prefSilent) {
            if (prefOverride) { //telephone profile
                if (prefVolume.equals("-1")) {
                    currentVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
                } else {
                    float floatVolume = Float.parseFloat(prefVolume);
                    floatVolume = floatVolume / 100;
                    floatVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * floatVolume;
                    currentVolume = Math.round(floatVolume);
                }
            } else { //ring mode default
                // Without override, the ring stream decides whether the alert may sound at all,
                // but the level still comes from the alarm stream.
                if (audio.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                    if (prefVolume.equals("-1")) {
                        currentVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
                        MyLogger.i(TAG, "Ring mode default: Using telephone volume");
                    } else {
                        float floatVolume = Float.parseFloat(prefVolume);
                        floatVolume = floatVolume / 100;
                        floatVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * floatVolume;
                        currentVolume = Math.round(floatVolume);
                        MyLogger.i(TAG, "Ring mode default: NOT using telephone volume");
                    }
                } else {
                    MyLogger.i(TAG, "Ring mode default: Telephone is muted at the moment");
                    finalReturnValue = false;
                    currentVolume = 0;
                }
            }
        } else {
            // silence
            finalReturnValue = false;
            currentVolume = 0;
        }
        MyLogger.i(TAG, "Calculated volume value: " + currentVolume);

        // A zero result, including "-1" when the alarm stream is already at zero, sets
        // mustStayMute and returns before the volume is touched.
        if (currentVolume == 0) {
            mustStayMute = true;
            return false;
        }

        // FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change itself from beeping or vibrating.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        return finalReturnValue;
    }

    /**
     * Restaure les paramètres audio
     */
    private void restoreAudio() {
        // Puts back the alarm volume saved in setup, even when overrideAudio returned early
        // without changing it, and gives up audio focus if a listener exists. Under global silence
        // this alert changed neither volume nor focus, so there is nothing to undo.
        MyLogger.d(TAG, "restore audio called");
        if (globalSilenceMode) {
            MyLogger.d(TAG, "no need to restore audio because aPager is silenced globally");
            return;
        }
        audio.setStreamVolume(AudioManager.STREAM_ALARM, oldVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        if (audioFocusChangeListener != null) {
            try {
                audio.abandonAudioFocus(audioFocusChangeListener);
                MyLogger.d(TAG, "Audio focus abandoned.");
            } catch (Exception ex) {
                MyLogger.w(TAG, "Error while abandoning audio focus.");
            }
        }
    }

    /**
     * Préparation
     */
    private void setup() {
        // A still running alert is ended first, so its speech engine is released and its
        // alarm volume is restored before the values below are taken.
        if (isRunning) {
            stop("NotificationHelper is still running, preparing next alert", false, "");
        }
        // An engine is opened only when speech can be heard. TextToSpeech starts asynchronously
        // and reports to onInit, so speakOut does nothing until tts_initialized is set.
        if (tts_enabled && !globalSilenceMode && !prefSilent) {
            tts = new TextToSpeech(context, this);

            tts.setOnUtteranceProgressListener(this); //so we get a callback when alarm text to speech has been finished to continue the alarm sound
        }

        // Set Audio stuff
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Save current volume of the telephone
        oldVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        // This must be read before start calls overrideAudio, which changes the same stream;
        // restoreAudio writes it back.
        MyLogger.d(TAG, "old volume before alarm: " + oldVolume);

        ringerMode = audio.getRingerMode();
        MyLogger.d(TAG, "old ringer mode before alarm: " + ringerMode);
    }

    /**
     * Démarrage de la notification
     *
     * @param uri        uri de la sonnerie
     * @param id         id de l'alerte
     * @param alarmData  contenu de l'alerte
     */
    public void start(final Uri uri, final Long id, final AlarmData alarmData) {
        // Records the alert's identity for update and for the missed-alarm notice in stop, ends a
        // running alert without a missed notice, then starts sound, light and vibration in that
        // order. isStopped is cleared after that stop so the new alert's sound and light can
        // begin. prepareAlert must have run first, because overrideAudio reads the audio manager
        // set in setup.
        MyLogger.v(TAG, "Notification start");

        ringTone = uri;
        alarmId = id;
        osId = alarmData.getOsId();
        group = alarmData.getGroup();
        message = alarmData.getMsgHandleEmojis();
        String feedbackID = alarmData.getFeedbackID();

        if (isRunning) {
            stop("NotificationHelper is still running, updating...", false, feedbackID);
        }
        isStopped = false;
        isRunning = true;

        ApagerApp.showOngoingAlertNotification(context);

        createAudioNotification();
        createCameraLight();

        // With wear support the missed-alarm notification goes out at once, and the phone vibrates
        // only if its own preference allows it, after the longer first wait; stop then skips the
        // later missed notice.
        if (wearSupportActive) {
            MyLogger.i(TAG, "Android wear support enabled - showing notification early");
            ApagerApp.showMissedAlarmNotification(context, message, id, group, true, feedbackID, osId, alarmData);
            if (wearSupportVibrateTelephoneActive) {
                MyLogger.d(TAG, "WEAR support with telephone vibration active. Starting delayed vibration");
                createVibration(true);
            }
        } else {
            createVibration(false);
        }
    }

    /**
     * Mise à jour de la notification
     *
     * @param uri     uri de la sonnerie
     * @param id      id de l'alerte
     * @param group   nom du groupe
     * @param message message d'alerte
     */
    public void update(final Uri uri, final Long id, final String group, final String message) {
        // Acts only while the alert is live: it swaps ringtone, id, group and message and restarts
        // the sound with them, leaving light and vibration running. osId keeps the value from
        // start.
        if (!isStopped) {
            MyLogger.v(TAG, "Notification update");
            ringTone = uri;
            alarmId = id;
            this.group = group;
            this.message = message;
            cleanupMediaPlayer();
            createAudioNotification();
        }
    }

    /**
     * Blinking needs the torch API of CameraManager, so below M the steady legacy-camera path is
     * used even when blinking is preferred.
     */
    private void createCameraLight() {
        if (prefCameraLight) {
            if (prefCameraLightBlinkingMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MyLogger.d(TAG, "trying to activate camera light (blinking mode)");
                activateCameraLightBlinkingMode();
            } else {
                MyLogger.d(TAG, "trying to activate camera light");
                activateCameraLightInternal();
            }
        }
    }

    /**
     * Schaltet das Kameralicht im Blinkmodus ein (M+)
     */
    private void activateCameraLightBlinkingMode() {
        // One step of the blink loop: the torch of the first camera id goes on, and the off step
        // is posted 100 ms later. A device with no camera throws at index 0, and the catch ends
        // the loop.
        try {
            CameraManager cManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = cManager.getCameraIdList()[0];
            cManager.setTorchMode(cameraId, true);
            handler.postDelayed(runnableStopBlinkingLight, 100);
        } catch (Exception e) {
            MyLogger.e(TAG, "Error while trying to active camera light (blinking mode)", e);
        }
    }

    /**
     * Schaltet das Kameralicht im Blinkmodus aus und
     * schedule es für wieder einzuschalten
     */
    private void stopCameraLightAndScheduleStart() {
        // Turns the torch off and, unless stopped, posts the on step 100 ms later, which gives a
        // cycle of 100 ms on and 100 ms off. The check sits in the off step, so once isStopped is
        // set the loop ends with the torch off.
        try {
            CameraManager cManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = cManager.getCameraIdList()[0];
            cManager.setTorchMode(cameraId, false);

            if (!isStopped) {
                this.handler.postDelayed(this.runnableStartBlinkingLight, 100);
            } else {
                MyLogger.d(TAG, "Not rescheduling camera light because helper is stopped");
            }
        } catch (Exception e) {
            MyLogger.e(TAG, "Error while trying to stop camera light (blinking mode)", e);
        }
    }

    /**
     * Below M the legacy Camera is opened and kept in cam together with its original parameters,
     * and the torch is lit through flash mode and a running preview; deactivateCameraLightInternal
     * restores and releases it.
     */
    private void activateCameraLightInternal() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager cManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                String cameraId = cManager.getCameraIdList()[0];
                cManager.setTorchMode(cameraId, true);
            } else {
                cam = Camera.open();

                if (cam != null) {
                    camOldParams = cam.getParameters();
                    Camera.Parameters params = cam.getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    cam.setParameters(params);
                    cam.startPreview();
                } else {
                    MyLogger.d(TAG, "camera could not be opened, was null");
                }
            }
        } catch (Exception e) {
            MyLogger.e(TAG, "Camera light exception", e);
        }
    }

    /**
     * Undoes only what createCameraLight could have started. In blinking mode the torch is also
     * switched off here, while the loop stops on its own once isStopped is set.
     */
    private void stopCameraLight() {
        if (prefCameraLight) {
            deactivateCameraLightInternal();
        }
    }

    /**
     * On M and later this works by camera id and needs no saved state. Below M it acts only while
     * cam is held, and it sets cam to null so a second call does nothing.
     */
    private void deactivateCameraLightInternal() {
        try {
            MyLogger.d(TAG, "deactivating camera light and releasing camera");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager cManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                String cameraId = cManager.getCameraIdList()[0];
                cManager.setTorchMode(cameraId, false);
            } else {
                if (cam != null) {
                    cam.setParameters(camOldParams);
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                }
            }
        } catch (Exception e) {
            MyLogger.d(TAG, "Problem while trying to stop camera");
        }
    }

    /**
     * Lights the flash for five seconds in the mode an alert would use, whether or not camera
     * light is enabled. In blinking mode it clears isStopped so the loop runs and sets it after
     * five seconds to end the loop; this is the same flag that alerts use. The steady mode
     * switches off through its own handler after five seconds.
     */
    public void testCameraLight() {
        if (sharedPreferences.getBoolean("pref_key_cameraLight_blink", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isStopped = false;
            activateCameraLightBlinkingMode();

            Runnable deactivate = () -> {
                isStopped = true;
            };
            handler.postDelayed(deactivate, 5000);
        } else {
            activateCameraLightInternal();
            Runnable deactivate = () -> {
                deactivateCameraLightInternal();
            };

            new Handler().postDelayed(deactivate, 5000);
        }
    }

    /**
     * Register the receiver for canceling events
     */
    private void registerReceiver() {
        // The receiver calls stop without the timeout flag, so no missed-alarm notice appears, and
        // then empties the app's alarm queue. An exception in either step is logged instead of
        // leaving onReceive.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (i.getAction().equals(ACTION_CANCEL_ALERT)) {
                    MyLogger.d(TAG, "'Cancel Alert' broadcast received");
                    try {
                        stop("'Cancel Action of Notification'", false, "");
                        ApagerApp.clearAlarmQueue();
                    } catch (Exception ex) {
                        MyLogger.w(TAG, "Error while trying to cancel alert from broadcast receiver", ex);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_CANCEL_ALERT);

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        MyLogger.d(TAG, "Broadcast receiver registered successfully");
    }

    /**
     * Reverses registerReceiver. Unregistering a receiver that is not registered throws
     * IllegalArgumentException, which is caught and logged here.
     */
    private void unregisterReceiver() {
        try {
            if (receiver != null) {
                MyLogger.d(TAG, "unregistering broadcast receiver");
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            MyLogger.w(TAG, "Error while trying to unregister broadcast receiver", e);
        }
    }

    /**
     * Stop notifications
     *
     * @param reason                Reason for trying to stop
     * @param calledFromTimeoutTimer should be true if the reason is the timeout timer elapsing
     * @param feedbackId            feedback id for the missed alarm notification
     */
    public void stop(String reason, boolean calledFromTimeoutTimer, String feedbackId) {
        // The check and the set of isStopped happen under one lock, so of several concurrent or
        // repeated calls only the first releases resources. Cleanup order is speech, player,
        // vibration, then volume and focus, then light.
        synchronized (this) {
            if (isStopped) {
                MyLogger.d(TAG, "Notification Helper already stopped, returning...");
                return;
            }

            isStopped = true;
        }
        isRunning = false;
        ApagerApp.cancelOngoingAlertNotification(context);


        MyLogger.v(TAG, "Notification stop from " + reason + "; calledFromTimeoutTimer: " + calledFromTimeoutTimer);

        // Speech and player are released before restoreAudio, so nothing still plays when the
        // alarm volume drops back.
        cleanupTTS();
        cleanupMediaPlayer();
        stopVibration();
        restoreAudio();
        stopCameraLight();

        // only show the missed alarm notification when the timeout elapsed and wear support
        // has not already shown it at the start of the alert
        if (calledFromTimeoutTimer && !wearSupportActive) {
            ApagerApp.showMissedAlarmNotification(context, message, alarmId, group, false, feedbackId, osId, null);
        }
    }

    /**
     * Public so callers can release the engine outside stop. Setting tts to null makes speakOut
     * and onInit ignore the released engine.
     */
    public void cleanupTTS() {
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        } catch (Exception e) {
            MyLogger.e(TAG, "error while cleaning up tts", e);
        } finally {
            MyLogger.d(TAG, "tts cleanup finished");
        }
    }

    /**
     * The player is reset before release and set to null afterwards, so createAudioNotification
     * and a second cleanup can tell that no player is held.
     */
    private void cleanupMediaPlayer() {
        try {
            if (mp != null) {
                MyLogger.d(TAG, "MediaPlayer cleanup");
                mp.reset();
                mp.release();
                mp = null;
            }
        } catch (Exception e) {
            MyLogger.e(TAG, "error while stopping media player", e);
        }
    }

    /**
     * Cancels any repeating pattern. vibrator is assigned only when createVibration gets past the
     * DND check.
     */
    private void stopVibration() {
        if (vibrator != null)
            vibrator.cancel();
    }

    /**
     * Called by the engine created in setup. Speech becomes usable only when the engine started
     * and the device's default locale is supported; otherwise tts_initialized keeps its earlier
     * value, and speakOut logs instead of speaking when it is false.
     */
    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS && tts != null) {
                // langue par défaut du téléphone
                Locale locale = Locale.getDefault();

                // vérification du support de la langue pour textToSpeech
                int result = tts.setLanguage(locale);

                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    MyLogger.e(TAG, "TTS language not supported");
                } else {
                    MyLogger.i(TAG, "Initialized TTS successful");
                    tts_initialized = true;
                }
            } else {
                MyLogger.e(TAG, "Error initializing TTS");
            }
        } catch (Exception e) {
            MyLogger.e(TAG, "Error initializing TTS - probably Samsung TTS", e);
        }
    }

    /**
     * Pauses the alert sound by releasing the player, then speaks text on the alarm stream at the
     * volume overrideAudio chose. A new random six-letter utterance id is kept in utteranceID so
     * onDone resumes sound only for this utterance, and QUEUE_FLUSH drops any speech still queued.
     * It returns early when the computed volume was zero or the engine is not ready.
     */
    public void speakOut(String text) {
        if (mustStayMute) {
            MyLogger.d(TAG, "TTS not allowed as calculated volume is '0'");
            return;
        }

        if (tts_initialized && tts != null) {
            cleanupMediaPlayer();

            requestAudioFocus();

            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
            utteranceID = RandomStringUtils.randomAlphabetic(6);
            MyLogger.d(TAG, "TTS: Speaking with utterance ID: " + utteranceID);
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID);

            try {
                // read text
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
            } catch (Exception e) {
                MyLogger.e(TAG, "Error in TTS speak(), although initialized successfully", e);
            }
        } else {
            MyLogger.d(TAG, "SpeakOut() called but not initialized. Global silence mode: " + globalSilenceMode);
        }
    }

    public boolean isTts_enabled() {
        return tts_enabled;
    }

    /**
     * Posts a high-priority expandable notice on the channel the caller names, with an id from the
     * same counter as info alerts. It therefore takes a slot in that range and may replace an
     * older info alert once the counter wraps.
     */
    public synchronized void showDeletedNotification(String body, String title, String mDeletedAlarmChannel) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, mDeletedAlarmChannel);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(body);
        int colorAccent = context.getResources().getColor(R.color.red_from_logo);

        builder.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_expiry_marker_notification)
                .setAutoCancel(true)
                .setStyle(bigText)
                .setColor(colorAccent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        int uniqueIdForNotifications = getUniqueIdForNextInfoAlert();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.notify(uniqueIdForNotifications, builder.build());
    }

    /**
     * Builds one info alert with its own id from the counter, then on N and later posts a group
     * summary. It returns without posting while the disable-alerts mode is active. The body uses
     * the plain body run through emoji processing when that body is present, and the title is the
     * alert's own title when it has one, otherwise the group heading.
     */
    public synchronized void showInfoAlertNotification(AlarmData alarmData, boolean isSilentModus) {
        final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (EAlarmMode.isDisableAlertsModeActive(prefs)) {
            return;
        }

        String body = alarmData.getMsgHandleEmojis();
        String bodyPlain = alarmData.getBody();
        if (StringUtils.isNotBlank(bodyPlain)) {
            body = EmojiHelper.INSTANCE.processText(SettingsActivity.EMOJI_PROCESSING_MODE, bodyPlain); //text to be displayed in android notification
        }

        String groupName = alarmData.getGroup();
        int uniqueIdForNotifications = getUniqueIdForNextInfoAlert();

        PendingIntent pendingIntent;
        // Calendar alerts open the event and all others open the alert detail screen. The counter
        // id also serves as request code, so the intents of different alerts stay distinct.
        boolean isCalendarNotification = checkIsCalendarNotification(alarmData);
        if (isCalendarNotification) {
            MyLogger.d(TAG, "Notification is of type calendar notification");
            pendingIntent = CalendarOpenUtils.INSTANCE.getEventOpenPendingIntent(context, alarmData, uniqueIdForNotifications);
        } else {
            pendingIntent = ApagerApp.getPendingIntentAlertDetailActivity(context, alarmData.getId(), uniqueIdForNotifications);
        }


        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(body);

        // Only logged; the notification itself is posted under uniqueIdForNotifications.
        int notificationId = (int) alarmData.getId().longValue();
        MyLogger.d(TAG, "ConversationId: " + notificationId);

        int colorAccent = context.getResources().getColor(R.color.red_from_logo);

        boolean doVibrate = prefs.getBoolean("pref_key_infoalarm_vibration", true);
        boolean useLEDSetting = prefs.getBoolean(context.getString(R.string.pref_key_led), false);
        String notificationHeading = context.getResources().getString(R.string.info_alarm_notification_title, groupName);
        String messageHead = notificationHeading;
        if (alarmData.hasTitle()) {
            messageHead = alarmData.getTitleHandleEmojis();
        }

        MyLogger.d(TAG, "showInfoAlertNotification() called with: alarmData = [" + alarmData + "], isSilent = [" + isSilentModus + "], doVibrate = [" + doVibrate + "], useLEDSetting = [" + useLEDSetting + "]");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, ID_CHANNEL_INFO_ALERT);

        builder.setContentTitle(messageHead)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_stat_notification_info_alarm)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(bigText)
                .setGroup("notification_info_alerts")
                .setColor(colorAccent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        Uri infoAlarmRingTone = getRingtoneInfoAlarm();

        // Silent and vibrating gives vibration only; silent without vibration gives neither; not
        // silent without vibration gives sound only; not silent and vibrating gives both. The
        // sound is the info-alarm ringtone when one is set, otherwise the default sound. On O and
        // later the channel's settings take the place of these builder values.
        if (isSilentModus || !doVibrate) {
            if (!isSilentModus) {
                if (infoAlarmRingTone != null) {
                    builder.setSound(infoAlarmRingTone);
                } else {
                    builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
                }
            } else if (doVibrate) {
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            if (infoAlarmRingTone != null) {
                builder.setSound(infoAlarmRingTone);
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            } else {
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            }

        }

        // Light settings on the builder apply below O; later versions use the lights of the
        // channel.
        if (useLEDSetting) {
            builder.setLights(0xffffff00, 100, 100);
        }

        // also allow feedback from within info alert
        boolean supportsYesNoFeedback = alarmData.hasFeedback() && prefs.getBoolean("pref_key_feedback", false) ? true : false;

        // Yes and No actions appear only when the alert asks for feedback, the feedback preference
        // is on, and it is not a calendar alert. Both broadcast to FeedbackBroadcastReceiver with
        // the same extras, marked as manual feedback sent from the notification.
        if (supportsYesNoFeedback && !isCalendarNotification) {

            int requestCodeFeedbackBroadcastReceiver = uniqueIdForNotifications;
            Intent feedbackYesIntent = new Intent(context, FeedbackBroadcastReceiver.class);
            feedbackYesIntent.putExtra("feedback_id", alarmData.getFeedbackID());
            feedbackYesIntent.putExtra("internal_alarm_id", alarmData.getId());
            feedbackYesIntent.putExtra("os_id", alarmData.getOsId());
            feedbackYesIntent.putExtra("called_from_notification", true);
            feedbackYesIntent.putExtra("is_auto_feedback", false);
            feedbackYesIntent.setAction("apager.android.ACTION_USER_FEEDBACK_YES");
            PendingIntent pendingFeedbackYesIntent;
            // FLAG_IMMUTABLE is available from M on. FLAG_UPDATE_CURRENT lets a reused request
            // code carry the latest extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingFeedbackYesIntent = PendingIntent.getBroadcast(this.context, requestCodeFeedbackBroadcastReceiver, feedbackYesIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingFeedbackYesIntent = PendingIntent.getBroadcast(this.context, requestCodeFeedbackBroadcastReceiver, feedbackYesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Yes and No share the request code but differ in action, so they remain two
            // distinct PendingIntents.
            Intent feedbackNoIntent = new Intent(context, FeedbackBroadcastReceiver.class);
            feedbackNoIntent.putExtra("feedback_id", alarmData.getFeedbackID());
            feedbackNoIntent.putExtra("internal_alarm_id", alarmData.getId());
            feedbackNoIntent.putExtra("os_id", alarmData.getOsId());
            feedbackNoIntent.putExtra("called_from_notification", true);
            feedbackNoIntent.putExtra("is_auto_feedback", false);
            feedbackNoIntent.setAction("apager.android.ACTION_USER_FEEDBACK_NO");

            PendingIntent pendingFeedbackNoIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingFeedbackNoIntent = PendingIntent.getBroadcast(this.context, requestCodeFeedbackBroadcastReceiver, feedbackNoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingFeedbackNoIntent = PendingIntent.getBroadcast(this.context, requestCodeFeedbackBroadcastReceiver, feedbackNoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            builder.addAction(R.drawable.ic_not_action_available, context.getString(R.string.feedback_button_yes), pendingFeedbackYesIntent);
            builder.addAction(R.drawable.ic_not_action_not_available, context.getString(R.string.feedback_button_no), pendingFeedbackNoIntent);
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.notify(uniqueIdForNotifications, builder.build());


        // Grouping with a summary exists from N on. The summary has a fixed id, so each new info
        // alert replaces it, and GROUP_ALERT_CHILDREN keeps the summary itself from sounding; it
        // opens the same target as the latest alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int summaryNotificationId = 118;
            NotificationCompat.Builder summaryBuilder =
                    new NotificationCompat.Builder(context, ID_CHANNEL_INFO_ALERT)
                            .setContentTitle(context.getString(R.string.unread_notification_alerts_title))
                            .setContentText(context.getString(R.string.unread_notification_alerts_content))
                            .setSmallIcon(R.drawable.ic_stat_notification_info_alarm)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setColor(colorAccent)
                            .setGroup("notification_info_alerts")
                            .setGroupSummary(true)
                            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                            .setDefaults(android.app.Notification.DEFAULT_ALL);
            notificationManagerCompat.notify(summaryNotificationId, summaryBuilder.build());
        }
    }

    private boolean checkIsCalendarNotification(AlarmData incomingAlarmData) {
        // Both eventId and calendarId must be non-blank; isNoneBlank also counts null values as
        // blank.
        String calendarEventId = (String) incomingAlarmData.getData().get("eventId");
        String calendarId = (String) incomingAlarmData.getData().get("calendarId");

        if (StringUtils.isNoneBlank(calendarEventId, calendarId)) {
            return true;
        }
        return false;
    }

    /*Kreiert Unique id
     * depends on preferences
     */
    public synchronized int getUniqueIdForNextInfoAlert() {
        // Hands out ids that cycle through 99951 to 99999 and stores the last one with commit,
        // which writes synchronously, so the sequence survives restarts. Trace: a stored 99998
        // gives 99999; the next call sees 99999, resets to 99950 and returns 99951. Being
        // synchronized, concurrent calls on this instance do not read the same stored value.
        int abs = 100000;
        int NOTIFICATION_LIMIT = abs - 1; // 99999
        int INFO_ALARM_START_COUNTER = NOTIFICATION_LIMIT - 49; //99950
        int nextInfoAlarmId = sharedPreferences.getInt("key_next_info_alarm_id", INFO_ALARM_START_COUNTER);
        if (nextInfoAlarmId >= NOTIFICATION_LIMIT) {
            nextInfoAlarmId = INFO_ALARM_START_COUNTER;
        }
        nextInfoAlarmId++;
        sharedPreferences.edit().putInt("key_next_info_alarm_id", nextInfoAlarmId).commit();
        return nextInfoAlarmId;
    }

    /**
     * Channels exist from O on, so earlier versions only log. Calling createNotificationChannel
     * again with an existing id updates name and description but not vibration or lights, so later
     * preference changes do not reach the info-alert channel's vibration.
     */
    public void initNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.e(TAG, "Notification channels could not be initialized");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        Resources res = this.context.getResources();
        createChannelFeedbackResult(notificationManager, res);

        createChannelInfoAlert(notificationManager, res);

        createChannelAvailability(notificationManager, res);

        createChannelImportantOngoing(notificationManager, res);

        createChannelUnimportantOngoing(notificationManager, res);

        createChannelMissedAlerts(notificationManager, res);

        createChannelDeletedAlarms(notificationManager, res);
    }

    /**
     * Minimum importance keeps these notices out of the status bar, with no badge, lights or
     * vibration.
     */
    private void createChannelUnimportantOngoing(NotificationManager notificationManager, Resources res) {
        String channelId = NotificationHelper.ID_CHANNEL_UNIMPORTANT_ONGOING;
        String channelName = res.getString(R.string.not_channel_unimportant_ongoing_name);
        String channelDescription = res.getString(R.string.not_channel_unimportant_ongoing_desc);

        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * High importance with badge, red light and vibration, so these notices pop up and stand out.
     */
    private void createChannelMissedAlerts(NotificationManager notificationManager, Resources res) {

        String channelId = NotificationHelper.ID_MISSED_ALERTS;
        String channelName = res.getString(R.string.not_channel_missed_alerts_name);
        String channelDescription = res.getString(R.string.not_channel_missed_alerts_desc);

        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channelDescription);
        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Low importance shows without sound, and vibration and lights are off as well.
     */
    private void createChannelImportantOngoing(NotificationManager notificationManager, Resources res) {

        String channelId = NotificationHelper.ID_CHANNEL_IMPORTANT_ONGOING;
        String channelName = res.getString(R.string.not_channel_important_ongoing_name);
        String channelDescription = res.getString(R.string.not_channel_important_ongoing_desc);

        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);
        channel.enableVibration(false);
        channel.enableLights(false);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Vibration follows the info-alarm vibration preference as it was when the channel was first
     * created.
     */
    private void createChannelInfoAlert(NotificationManager notificationManager, Resources res) {

        String channelId = NotificationHelper.ID_CHANNEL_INFO_ALERT;
        String channelName = res.getString(R.string.not_channel_info_alert);
        String channelDescription = res.getString(R.string.not_channel_info_alert_desc);

        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channelDescription);
        channel.enableLights(true);
        channel.setLightColor(Color.YELLOW);
        channel.enableVibration(sharedPreferences.getBoolean("pref_key_infoalarm_vibration", true));

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Default importance makes sound but does not pop up; no badge is shown.
     */
    private void createChannelFeedbackResult(NotificationManager notificationManager, Resources res) {
        String channelId = NotificationHelper.ID_CHANNEL_FEEDBACK;
        String channelName = res.getString(R.string.not_channel_feedback_name);
        String channelDescription = res.getString(R.string.not_channel_feedback_desc);

        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Same settings as the feedback channel: default importance and no badge.
     */
    private void createChannelAvailability(NotificationManager notificationManager, Resources res) {
        String channelId = NotificationHelper.ID_CHANNEL_AVAILABILITY;
        String channelName = res.getString(R.string.not_channel_availability_name);
        String channelDescription = res.getString(R.string.not_channel_availability_desc);

        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * High importance without a badge. showDeletedNotification posts on whatever channel its
     * caller passes, so this id has to be handed in for these settings to apply.
     */
    private void createChannelDeletedAlarms(NotificationManager notificationManager, Resources res) {
        String channelId = NotificationHelper.ID_CHANNEL_DELETED_ALARMS;
        String channelName = res.getString(R.string.not_channel_deleted_alarms_name);
        String channelDescription = res.getString(R.string.not_channel_deleted_alarms_desc);

        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);

        notificationManager.createNotificationChannel(channel);
    }
}
