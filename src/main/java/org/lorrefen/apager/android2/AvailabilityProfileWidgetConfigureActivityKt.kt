@file:JvmName("AvailabilityProfileWidgetConfigureActivityKt")

package org.lorrefen.apager.android2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import de.jaldavo.cloud.services.availability.data.responses.AvailabilityStateResponse
import io.reactivex.Observable
import org.lorrefen.apager.android2.logging.MyLogger
import org.lorrefen.apager.android2.model.availability.AppWidgetAvailabilityStateEntity
import org.lorrefen.apager.android2.provider.room.AppWidgetAvailStateDatabase
import org.lorrefen.apager.android2.provider.room.RoomDataBaseProviderKotlin
import org.lorrefen.apager.android2.services.reactive.RxMethodHelper

/**
 * Set by onProfilesReceived; saving reads it to turn a friendly name back into a full profile.
 * Empty until profiles arrive, so a name saved before then is not found.
 */
internal var availProfiles: List<AvailabilityStateResponse> = emptyList()

/**
 * Saves a map between app widget id and user-selected status.
 * */
fun saveWidgetStateMappingToDatabase(context: Context, appWidgetId: Int, text: String) {
	val db = getDB(context)
	// If several profiles share a friendly name, the first one in server order is used.
	val selectedAvailProfile = availProfiles.firstOrNull { it.friendlyName == text }

	// An unknown name stores nothing and fails, so the caller's error path cancels the placement.
	if (selectedAvailProfile == null) {
		MyLogger.e(AvailabilityProfileWidgetConfigureActivity.TAG, "Availability profile with friendly name $text not found")
		// Saving runs on a background thread; the toast needs the main thread's looper.
		Handler(Looper.getMainLooper()).post { Toast.makeText(context, R.string.profile_not_found, Toast.LENGTH_SHORT).show() }
		throw IllegalArgumentException("Availability profile with friendly name $text not found")
	}

	// Store into database
	db.dao().insertAll(AppWidgetAvailabilityStateEntity(
			widgetId = appWidgetId,
			availStateResponse = selectedAvailProfile,
			osPersonId = selectedAvailProfile.osPersonId,
			lastWidgetUpdate = System.currentTimeMillis()
	))

	// For debugging purposes: read from database
	val entityFromDb = db.dao().loadByWidgetId(appWidgetId)
	MyLogger.d(AvailabilityProfileWidgetConfigureActivity.TAG, "Loaded from db: $entityFromDb")
}

/**
 * Loads a previously saved map between app widget id and user-selected status from database.
 * */
fun loadWidgetData(context: Context, appWidgetId: Int): Observable<AppWidgetAvailabilityStateEntity> {
	val db = getDB(context)
	// The read runs on a background thread; the entity reaches subscribers through the returned
	// Observable.
	return RxMethodHelper.runMethodOnBackgroundThreadAsObservable {
		db.dao().loadByWidgetId(appWidgetId)
	}
}


/**
 * Load database entry and delete it.
 * @param context Context for retrieving database
 * @param appWidgetId App widget id
 */
fun deleteWidgetDatabaseEntry(context: Context, appWidgetId: Int) {
	val db = getDB(context)
	// The lookup and delete run in the background and nothing waits for them; a missing row is
	// skipped silently.
	RxMethodHelper.runActionOnBackgroundThreadAsCompletable {
		val entity = db.dao().loadByWidgetId(appWidgetId)
		if (entity != null) {
			db.dao().delete(entity)
			MyLogger.i(AvailabilityProfileWidgetConfigureActivity.TAG, "Widget with id $appWidgetId deleted from database")
		}
	}.subscribe()
}

private fun getDB(context: Context): AppWidgetAvailStateDatabase =
		RoomDataBaseProviderKotlin.getAppWidgetAvailStateDatabase(context)
