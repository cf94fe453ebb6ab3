/*
 * Forwards both the secret-text presence check and the text itself straight to AlarmData, adding
 * no logic of its own.
 */
package org.lorrefen.apager.android2.ui.helper

import org.lorrefen.apager.android2.model.AlarmData

object SecretAlertTextProvider {

    val TAG: String = SecretAlertTextProvider::class.java.simpleName

    fun hasSecretAlertText(alarmData: AlarmData): Boolean {
        return alarmData.hasSecretText()
    }

    fun getSecretAlertText(alarmData: AlarmData): String {
        return alarmData.secretText
    }

}
