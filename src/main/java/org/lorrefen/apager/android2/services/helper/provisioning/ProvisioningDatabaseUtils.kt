/*
 * Deletes all stored multi-profile provisioning entries for a numeric person id off the calling
 * thread. The public method checks the id, hands the private lookup-and-delete to a background
 * completable, and logs success or failure on the main thread; rejected input is only logged.
 */
package org.lorrefen.apager.android2.services.helper.provisioning

import android.content.Context
import io.reactivex.android.schedulers.AndroidSchedulers
import org.apache.commons.lang3.StringUtils
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProvider
import org.lorrefen.apager.android2.services.reactive.RxMethodHelper

object ProvisioningDatabaseUtils {
    private val TAG: String = javaClass.simpleName

    fun deleteAllForOsPersonIdAsync(context: Context, osPersonId: String?) {
        // Both checks must pass: "42" is accepted, while "", " 42" or "4a" fall to the else
        // branch, since matches needs the whole string to be digits.
        if (StringUtils.isNotBlank(osPersonId) && osPersonId!!.matches("\\d*".toRegex())) {
            RxMethodHelper.runActionOnBackgroundThreadAsCompletable {
                deleteAsync(context, osPersonId)
            }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    MyLogger.i(TAG,
                        "Finished deleting all profiles for osPersonId '$osPersonId'")
                }, { throwable: Throwable ->
                    MyLogger.e(
                        TAG,
                        "Error while trying to delete provisioning profiles from database for osPersonId '$osPersonId'",
                        throwable)
                })
        } else {
            MyLogger.e(TAG, "Input '$osPersonId' cannot be processed")
        }
    }

    private fun deleteAsync(context: Context, osPersonId: String) {
        val provisioningMultiProfileDao =
            RoomDataBaseProvider.getProvisioningMultiProfileDataBaseInstance(context).dao()
        // Rows are fetched first so their count can be logged, then the same list is handed to
        // deleteAll.
        val provisioningMultiProfileEntities =
            provisioningMultiProfileDao.getByPersonId(osPersonId.toLong())
        MyLogger.i(TAG,
            "Found '" + provisioningMultiProfileEntities.size + "' profiles to delete from database for osPersonId '" + osPersonId + "'")
        provisioningMultiProfileDao.deleteAll(provisioningMultiProfileEntities)
    }
}
