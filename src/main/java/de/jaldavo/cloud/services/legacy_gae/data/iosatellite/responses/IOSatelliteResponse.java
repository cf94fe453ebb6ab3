/*
 * A data holder that carries all fields inherited from IOSatelliteRequest plus one more
 * identifier, dataStoreId, which stays null until it is set.
 */
package de.jaldavo.cloud.services.legacy_gae.data.iosatellite.responses;

import de.jaldavo.cloud.services.legacy_gae.data.iosatellite.requests.IOSatelliteRequest;

import java.util.StringJoiner;

public class IOSatelliteResponse extends IOSatelliteRequest {

    private String dataStoreId;

    public String getDataStoreId() {
        return dataStoreId;
    }

    public void setDataStoreId(String dataStoreId) {
        this.dataStoreId = dataStoreId;
    }

    /**
     * Wraps the parent's own toString output as baseClass, so the inherited values appear next to
     * dataStoreId; an unset id prints as dataStoreId='null'.
     */
    @Override
    public String toString() {
        return new StringJoiner(", ", IOSatelliteResponse.class.getSimpleName() + "[", "]")
                .add("baseClass='" + super.toString() + "'")
                .add("dataStoreId='" + dataStoreId + "'")
                .toString();
    }
}
