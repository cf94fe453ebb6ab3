/*
 * Carries a token update for an online-service id and person id, authenticated by a shared secret
 * and tagged with an aPagerPro value. It is usually filled by UpdateApiTokenRequestBuilder through
 * its setters.
 */
package de.jaldavo.firemergency.fe2.requests;

import java.util.StringJoiner;

public class UpdateApiTokenRequest {

    private String sharedSecret;
    private String token;
    /**
     * Both ids are primitive longs, so an unset id reads as 0.
     */
    private long osId;
    private String aPagerPro;
    private long osPersonId;

    public String getSharedSecret() {
        return sharedSecret;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getOsId() {
        return osId;
    }

    public void setOsId(long osId) {
        this.osId = osId;
    }

    public long getOsPersonId() {
        return osPersonId;
    }

    public void setOsPersonId(long osPersonId) {
        this.osPersonId = osPersonId;
    }

    public String getaPagerPro() {
        return aPagerPro;
    }

    public void setaPagerPro(String aPagerPro) {
        this.aPagerPro = aPagerPro;
    }

    /**
     * The shared secret is reduced to "N/A" when null or empty and to "Available" otherwise; every
     * other field is printed verbatim.
     */
    @Override
    public String toString() {
        return new StringJoiner(", ", UpdateApiTokenRequest.class.getSimpleName() + "[", "]")
                .add("sharedSecret='" + ((sharedSecret == null || sharedSecret.equals("")) ? "N/A" : "Available") + "'")
                .add("token='" + token + "'")
                .add("osId=" + osId)
                .add("osPersonId=" + osPersonId)
                .add("aPagerPro=" + aPagerPro)
                .toString();
    }
}
