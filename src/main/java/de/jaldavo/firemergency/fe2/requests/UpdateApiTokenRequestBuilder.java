/*
 * Fluent builder for UpdateApiTokenRequest. It starts from the static anUpdateApiTokenRequest,
 * since the constructor is private. Each with-method stores a value and returns the same builder
 * for chaining. build copies the current values into a new request through its setters.
 */
package de.jaldavo.firemergency.fe2.requests;

public final class UpdateApiTokenRequestBuilder {
    private String sharedSecret;
    private String token;
    private long osId;
    private String aPagerPro;
    private long osPersonId;

    private UpdateApiTokenRequestBuilder() {
    }

    public static UpdateApiTokenRequestBuilder anUpdateApiTokenRequest() {
        return new UpdateApiTokenRequestBuilder();
    }

    public UpdateApiTokenRequestBuilder withSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
        return this;
    }

    public UpdateApiTokenRequestBuilder withToken(String token) {
        this.token = token;
        return this;
    }

    public UpdateApiTokenRequestBuilder withOsId(long osId) {
        this.osId = osId;
        return this;
    }

    public UpdateApiTokenRequestBuilder withOsPersonId(long osPersonId) {
        this.osPersonId = osPersonId;
        return this;
    }

    public UpdateApiTokenRequestBuilder withAPagerPro(String aPagerPro) {
        this.aPagerPro = aPagerPro;
        return this;
    }

    /**
     * Every call creates a fresh request from the builder's current values, so one builder can be
     * changed and built again without affecting earlier results; unset strings stay null and unset
     * ids 0.
     */
    public UpdateApiTokenRequest build() {
        UpdateApiTokenRequest updateApiTokenRequest = new UpdateApiTokenRequest();
        updateApiTokenRequest.setSharedSecret(sharedSecret);
        updateApiTokenRequest.setToken(token);
        updateApiTokenRequest.setOsId(osId);
        updateApiTokenRequest.setOsPersonId(osPersonId);
        updateApiTokenRequest.setaPagerPro(aPagerPro);
        return updateApiTokenRequest;
    }
}
