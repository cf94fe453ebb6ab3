/*
 * Groups a list of person-metadata responses under two string values, assembled through setters or
 * the nested Builder. The list starts as an empty ArrayList created by Guava in both the response
 * and the builder. A build without withAvailabilityPersonMeta therefore yields an empty, non-null
 * list.
 */
package de.jaldavo.cloud.services.availability.data.responses;

import com.google.common.collect.Lists;

import java.util.List;

public class AvailabilityPersonMetaForApagerResponse {

    private String aPagerPro;
    private String aPagerProAuthenticationId;

    /**
     * Package-private and mutable; the getter returns this same list, so callers that add to it
     * change the response itself.
     */
    List<AvailabilityPersonMetaResponse> availabilityPersonMeta = Lists.newArrayList();

    public String getAPagerPro() {
        return aPagerPro;
    }

    public void setAPagerPro(String aPagerPro) {
        this.aPagerPro = aPagerPro;
    }

    public String getAPagerProAuthenticationId() {
        return aPagerProAuthenticationId;
    }

    public void setAPagerProAuthenticationId(String aPagerProAuthenticationId) {
        this.aPagerProAuthenticationId = aPagerProAuthenticationId;
    }

    public List<AvailabilityPersonMetaResponse> getAvailabilityPersonMeta() {
        return availabilityPersonMeta;
    }

    public void setAvailabilityPersonMeta(List<AvailabilityPersonMetaResponse> availabilityPersonMeta) {
        this.availabilityPersonMeta = availabilityPersonMeta;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String aPagerPro;
        private String aPagerProAuthenticationId;
        List<AvailabilityPersonMetaResponse> availabilityPersonMeta = Lists.newArrayList();

        private Builder() {
        }

        public Builder withAPagerPro(String aPagerPro) {
            this.aPagerPro = aPagerPro;
            return this;
        }

        public Builder withAPagerProAuthenticationId(String aPagerProAuthenticationId) {
            this.aPagerProAuthenticationId = aPagerProAuthenticationId;
            return this;
        }

        /**
         * Replaces the default empty list; passing null here makes the built response's list null
         * too.
         */
        public Builder withAvailabilityPersonMeta(List<AvailabilityPersonMetaResponse> availabilityPersonMeta) {
            this.availabilityPersonMeta = availabilityPersonMeta;
            return this;
        }

        /**
         * Passes the builder's list reference on rather than a copy, so several builds from one
         * builder share a single list.
         */
        public AvailabilityPersonMetaForApagerResponse build() {
            AvailabilityPersonMetaForApagerResponse availabilityPersonMetaForApagerResponse = new AvailabilityPersonMetaForApagerResponse();
            availabilityPersonMetaForApagerResponse.setAPagerPro(aPagerPro);
            availabilityPersonMetaForApagerResponse.setAPagerProAuthenticationId(aPagerProAuthenticationId);
            availabilityPersonMetaForApagerResponse.setAvailabilityPersonMeta(availabilityPersonMeta);
            return availabilityPersonMetaForApagerResponse;
        }
    }
}
