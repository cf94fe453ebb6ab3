/*
 * Holds the database id of one alert for fragments built on the lifecycle-logging base class, and
 * logs each new id under the subclass's own tag when it is set.
 */
package org.lorrefen.apager.android2.ui.fragments;

import org.lorrefen.apager.android2.logging.MyLogger;

/**
 * Baseclass for Alert aware Fragments
 */
public abstract class AlertIdAwareFragment extends LifecycleAwareFragment {

    /**
     * Key under which an alert's database id can be passed in a fragment's arguments.
     */
    public static final String ARGUMENT_DB_ID = "ARGUMENT_DB_ID";
    private long alertId;

    public void setAlertId(long alertId) {
        MyLogger.i(getTAG(), "Set new alertId: " + alertId);
        this.alertId = alertId;
    }

    protected long getAlertId() {
        return alertId;
    }
}
