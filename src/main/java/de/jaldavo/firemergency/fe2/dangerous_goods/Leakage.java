/*
 * Stores the safety-zone distances for one leakage as separate integer fields, one each for
 * shut-off, day and night, and for strong, medium and weak wind by day and by night, next to a
 * leakage type, a transport type string and two flags. Every distance starts at 0 and every field
 * is changed only through its own setter, with no checks across fields.
 */
package de.jaldavo.firemergency.fe2.dangerous_goods;

import de.jaldavo.firemergency.fe2.enums.ELeakageType;

/**
 * Represents a leakage with the distances of the safety zones depending on type of leakage, whether the level of the leakage
 * is from day or night, whether its strong, medium or weak wind speed.
 */
public class Leakage {

    private String transportType;
    /**
     * A distance never set stays 0, so by the number alone 0 cannot be told apart from a missing
     * value.
     */
    private int shutOffLeakage = 0;
    private int atDay = 0;
    private int atNight = 0;
    private int windStrongDay = 0;
    private int windMediumDay = 0;
    private int windWeakDay = 0;
    private int windStrongNight = 0;
    private int windMediumNight = 0;
    private int windWeakNight = 0;
    /**
     * Neither flag is derived from the distances or from transportType; setting a distance or a
     * transport type leaves both unchanged.
     */
    private boolean hasValue = false;
    private boolean hasTransportType = false;
    private ELeakageType leakageType;

    /**
     * Stores the given type unchanged, null included.
     */
    public Leakage(ELeakageType leakageType) {
        this.leakageType = leakageType;
    }

    /**
     * Delegates to the typed constructor with ELeakageType.SMALL, so a bare Leakage counts as
     * SMALL until setLeakageType says otherwise.
     */
    public Leakage() {
        this(ELeakageType.SMALL);
    }

    public int getShutOffLeakage() {
        return shutOffLeakage;
    }

    public void setShutOffLeakage(int shutOffLeakage) {
        this.shutOffLeakage = shutOffLeakage;
    }

    public int getAtDay() {
        return atDay;
    }

    /**
     * The parameter named level is stored as the day distance; setAtNight does the same for night.
     */
    public void setAtDay(int level) {
        this.atDay = level;
    }

    public int getAtNight() {
        return atNight;
    }

    public void setAtNight(int level) {
        this.atNight = level;
    }

    public ELeakageType getLeakageType() {
        return leakageType;
    }

    public void setLeakageType(ELeakageType leakageType) {
        this.leakageType = leakageType;
    }

    public int getWindStrongDay() {
        return windStrongDay;
    }

    public void setWindStrongDay(int windStrongDay) {
        this.windStrongDay = windStrongDay;
    }

    public int getWindMediumDay() {
        return windMediumDay;
    }

    public void setWindMediumDay(int windMediumDay) {
        this.windMediumDay = windMediumDay;
    }

    public int getWindWeakDay() {
        return windWeakDay;
    }

    public void setWindWeakDay(int windWeakDay) {
        this.windWeakDay = windWeakDay;
    }

    public int getWindStrongNight() {
        return windStrongNight;
    }

    public void setWindStrongNight(int windStrongNight) {
        this.windStrongNight = windStrongNight;
    }

    public int getWindMediumNight() {
        return windMediumNight;
    }

    public void setWindMediumNight(int windMediumNight) {
        this.windMediumNight = windMediumNight;
    }

    public int getWindWeakNight() {
        return windWeakNight;
    }

    public void setWindWeakNight(int windWeakNight) {
        this.windWeakNight = windWeakNight;
    }

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public boolean isHasTransportType() {
        return hasTransportType;
    }

    public void setHasTransportType(boolean hasTransportType) {
        this.hasTransportType = hasTransportType;
    }

    /**
     * Lists every field except hasTransportType, so two leakages differing only in that flag print
     * the same.
     */
    @Override
    public String toString() {
        return "Leakage{" +
                "shutOffLeakage=" + shutOffLeakage +
                ", atDay=" + atDay +
                ", atNight=" + atNight +
                ", windStrongDay=" + windStrongDay +
                ", windMediumDay=" + windMediumDay +
                ", windWeakDay=" + windWeakDay +
                ", windStrongNight=" + windStrongNight +
                ", windMediumNight=" + windMediumNight +
                ", windWeakNight=" + windWeakNight +
                ", hasValue=" + hasValue +
                ", leakageType=" + leakageType +
                ", transportType='" + transportType + '\'' +
                '}';
    }

    /**
     * Reports only the flag set through setHasValue; it starts false whatever the distances hold.
     */
    public boolean isHasValue() {
        return hasValue;
    }

    public void setHasValue(boolean hasValue) {
        this.hasValue = hasValue;
    }
}
