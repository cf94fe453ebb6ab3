/*
 * Reports an installed version for one provisioning record as a mutable value object. isValid
 * requires three non-blank strings, a non-zero version and a profile type. equals and hashCode use
 * all five fields, so two reports with the same values are equal and hash alike. Because the
 * fields stay settable, changing one after storing the object in a hash-based collection changes
 * its hash.
 */
package de.jaldavo.firemergency.fe2.requests.provisioning;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityPersonMetaRole;

import java.util.Objects;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

public class ProvisioningVersionReportRequest {

    /**
     * An int that defaults to 0. isValid treats 0 as not reported.
     */
    private int installedVersion;
    private String fe2UserId;
    private String apagerPro;
    private EAvailabilityPersonMetaRole profileType;
    private String fe2ProvisioningDbId;

    public int getInstalledVersion() {
        return installedVersion;
    }

    public void setInstalledVersion(int installedVersion) {
        this.installedVersion = installedVersion;
    }

    public String getFe2UserId() {
        return fe2UserId;
    }

    public void setFe2UserId(String fe2UserId) {
        this.fe2UserId = fe2UserId;
    }

    public String getApagerPro() {
        return apagerPro;
    }

    public void setApagerPro(String apagerPro) {
        this.apagerPro = apagerPro;
    }

    public EAvailabilityPersonMetaRole getProfileType() {
        return profileType;
    }

    public void setProfileType(EAvailabilityPersonMetaRole profileType) {
        this.profileType = profileType;
    }

    public String getFe2ProvisioningDbId() {
        return fe2ProvisioningDbId;
    }

    public void setFe2ProvisioningDbId(String fe2ProvisioningDbId) {
        this.fe2ProvisioningDbId = fe2ProvisioningDbId;
    }

    /**
     * StringUtils.isNoneBlank fails if any one of the three strings is null, empty or whitespace.
     * For example, fe2UserId "u", fe2ProvisioningDbId "" and apagerPro "x" give false before the
     * version is even checked.
     */
    public boolean isValid() {
        return StringUtils.isNoneBlank(fe2UserId, fe2ProvisioningDbId, apagerPro) &&
                installedVersion != 0 &&
                profileType != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // this class, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        ProvisioningVersionReportRequest that = (ProvisioningVersionReportRequest) o;
        // Objects.equals treats two null strings as equal. profileType is compared with ==, so two
        // nulls also match there.
        return installedVersion == that.installedVersion &&
                Objects.equals(fe2UserId, that.fe2UserId) &&
                Objects.equals(apagerPro, that.apagerPro) &&
                profileType == that.profileType &&
                Objects.equals(fe2ProvisioningDbId, that.fe2ProvisioningDbId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects always produce the same
        // hash.
        return Objects.hash(installedVersion, fe2UserId, apagerPro, profileType, fe2ProvisioningDbId);
    }

    @Override
    public String toString() {
        // The label printed for apagerPro is aPagerPro, so log searches must use that spelling.
        return new StringJoiner(", ", ProvisioningVersionReportRequest.class.getSimpleName() + "[", "]")
                .add("installedVersion=" + installedVersion)
                .add("fe2UserId='" + fe2UserId + "'")
                .add("aPagerPro='" + apagerPro + "'")
                .add("profileType=" + profileType)
                .add("fe2ProvisioningDbId='" + fe2ProvisioningDbId + "'")
                .toString();
    }
}
