/*
 * Collects one person's statistic entries for a day, together with a base state and the day as
 * epoch milliseconds, and derives an availability percentage from them. The percentage stays 0
 * until calculateAvailabilityPercentage runs, which stores its result for the getter.
 */
package de.jaldavo.cloud.services.availability.data.responses;

import org.lorrefen.apager.android2.model.EAvailabilityState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DailyStatisticResponse {

    private int availabilityPercentage = 0;

    private List<DailyStatisticEntry> entries = new ArrayList<DailyStatisticEntry>();

    private long date;

    private EAvailabilityState baseState;

    private long personId;

    public DailyStatisticResponse(long date, long personId, EAvailabilityState baseState) {
        this.date = date;
        this.baseState = baseState;
        this.personId = personId;
    }

    public void addEntry(DailyStatisticEntry entry) {
        this.entries.add(entry);
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public Date getAsDate() {
        return new Date(this.date);
    }

    public long getPersonId() {
        return personId;
    }

    public int getAvailabilityPercentage() {
        return availabilityPercentage;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public EAvailabilityState getBaseState() {
        return baseState;
    }

    public void setBaseState(EAvailabilityState baseState) {
        this.baseState = baseState;
    }

    public List<DailyStatisticEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<DailyStatisticEntry> entries) {
        this.entries = entries;
    }

    /**
     * Treats each entry as one hour and ignores its times: AVAILABLE adds its percentage of 60
     * minutes, NOT_AVAILABLE and TEMP_NOT_AVAILABLE add the rest, other states add nothing, and a
     * null state throws from the switch. The sum is then taken as a share of 1440 minutes and
     * truncated, e.g. 24 AVAILABLE entries at 50 give 30 minutes each, 720 in total, so 50.
     */
    public int calculateAvailabilityPercentage() {

        int totalMinutes = 0;

        for (DailyStatisticEntry entry : this.entries) {
            int minutes = 0;

            switch (entry.getState()) {
                case AVAILABLE:
                    minutes = (int) (((float)entry.getPercentage() / 100) * 60);
                    break;
                case NOT_AVAILABLE:
                case TEMP_NOT_AVAILABLE:
                    minutes = 60 - (int) (((float)entry.getPercentage() / 100) * 60);
                    break;
            }

            totalMinutes += minutes;
        }

        System.err.println(totalMinutes);

        this.availabilityPercentage = (int) (((float)totalMinutes / 1440 * 100));

        return this.availabilityPercentage;
    }

}
