/*
 * These input data keys are shared by the enqueuing service and LocationPostWorker.
 */
@file:JvmName("ALocationTransmissionServiceKt")

package org.lorrefen.apager.android2.services.locationtracking.transfer

const val KEY_LOCATION_UPLOAD_DATA = "KEY_LOCATION_UPLOAD_DATA"

const val KEY_UPDATE_URL = "KEY_UPDATE_URL"
