/*
 * Maps each alarm type to the EAlarmChannel it belongs to. STATUS goes to the STATUS channel, INFO
 * goes to INFO, and GRASLAND, HOCHWASSER, WALDBRAND and WETTER go to WEATHER. Every other type,
 * including UNKNOWN and FEEDBACK, uses ALARM.
 */
package de.jaldavo.firemergency.fe2.enums;

public enum EAlarmType {

    AVAILABILITY(EAlarmChannel.ALARM),
    ALIVE(EAlarmChannel.ALARM),
    CALENDAR(EAlarmChannel.ALARM),
    ALARM(EAlarmChannel.ALARM),
    STATUS(EAlarmChannel.STATUS),
    ESPA(EAlarmChannel.ALARM),
    EXTERNAL(EAlarmChannel.ALARM),
    FAX(EAlarmChannel.ALARM),
    FILE(EAlarmChannel.ALARM),
    DME(EAlarmChannel.ALARM),
    GRASLAND(EAlarmChannel.WEATHER),
    HOCHWASSER(EAlarmChannel.WEATHER),
    REICHWEITE(EAlarmChannel.ALARM),
    WALDBRAND(EAlarmChannel.WEATHER),
    WETTER(EAlarmChannel.WEATHER),
    XMPP(EAlarmChannel.ALARM),
    MAIL(EAlarmChannel.ALARM),
    MANUAL(EAlarmChannel.ALARM),
    UNKNOWN(EAlarmChannel.ALARM),
    INFO(EAlarmChannel.INFO),
    IO(EAlarmChannel.ALARM),
    FEEDBACK(EAlarmChannel.ALARM);

    /**
     * Set once by the constructor and never reassigned, so getChannel gives the same value for a
     * constant every time.
     */
    private EAlarmChannel channel;

    EAlarmType(EAlarmChannel channel) {
        this.channel = channel;
    }

    public EAlarmChannel getChannel() {
        return channel;
    }

}
