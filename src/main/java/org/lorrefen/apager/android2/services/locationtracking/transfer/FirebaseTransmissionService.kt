/*
 * Supplies a fixed position endpoint and uses its own simple class name as the unique work tag for
 * queued updates.
 */
package org.lorrefen.apager.android2.services.locationtracking.transfer

/**
 * Send location data to Firebase.
 *
 */
class FirebaseTransmissionService : ALocationTransmissionService() {
    override val updateURL: String
        get() {
            return "https://updates.example/position"
        }

    override val tag: String
        get() {
            return FirebaseTransmissionService::class.java.simpleName
        }
}
