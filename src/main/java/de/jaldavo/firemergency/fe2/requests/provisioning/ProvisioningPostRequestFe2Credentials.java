package de.jaldavo.firemergency.fe2.requests.provisioning;

/**
 * Login of the FE2 server that posts a provisioning profile.
 */
public class ProvisioningPostRequestFe2Credentials {
    private String email;
    private String password;

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
