/*
 * Room entity keyed by widget id, holding a nullable availability state response, a person id and
 * a nullable last widget update time.
 */
package org.lorrefen.apager.android2.model.availability

import androidx.room.Entity
import androidx.room.PrimaryKey

import de.jaldavo.cloud.services.availability.data.responses.AvailabilityStateResponse

@Entity
data class AppWidgetAvailabilityStateEntity(
    @PrimaryKey
    val widgetId: Int,
    val availStateResponse: AvailabilityStateResponse?,
    val osPersonId: Long,
    val lastWidgetUpdate: Long?
)
