/*
 * Alarm states: the first three are received, the last two written onto originals.
 */
package org.lorrefen.apager.android2.services.alertupdate

enum class EAlarmDataStatus {

    NEW,
    UPDATE,
    RETREAT,
    UPDATED,
    RETREATED
}
