package org.lorrefen.apager.android2.model

/**
 * One generic alarm detail: key without its "_det_" prefix, and its value.
 */
data class AlarmDetailKeyValue(
    val key: String,
    val value: String
)
