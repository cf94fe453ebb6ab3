/*
 * Wraps one mutable flag, switched, set in the constructor and changeable later through its
 * setter.
 */
package de.jaldavo.cloud.services.availability.data.responses;

public class GeoFenceAvailabilityResponse {

    boolean switched;

    public GeoFenceAvailabilityResponse(boolean switched) {
        this.switched = switched;
    }

    public boolean isSwitched() {
        return switched;
    }

    public void setSwitched(boolean switched) {
        this.switched = switched;
    }
}
