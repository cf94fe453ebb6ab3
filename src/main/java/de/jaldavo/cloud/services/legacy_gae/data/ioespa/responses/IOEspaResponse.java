/*
 * Adds a datastore identifier to the request fields it inherits. It prints as
 * IOEspaResponse[baseClass='IOEspaRequest[...]', dataStoreId='x'], where the inherited part
 * carries the parent's simple name and still masks the password.
 */
package de.jaldavo.cloud.services.legacy_gae.data.ioespa.responses;

import de.jaldavo.cloud.services.legacy_gae.data.ioespa.requests.IOEspaRequest;

import java.util.StringJoiner;

public class IOEspaResponse extends IOEspaRequest {
    private String dataStoreId;

    public String getDataStoreId() {
        return dataStoreId;
    }

    public void setDataStoreId(String dataStoreId) {
        this.dataStoreId = dataStoreId;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", IOEspaResponse.class.getSimpleName() + "[", "]")
                .add("baseClass='" + super.toString() + "'")
                .add("dataStoreId='" + dataStoreId + "'")
                .toString();
    }
}
