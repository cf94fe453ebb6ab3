/*
 * Draws onto a GoogleMap: a fixed-style line between two points, and an event marker. The marker
 * icon depends on whether the alarm is a video alarm or greyed out. The two shorter marker
 * overloads fill in greyedOutMarker=false and a title from a string resource, or "N/A" without a
 * context. They then delegate to the full version, which can clear the map first and can snap the
 * camera to the marker.
 */
package org.lorrefen.apager.android2.ui.helper

import android.content.Context
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import org.lorrefen.apager.android2.R

object GoogleMapsHelper {

    /**
     * The hex literal exceeds Int.MAX_VALUE and is therefore typed Long, so toInt() is needed to
     * get the signed ARGB int the API takes.
     */
    private const val COLOR_ORANGE_ARGB = 0xFFF57F17.toInt()

    fun addLineBetween(source: LatLng, destination: LatLng, googleMap: GoogleMap): Polyline {
        return googleMap.addPolyline(
            PolylineOptions()
                .width(5f) // Width of the line in pixels
                .color(COLOR_ORANGE_ARGB) // Color of the line in ARGB format
                .clickable(false) // The polyline is not clickable
                .add(source, destination) // Coordinates of the start and end points
        )
    }

    fun addMapsMarkerAndZoomToIt(latLng: LatLng, googleMap: GoogleMap, clearMap: Boolean, moveCamera: Boolean, videoAlarm: Boolean, context: Context?): Marker? {
        return addMapsMarkerAndZoomToIt(latLng, googleMap, clearMap, moveCamera, false, videoAlarm, context)
    }

    fun addMapsMarkerAndZoomToIt(latLng: LatLng, googleMap: GoogleMap, clearMap: Boolean, moveCamera: Boolean, greyedOutMarker: Boolean, videoAlarm: Boolean, context: Context?): Marker? {
        // Passing the title explicitly lets this overload reach the full variant, since Java-style
        // callers cannot use its default arguments.
        return addMapsMarkerAndZoomToIt(latLng, googleMap, clearMap, moveCamera, greyedOutMarker, videoAlarm, context, context?.getString(R.string.map_place_of_event) ?: "N/A")
    }

    fun addMapsMarkerAndZoomToIt(latLng: LatLng, googleMap: GoogleMap, clearMap: Boolean, moveCamera: Boolean, greyedOutMarker: Boolean = false, videoAlarm: Boolean, context: Context?, markerTitle: String = context?.getString(R.string.map_place_of_event) ?: "N/A"): Marker? {
        val newMarkerOptions = MarkerOptions()
        newMarkerOptions.position(latLng).title(markerTitle).icon(BitmapDescriptorFactory.fromResource(getMarker(greyedOutMarker, videoAlarm))).zIndex(1f)

        // Clearing happens before the add, so only the new marker survives. clear() also removes
        // polylines drawn by addLineBetween.
        if (clearMap) googleMap.clear()
        // addMarker is declared nullable, which is why the method returns Marker?.
        val result = googleMap.addMarker(newMarkerOptions)
        // The camera jumps instantly, with no animation, to zoom 15 centred on the marker.
        if (moveCamera) googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))

        return result
    }

    /**
     * A video alarm takes precedence: videoAlarm=true with greyedOutMarker=true still returns
     * map_camera.
     */
    private fun getMarker(greyedOutMarker: Boolean, videoAlarm: Boolean): Int {
        if (videoAlarm) {
            return R.drawable.map_camera
        } else {
            return if (greyedOutMarker) {
                R.drawable.firedept_old
            } else {
                R.drawable.firedept
            }
        }
    }
}
