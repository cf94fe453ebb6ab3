/*
 * Value object that bundles a JSON payload of geofence transitions with the IDs it covers and the
 * auth and person IDs sent with it. Equality and hashing use all four fields and treat two null
 * fields as equal, so instances can be compared or kept in hash-based sets and maps.
 */
package org.lorrefen.apager.android2.services.workmanager.worker;

import java.util.List;

/**
 * Model class holding geofence data to be transmitted, together with the affected IDs, auth ID and person ID
 */
public class GeofenceUpdateData {
    public String geofencesToUpdate;
    public List<String> toUpdateIDsList;
    public String authId;
    public String personId;

    public GeofenceUpdateData(String geofencesToUpdate, List<String> toUpdateIDsList, String authId, String personId) {
        this.geofencesToUpdate = geofencesToUpdate;
        this.toUpdateIDsList = toUpdateIDsList;
        this.authId = authId;
        this.personId = personId;
    }

    /**
     * Leaves authId and personId null; equals and hashCode both handle those nulls.
     */
    public GeofenceUpdateData(String geofencesToUpdate, List<String> toUpdateIDsList) {
        this.geofencesToUpdate = geofencesToUpdate;
        this.toUpdateIDsList = toUpdateIDsList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeofenceUpdateData that = (GeofenceUpdateData) o;

        if (geofencesToUpdate != null ? !geofencesToUpdate.equals(that.geofencesToUpdate) : that.geofencesToUpdate != null)
            return false;
        if (toUpdateIDsList != null ? !toUpdateIDsList.equals(that.toUpdateIDsList) : that.toUpdateIDsList != null)
            return false;
        if (authId != null ? !authId.equals(that.authId) : that.authId != null) return false;
        return personId != null ? personId.equals(that.personId) : that.personId == null;
    }

    @Override
    public int hashCode() {
        int result = geofencesToUpdate != null ? geofencesToUpdate.hashCode() : 0;
        // Combines the field hashes with the usual multiplier 31, and a null field adds 0, so
        // hashCode stays consistent with equals.
        result = 31 * result + (toUpdateIDsList != null ? toUpdateIDsList.hashCode() : 0);
        result = 31 * result + (authId != null ? authId.hashCode() : 0);
        result = 31 * result + (personId != null ? personId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Includes the full JSON payload, so the logged text grows with the number of transitions
        // it holds.
        return "GeofenceUpdateData{" +
                "geofencesToUpdate='" + geofencesToUpdate + '\'' +
                ", toUpdateIDsList=" + toUpdateIDsList +
                ", authId='" + authId + '\'' +
                ", personId='" + personId + '\'' +
                '}';
    }
}
