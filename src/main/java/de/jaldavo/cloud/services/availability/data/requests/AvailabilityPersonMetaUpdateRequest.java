/*
 * Holds the two values a person-metadata update can carry, a display name and an authentication
 * id, filled through setters or the nested Builder.
 */
package de.jaldavo.cloud.services.availability.data.requests;

public class AvailabilityPersonMetaUpdateRequest {

    /**
     * Both fields stay null unless set, and nothing here tells an unset value apart from one
     * explicitly set to null.
     */
    private String friendlyName;

    private String aPagerProAuthenticationId;

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getaPagerProAuthenticationId() {
        return aPagerProAuthenticationId;
    }

    public void setaPagerProAuthenticationId(String aPagerProAuthenticationId) {
        this.aPagerProAuthenticationId = aPagerProAuthenticationId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Wraps each value in single quotes, so null prints as 'null' while an empty string prints as
     * ''.
     */
    @Override
    public String toString() {
        return "AvailabilityPersonMetaUpdateRequest{" +
                "friendlyName='" + friendlyName + '\'' +
                ", aPagerProAuthenticationId='" + aPagerProAuthenticationId + '\'' +
                '}';
    }

    /**
     * Chainable builder whose private constructor leaves newBuilder() as its only entry point;
     * repeated with-calls overwrite, so the last value wins.
     */
    public static final class Builder {
        private String friendlyName;
        private String aPagerProAuthenticationId;

        private Builder() {
        }

        public Builder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public Builder withAPagerProAuthenticationId(String aPagerProAuthenticationId) {
            this.aPagerProAuthenticationId = aPagerProAuthenticationId;
            return this;
        }

        /**
         * Makes a fresh request on every call, so one builder can produce several independent
         * requests.
         */
        public AvailabilityPersonMetaUpdateRequest build() {
            AvailabilityPersonMetaUpdateRequest availabilityPersonMetaUpdateRequest = new AvailabilityPersonMetaUpdateRequest();
            availabilityPersonMetaUpdateRequest.setFriendlyName(friendlyName);
            availabilityPersonMetaUpdateRequest.setaPagerProAuthenticationId(aPagerProAuthenticationId);
            return availabilityPersonMetaUpdateRequest;
        }

        @Override
        public String toString() {
            return "Builder{" +
                    "friendlyName='" + friendlyName + '\'' +
                    ", aPagerProAuthenticationId='" + aPagerProAuthenticationId + '\'' +
                    '}';
        }
    }
}
