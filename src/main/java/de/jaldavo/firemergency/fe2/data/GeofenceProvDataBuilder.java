/*
 * Builds GeofenceProvData objects step by step. aGeofenceProvData makes an empty builder, and each
 * with* call stores one value and returns the same builder. build then copies every stored value
 * into a new GeofenceProvData through its setters. Values never set go across as Java defaults:
 * null state and name, zero numbers, and false for the marker flag. build can be called more than
 * once, and each call returns a new object with the builder's current values.
 */
package de.jaldavo.firemergency.fe2.data;

import org.lorrefen.apager.android2.model.EAvailabilityState;

public final class GeofenceProvDataBuilder {
    /**
     * The name given to entries made by createDeletionMarker.
     */
    public static final String NAME_DELETION_MARKER = "DELETION_MARKER";
    private EAvailabilityState availabilityState;
    private String name;
    private int distance;
    private double lat;
    private double lng;
    private boolean deletionMarker;
    private int availableWithinMinutes;

    /**
     * Private, so instances come only from aGeofenceProvData.
     */
    private GeofenceProvDataBuilder() {
    }

    public static GeofenceProvDataBuilder aGeofenceProvData() {
        return new GeofenceProvDataBuilder();
    }

    public GeofenceProvDataBuilder withAvailabilityState( EAvailabilityState availabilityState ) {
        this.availabilityState = availabilityState;
        return this;
    }

    public GeofenceProvDataBuilder withName( String name ) {
        this.name = name;
        return this;
    }

    public GeofenceProvDataBuilder withDistance( int distance ) {
        this.distance = distance;
        return this;
    }

    public GeofenceProvDataBuilder withLat( double lat ) {
        this.lat = lat;
        return this;
    }

    public GeofenceProvDataBuilder withLng( double lng ) {
        this.lng = lng;
        return this;
    }

    public GeofenceProvDataBuilder withDeletionMarker( boolean deletionMarker ) {
        this.deletionMarker = deletionMarker;
        return this;
    }

    public GeofenceProvDataBuilder withAvailableWithinMinutes( int availableWithinMinutes ) {
        this.availableWithinMinutes = availableWithinMinutes;
        return this;
    }
    
    /**
     * Sets both the marker name and the deletion flag. distance, coordinates and minutes stay
     * zero, and availabilityState stays null.
     */
    public static GeofenceProvData createDeletionMarker() {
        return GeofenceProvDataBuilder.aGeofenceProvData()
                .withName(NAME_DELETION_MARKER)
                .withDeletionMarker(true)
                .build();
    }

    /**
     * Copies the fields as they are, with no checks. A builder that was never configured still
     * yields an object with default values.
     */
    public GeofenceProvData build() {
        GeofenceProvData geofenceProvData = new GeofenceProvData();
        geofenceProvData.setAvailabilityState( availabilityState );
        geofenceProvData.setName( name );
        geofenceProvData.setDistance( distance );
        geofenceProvData.setLat( lat );
        geofenceProvData.setLng( lng );
        geofenceProvData.setAvailableWithinMinutes( availableWithinMinutes );
        geofenceProvData.setDeletionMarker( deletionMarker );
        return geofenceProvData;
    }


}
