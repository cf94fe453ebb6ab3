/*
 * Holds the fields of a provisioning post request as a mutable bean of plain getters and setters,
 * plus a validity check and a log string. The getters for token, issuer and apager turn a stored
 * null into "", so callers of those three never see null. isValid builds on that by testing
 * blankness through those getters. It also requires nested credentials with an email and a
 * password, a creation date, the data object and a non-zero version. No setter validates anything,
 * so an instance can hold any mix of values until isValid is asked.
 */
package de.jaldavo.firemergency.fe2.requests.provisioning;

import de.jaldavo.firemergency.fe2.data.ProvisioningData;
import de.jaldavo.firemergency.fe2.requests.sms.CustomerSmsAccount;

import java.util.Date;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

public class ProvisioningPostRequest {
    private boolean automaticMode;
    private String provisioningDbId;
    private String fe2ApiKey;
    /**
     * A primitive long, so it is 0 when never set, and isValid treats 0 as missing.
     */
    private long version;
    private Date created;
    /**
     * Stored as given, including null. Only getToken maps null to "".
     */
    private String token;
    private String issuer;
    /**
     * Unlike token, issuer and apager, the getter returns this raw, so callers must handle null.
     */
    private String note;
    private String apager;
    private String issuerEmail;
    /**
     * Read directly by getSignature and hasSignature. Neither isValid nor any other check here
     * requires it.
     */
    private String signature;
    private ProvisioningPostRequestFe2Credentials fe2;
    private CustomerSmsAccount customerSmsAccount;
    private ProvisioningData data;
    private String fe2UserId;

    public boolean isAutomaticMode() {
        return automaticMode;
    }

    public void setAutomaticMode(boolean automaticMode) {
        this.automaticMode = automaticMode;
    }

    public String getProvisioningDbId() {
        return provisioningDbId;
    }

    public void setProvisioningDbId(String provisioningDbId) {
        this.provisioningDbId = provisioningDbId;
    }

    public String getFe2ApiKey() {
        return fe2ApiKey;
    }

    public void setFe2ApiKey(String fe2ApiKey) {
        this.fe2ApiKey = fe2ApiKey;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Returns "" for null so that blank checks and string handling never hit a null token.
     */
    public String getToken() {
        return token == null ? "" : token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIssuer() {
        return issuer == null ? "" : issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Same null-to-"" mapping as getToken. isValid relies on it, because it calls this getter
     * rather than reading the field.
     */
    public String getApager() {
        return apager == null ? "" : apager;
    }

    public void setApager(String apager) {
        this.apager = apager;
    }

    public ProvisioningData getData() {
        return data;
    }

    public void setData(ProvisioningData data) {
        this.data = data;
    }

    public ProvisioningPostRequestFe2Credentials getFe2() {
        return fe2;
    }

    public void setFe2(ProvisioningPostRequestFe2Credentials fe2) {
        this.fe2 = fe2;
    }

    /**
     * Counts only null and "" as absent. A signature of " " uses isEmpty, not isBlank, so it
     * counts as present.
     */
    public boolean hasSignature() {
        return this.signature != null && !this.signature.isEmpty();
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getIssuerEmail() {
        return issuerEmail;
    }

    public void setIssuerEmail(String issuerEmail) {
        this.issuerEmail = issuerEmail;
    }

    public String getFe2UserId() {
        return fe2UserId;
    }

    public void setFe2UserId(String fe2UserId) {
        this.fe2UserId = fe2UserId;
    }

    /**
     * Checking fe2 != null first lets the && short-circuit skip fe2.getEmail() and
     * fe2.getPassword() when fe2 is null, instead of throwing. StringUtils.isNotBlank fails on
     * null, "" and whitespace-only strings. For example, every string set but version left at 0
     * still gives false. The note, issuerEmail, signature, provisioningDbId, fe2ApiKey, fe2UserId,
     * customerSmsAccount and automaticMode fields are not checked at all.
     */
    public boolean isValid() {
        return fe2 != null &&
                StringUtils.isNotBlank(fe2.getEmail()) &&
                StringUtils.isNotBlank(fe2.getPassword()) &&
                StringUtils.isNotBlank(getApager()) &&
                created != null &&
                data != null &&
                StringUtils.isNotBlank(getIssuer()) &&
                StringUtils.isNotBlank(getToken()) &&
                version != 0;
    }

    public CustomerSmsAccount getCustomerSmsAccount() {
        return customerSmsAccount;
    }

    public void setCustomerSmsAccount(CustomerSmsAccount customerSmsAccount) {
        this.customerSmsAccount = customerSmsAccount;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so an unset token shows as 'null' here, not as the "" its getter
        // returns. The API key only shows whether it is set.
        return new StringJoiner(", ", ProvisioningPostRequest.class.getSimpleName() + "[", "]")
                .add("version=" + version)
                .add("created=" + created)
                .add("token='" + token + "'")
                .add("issuer='" + issuer + "'")
                .add("note='" + note + "'")
                .add("apager='" + apager + "'")
                .add("issuerEmail='" + issuerEmail + "'")
                .add("signature='" + signature + "'")
                .add("fe2=" + fe2)
                .add("customerSmsAccount=" + customerSmsAccount)
                .add("provisioningDbId='" + provisioningDbId + "'")
                .add("fe2ApiKey='" + ((fe2ApiKey == null || fe2ApiKey.equals("")) ? "N/A" : "Available") + "'")
                .add("fe2UserId='" + fe2UserId + "'")
                .add("automaticMode=" + automaticMode)
                .toString();
    }
}
