/*
 * SharedPreferences key names. EAlarmMode reads LAST_AVAILABILITY_STATUS_PLAIN,
 * SEND_AUTO_FEEDBACK_IF_AVAILABLE and EALARM_MODE_PREFERENCE through these constants. Changing any
 * string value makes data saved under the old key unreachable.
 */
package org.lorrefen.apager.android2.model;

public class NewAvailabilityConstants
{


    public static final String PERSON_ID_AVAILABILITY_20 = "personIdAvailability20";
    public static final String PREF_PERSON_ID            = "PREF_PERSON_ID";
    public static final String PREF_PERSON_ID_SHAREDSEC  = "PREF_PERSON_ID_SHAREDSEC";

    /**
     * Holds an EAvailabilityState name such as "AVAILABLE", which EAlarmMode parses with valueOf;
     * a blank or unknown value is handled as having no usable state.
     */
    public static final String LAST_AVAILABILITY_STATUS_PLAIN = "last_availability_status_plain";

    /**
     * Boolean key, read with a default of false, that is consulted only while the stored state is
     * exactly AVAILABLE.
     */
    public static final String SEND_AUTO_FEEDBACK_IF_AVAILABLE = "send_auto_feedback_if_available";

    /**
     * Holds an EAlarmMode name. An absent or unparsable value makes EAlarmMode fall back to
     * AS_ALARM.
     */
    public static final String EALARM_MODE_PREFERENCE = "ealarm_mode_preference";

    // Whether the user uses geofences
    public static final String USER_USES_GEOFENCES = "USER_USES_GEOFENCES";

    public static final String GEOFENCE_LOCATION_SETTINGS_CHECKED  = "GEOFENCE_LOCATION_SETTINGS_CHECKED";
    public static final String GEOFENCE_LOCATION_PROBLEMS_IGNORED  = "GEOFENCE_LOCATION_PROBLEMS_IGNORED";

}
