package org.lorrefen.apager.android2.helper

import android.content.Context
import android.content.Intent
import android.provider.BaseColumns
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.provider.AlarmProvider
import org.lorrefen.apager.android2.provider.FilterProvider
import org.lorrefen.apager.android2.ui.GroupsEdit
import java.util.Locale

/**
 * Helper class for checking and creating new or modifying existing personal rings based on
 * chosen alarm's unit.
 */
object RingtoneAssignmentHelper {
    private val TAG: String =
        javaClass.simpleName

    @JvmStatic
    fun createOrModifyRingtoneProfile(context: Context, alarmId: Long) {
        val selectedAlarmDb =
            AlarmProvider.getInstance(context).
                getAlarmByInternalDbId(alarmId, false)
        // An unknown alarm id opens nothing.
        if (selectedAlarmDb != null) {
            val selectedAlarmPagerUnit = selectedAlarmDb.group
            // The escaped form is only for the single-quoted SQL selection below; the raw unit is
            // what the editor receives.
            val selectedAlarmPagerUnitEscaped = selectedAlarmDb.groupSQLEscaped
            MyLogger.d(TAG, "Selected unit: $selectedAlarmPagerUnit (escaped $selectedAlarmPagerUnitEscaped)")

            // Defaults to creating a new group. Then checks if one exists and overrides based on that
            val createOrModifyIntent =
                Intent(context, GroupsEdit::class.java)

            // Search for existing profile with that unit
            context.contentResolver.query(FilterProvider.CONTENT_URI, null, "pattern = '$selectedAlarmPagerUnitEscaped' AND type = 0"
                , null, null).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    // An existing profile for unit was found
                    val existingGroupId = cursor.getLong(0)
                    MyLogger.i(
                        TAG, String.format(Locale.getDefault(),
                            "Existing unit profile with id '%d' found. Opening it", existingGroupId
                        ))
                    // Passing _ID makes GroupsEdit open that profile. If several type-0 profiles
                    // share the pattern, only the first row is used.
                    createOrModifyIntent.putExtra(BaseColumns._ID, existingGroupId)

                } else {
                    // No existing profile was found. Creating a new profile with unit already set
                    MyLogger.i(
                        TAG, String.format(
                            Locale.getDefault(),
                            "No unit profile found for '%s'. Creating a new one",
                            selectedAlarmPagerUnitEscaped
                        )
                    )
                    // The raw unit is sent, not the escaped one, so the new profile's pattern
                    // matches the alarm's group as stored.
                    createOrModifyIntent.putExtra("pattern", selectedAlarmPagerUnit)
                }
            }

            // Reached in both branches. The cursor is already closed by use{} at this point.
            context.startActivity(createOrModifyIntent)
        }
    }
}
