/*
 * Pairs a license state with an integer vote multiplier in a mutable value object; the no-argument
 * constructor leaves INVALID_LICENSE and a multiplier of 1, and equals and hashCode both use
 * exactly these two fields.
 */
package de.jaldavo.cloud.services.vote;

import java.util.Objects;

public class SimpleLicenseStateResult {
    private ELicenseState state = ELicenseState.INVALID_LICENSE;
    private   int voteMultiplier = 1;

    public SimpleLicenseStateResult() {
    }

    public SimpleLicenseStateResult(ELicenseState state, int voteMultiplier) {
        this.state = state;
        this.voteMultiplier = voteMultiplier;
    }

    public ELicenseState getState() {
        return state;
    }

    public void setState(ELicenseState state) {
        this.state = state;
    }

    public int getVoteMultiplier() {
        return voteMultiplier;
    }

    public void setVoteMultiplier(int voteMultiplier) {
        this.voteMultiplier = voteMultiplier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals a plain
        // SimpleLicenseStateResult, even with the same state and multiplier.
        if (o == null || getClass() != o.getClass()) return false;
        SimpleLicenseStateResult result = (SimpleLicenseStateResult) o;
        // State is an enum, so == compares it correctly.
        return voteMultiplier == result.voteMultiplier &&  state == result.state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, voteMultiplier);
    }

    @Override
    public String toString() {
        return "SimpleLicenseStateResult{" +
                "state=" + state +
                ", voteMultiplier=" + voteMultiplier +
                '}';
    }
}
