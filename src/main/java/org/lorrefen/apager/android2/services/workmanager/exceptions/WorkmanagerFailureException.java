/*
 * Empty checked exception with no message or fields of its own.
 */
package org.lorrefen.apager.android2.services.workmanager.exceptions;

public class WorkmanagerFailureException extends Exception {
}
