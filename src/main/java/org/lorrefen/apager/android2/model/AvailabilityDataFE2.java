/*
 * Carries one availability update: a state plus optional person details and a completeUpdate flag.
 * Neither constructor sets id or sharedSecret, so callers must fill them through their setters
 * before the object is used with them, otherwise id stays 0 and sharedSecret null. The two
 * constructors differ in what they leave null and in how completeUpdate is chosen.
 */
package org.lorrefen.apager.android2.model;

public class AvailabilityDataFE2 {

    private long id;
    private String sharedSecret;
    private String name;
    private String email;
    private String functions;
    private String groups;
    private String free;
    /**
     * state is the only field that both constructors set, so it is the one value every instance
     * starts with, though it can still be null if null is passed.
     */
    private EAvailabilityState state;
    private boolean completeUpdate;

    /**
     * Full form: the caller passes completeUpdate explicitly, so the same details can be sent
     * either as a complete update or not.
     */
    public AvailabilityDataFE2(String name, String email, String functions, String groups, String free, EAvailabilityState state, boolean completeUpdate) {
        this.name = name;
        this.email = email;
        this.functions = functions;
        this.groups = groups;
        this.free = free;
        this.state = state;
        this.completeUpdate = completeUpdate;
    }


    /**
     * State-only form: name, email, functions, groups and free stay null and completeUpdate is
     * forced to false, so an object built here never claims to be a complete update unless
     * setCompleteUpdate is called later.
     */
    public AvailabilityDataFE2(EAvailabilityState state) {
        this.state = state;
        this.completeUpdate = false;
    }

// --------------------- GETTER / SETTER ---------------------


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFunctions() {
        return functions;
    }

    public void setFunctions(String functions) {
        this.functions = functions;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public String getFree() {
        return free;
    }

    public void setFree(String free) {
        this.free = free;
    }

    public EAvailabilityState getState() {
        return state;
    }

    public void setState(EAvailabilityState state) {
        this.state = state;
    }

    public boolean isCompleteUpdate() {
        return completeUpdate;
    }

    public void setCompleteUpdate(boolean completeUpdate) {
        this.completeUpdate = completeUpdate;
    }


    @Override
    public String toString() {
        // Prints every field as stored, including sharedSecret and null details, with state shown
        // through the enum's own toString.
        return "AvailabilityDataFE2{" +
                "id=" + id +
                ", sharedSecret='" + sharedSecret + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", functions='" + functions + '\'' +
                ", groups='" + groups + '\'' +
                ", free='" + free + '\'' +
                ", state=" + state +
                ", completeUpdate=" + completeUpdate +
                '}';
    }
}
