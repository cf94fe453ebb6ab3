package org.lorrefen.apager.android2.services.locationtracking.model

/**
 * Data object for the tracking endpoint
 *
 */
data class LocationUpdateData(
    /** Type of the sending device */
    val deviceType: String = "APAGER",

    /** The devices ID */
    val deviceId: String = "",

    /** Shared secret of the device */
    val deviceSharedSecret: String = "",

    /** Time of the position */
    val timestamp: String,

    /** Latitude in decimal format */
    val lat: Double,

    /** Longitude in decimal format */
    val lng: Double,

    /** Accuracy of the position */
    val accuracy: Int,

    /** Set of FE2s for which this update is valid */
    val validFE2s: Set<String> = setOf(),

    /** Full access flag of this update */
    val fullAccess: Boolean = false
)
