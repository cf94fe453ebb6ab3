/*
 * Callback invoked when an error report dialog is submitted.
 */
package org.lorrefen.apager.android2.ui

interface IErrorReportDialogListener {
    fun dialogSubmitted()
}
