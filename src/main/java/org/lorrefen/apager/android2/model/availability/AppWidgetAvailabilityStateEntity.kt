package org.lorrefen.apager.android2.model.availability

import de.jaldavo.cloud.services.availability.data.responses.AvailabilityStateResponse

/**
 * availStateResponse and lastWidgetUpdate may both be null, so readers must handle either one
 * missing.
 */
data class AppWidgetAvailabilityStateEntity(
    val widgetId: Int,
    val availStateResponse: AvailabilityStateResponse?,
    val osPersonId: Long,
    val lastWidgetUpdate: Long?
)
