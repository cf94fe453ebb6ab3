/*
 * Enumerates the four channels that EAlarmType assigns to each alarm type.
 */
package de.jaldavo.firemergency.fe2.enums;

public enum EAlarmChannel {
    ALARM,
    STATUS,
    WEATHER,
    INFO
}
