/*
 * Holds the alarm settings of one named group profile: sound mode, volume, repeat, vibration
 * pattern, LED, camera light and text-to-speech. The int codes for sound_mode and vibration are
 * listed as public constants. Neither the constructor nor the setters check ranges, so any int
 * given is stored as is.
 */
package org.lorrefen.apager.android2.model;

/**
 * Einzelnes GroupProfile, um Gruppenalarme auslesen zu können und richtig zu handeln.
 *
 */
public class GroupProfile
{

    /**
     * Kept with an underscore name, which also shapes the generated accessor names getProfile_name
     * and setProfile_name.
     */
    private String profile_name;

    /** -1 = Telefonprofil, 0 = lautlos/vibrieren, 1 = aktiv | Ignorieren des lautlosen Profils durch app ? */
    private int sound_mode;

    /**
     * volume has no documented range and is stored without clamping.
     */
    private int volume;

    /**
     * Stored and returned only; this class gives the flag no further meaning.
     */
    private boolean sound_repeat;

    /** 0 = aus, 1 = kurz, 2 = normal, 3 = lang, 4 = ansteigend */
    private int vibration;

    /**
     * Stored and returned only, like cam_light.
     */
    private boolean led;

    private boolean cam_light;

    /**
     * Set through the last constructor argument and printed last by toString.
     */
    private boolean useTTS;

    /**
     * These match the codes documented on sound_mode: -1, 0 and 1. A value outside them, for
     * example 2, is still accepted by setSound_mode, so code reading the field must handle unknown
     * codes.
     */
    public static final int SOUND_MODE_TELEPHONE        = -1;
    public static final int SOUND_MODE_SILENT           =  0;
    public static final int SOUND_MODE_OVERRIDE_SILENT  =  1;

    /**
     * These match the vibration codes 0 to 4. For example, VIBRATION_INCREASING stores 4, and
     * setVibration(5) would also be stored unchanged.
     */
    public static final int VIBRATION_OFF               = 0;
    public static final int VIBRATION_SHORT             = 1;
    public static final int VIBRATION_NORM              = 2;
    public static final int VIBRATION_LONG              = 3;
    public static final int VIBRATION_INCREASING        = 4;

// --------------------------- CONSTRUCTORS ---------------------------

    public GroupProfile(String profile_name, int sound_mode, int volume, boolean sound_repeat, int vibration,
                        boolean led, boolean cam_light, boolean useTTS)
   {
      // The constructor takes all eight settings at once, in declaration order, and copies them
      // without validation.
      this.profile_name = profile_name;
      this.sound_mode = sound_mode;
      this.volume = volume;
      this.sound_repeat = sound_repeat;
      this.vibration = vibration;
      this.led = led;
      this.cam_light = cam_light;
      this.useTTS = useTTS;
   }

// --------------------- GETTER / SETTER ---------------------


    public boolean isUseTTS() {
        return useTTS;
    }

    public void setUseTTS(boolean useTTS) {
        this.useTTS = useTTS;
    }

    public String getProfile_name() {
        return profile_name;
    }

    public void setProfile_name(String profile_name) {
        this.profile_name = profile_name;
    }

    public int getSound_mode() {
        return sound_mode;
    }

    public void setSound_mode(int sound_mode) {
        this.sound_mode = sound_mode;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isSound_repeat() {
        return sound_repeat;
    }

    public void setSound_repeat(boolean sound_repeat) {
        this.sound_repeat = sound_repeat;
    }

    public int getVibration() {
        return vibration;
    }

    public void setVibration(int vibration) {
        this.vibration = vibration;
    }

    public boolean isLed() {
        return led;
    }

    public void setLed(boolean led) {
        this.led = led;
    }

    public boolean isCam_light() {
        return cam_light;
    }

    public void setCam_light(boolean cam_light) {
        this.cam_light = cam_light;
    }

    @Override
    public String toString() {
        // Prints every setting as its raw value, so sound_mode and vibration appear as ints rather
        // than constant names.
        return "GroupProfile [profile_name=" + profile_name + ", sound_mode="
                + sound_mode + ", volume=" + volume + ", sound_repeat="
                + sound_repeat + ", vibration=" + vibration + ", led=" + led
                + ", cam_light=" + cam_light + ", useTTS=" + useTTS + "]";
    }

}
