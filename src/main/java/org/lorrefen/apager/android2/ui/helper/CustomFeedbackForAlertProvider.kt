/*
 * Reads an alarm's raw custom-feedback JSON and parses it with Gson into a holder. Each entry
 * becomes a FeedbackCustomTextData of name and entry id. Blank input or a null parse result yields
 * an empty list instead of an error.
 */
package org.lorrefen.apager.android2.ui.helper

import com.google.gson.Gson
import de.jaldavo.firemergency.fe2.data.feedback.CustomFeedbackAlarmDataEntryHolder
import org.apache.commons.lang3.StringUtils
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.model.AlarmData
import org.lorrefen.apager.android2.model.FeedbackCustomTextData

object CustomFeedbackForAlertProvider {

    val TAG = CustomFeedbackForAlertProvider::class.java.simpleName

    fun hasCustomFeedbackForAlert(alarmData: AlarmData): Boolean {
        return alarmData.hasCustomFeedbackEntries()
    }

    fun getCustomFeedbackForAlert(alarmData: AlarmData): ArrayList<FeedbackCustomTextData> {
        val raw = alarmData.customFeedbackEntriesRaw
        // isBlank treats null, empty and whitespace-only text alike.
        if (StringUtils.isBlank(raw)) {
            MyLogger.w(TAG, "Cannot load custom feedback for empty input")
            return arrayListOf()
        }

        // Malformed JSON makes Gson throw JsonSyntaxException, which propagates to the caller.
        val parsed:CustomFeedbackAlarmDataEntryHolder? = Gson().fromJson(raw, CustomFeedbackAlarmDataEntryHolder::class.java)
        if (parsed == null) {
            MyLogger.w(TAG, "Entries unexpectedly null")
            return arrayListOf()
        }

        MyLogger.d(TAG, "Loaded ${parsed.entries.size} custom feedback entries")
        // A null feedbackEntryId becomes an empty string, so the mutable result list, kept in
        // entry order, never carries a null id.
        return parsed.entries.map {
            FeedbackCustomTextData(
                it.name,
                it.feedbackEntryId ?: ""
            )
        }.toCollection(ArrayList())


    }

}
