package org.lorrefen.apager.android2.services.workmanager.exceptions;

/**
 * Exception to tell the workmanager that an task failed temporally and should be rescheduled
 */
public class WorkmanagerRetryException extends Exception {
}
