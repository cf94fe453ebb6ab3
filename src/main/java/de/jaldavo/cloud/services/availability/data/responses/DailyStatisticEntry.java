/*
 * Represents one span of a day, given as start and end hour and minute, tagged with an
 * availability state and a percentage. Entries sort by start time. endsWith tests exact adjacency,
 * isIn tests containment in minutes since midnight, and isBefore and isAfter order spans mostly by
 * hour, using isIn so that nested spans count as neither.
 */
package de.jaldavo.cloud.services.availability.data.responses;

import org.lorrefen.apager.android2.model.EAvailabilityState;

public class DailyStatisticEntry implements Comparable<DailyStatisticEntry> {

    private int hourStart;
    private int minuteStart;
    private int hourEnd;
    private int minuteEnd;

    private EAvailabilityState state;

    private int percentage;

    public DailyStatisticEntry(int hourStart, int minuteStart, int hourEnd, int minuteEnd, EAvailabilityState state, int percentage) {
        this.hourStart = hourStart;
        this.minuteStart = minuteStart;
        this.hourEnd = hourEnd;
        this.minuteEnd = minuteEnd;
        this.state = state;
        this.percentage = percentage;
    }

    public int getHourStart() {
        return hourStart;
    }

    public void setHourStart(int hourStart) {
        this.hourStart = hourStart;
    }

    public int getMinuteStart() {
        return minuteStart;
    }

    public void setMinuteStart(int minuteStart) {
        this.minuteStart = minuteStart;
    }

    public int getHourEnd() {
        return hourEnd;
    }

    public void setHourEnd(int hourEnd) {
        this.hourEnd = hourEnd;
    }

    public int getMinuteEnd() {
        return minuteEnd;
    }

    public void setMinuteEnd(int minuteEnd) {
        this.minuteEnd = minuteEnd;
    }

    public EAvailabilityState getState() {
        return state;
    }

    public void setState(EAvailabilityState state) {
        this.state = state;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    @Override
    public int compareTo(DailyStatisticEntry entry) {
        if (this.hourStart == entry.hourStart) {
            if (this.minuteStart > entry.minuteStart) {
                return 1;
            } else if (this.minuteStart < entry.minuteStart) {
                return -1;
            } else {
                return 0;
            }
        } else {
            if (this.hourStart > entry.hourStart) {
                return 1;
            } else if (this.hourStart < entry.hourStart) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    public boolean endsWith(DailyStatisticEntry entry) {
        // True only when this end equals the other's start exactly, e.g. 8:00-9:30 ends with
        // 9:30-10:00; a gap or overlap of one minute gives false.
        return this.hourEnd == entry.hourStart && this.minuteEnd == entry.minuteStart;
    }

    public boolean isAfter(DailyStatisticEntry entry) {
        // When this start hour equals the other's end hour, only the minutes decide. Otherwise
        // entries that contain each other never count as after.
        if (this.hourStart == entry.hourEnd) {
            return this.minuteStart > entry.minuteEnd;
        } else if (this.isIn(entry)) {
            return false;
        } else if (entry.isIn(this)) {
            return false;
        } else {
            return this.hourStart > entry.hourEnd;
        }
    }

    /**
     * When this end hour equals the other's start hour, only minutes decide, so touching spans
     * 8:00-9:30 and 9:30-10:00 give false because 30 < 30 fails; otherwise only hours count, so
     * 8:00-9:10 is before 10:00-11:00.
     */
    public boolean isBefore(DailyStatisticEntry entry) {
        if (this.hourEnd == entry.hourStart) {
            return this.minuteEnd < entry.minuteStart;
        } else if (this.isIn(entry)) {
            return false;
        } else if (entry.isIn(this)) {
            return false;
        } else {
            return this.hourEnd < entry.hourStart;
        }
    }

    /**
     * Converts both spans to minutes since midnight and checks that the other encloses this one,
     * inclusive at both ends, e.g. 8:00-9:00 (480-540) lies in 7:30-10:00 (450-600); identical
     * spans are each in the other.
     */
    public boolean isIn(DailyStatisticEntry entry) {
        if (
                entry.getHourStart() * 60 + entry.getMinuteStart() <= this.hourStart * 60 + this.minuteStart
                        && entry.getHourEnd() * 60 + entry.getMinuteEnd() >= this.hourEnd * 60 + this.minuteEnd
        ) {
            return true;
        } else {
            return false;
        }
    }

    public String toString() {
        return "DailyStatisticEntry [" + this.hourStart + ":" + this.minuteStart + " - " + this.hourEnd + ":" + this.minuteEnd + "]";
    }

}
