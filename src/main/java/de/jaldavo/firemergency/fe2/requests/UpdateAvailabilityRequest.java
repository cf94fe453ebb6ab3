/*
 * Carries one availability update for a person identified by id, authenticated by a shared secret,
 * and optionally tied to a parent online service. It includes function and group filters, a
 * free-text field, the new EAvailabilityState and a few flags. Functions and groups are held as
 * single semicolon-joined strings; the List overloads build those strings. isValidRequest
 * normalizes the email as a side effect and then checks only the shared secret and the id.
 */
package de.jaldavo.firemergency.fe2.requests;

import org.lorrefen.apager.android2.model.EAvailabilityState;
import de.jaldavo.cloud.services.availability.data.enums.ENotAvailabilityMode;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class UpdateAvailabilityRequest {

    private long id;
    /**
     * 0 means no parent; hasParentOs tests exactly that.
     */
    private long parentOs;
    private String name;
    private String sharedSecret;
    private String email;

    /**
     * One string for all functions; setFunctions(List) joins entries with ";", while
     * setFunctions(String) stores the text unchanged.
     */
    private String functions;
    /**
     * Both exclusion lists start empty, so their getters return null only after a setter was given
     * null.
     */
    private List<String> excludedFunctions = new ArrayList<>();
    private String groups;
    private List<String> excludedGroups = new ArrayList<>();


    private String free;

    private EAvailabilityState state;
    /**
     * Both flags default to false.
     */
    private boolean completeUpdate = false;
    /**
     * Defaults to AS_ALARM unless setNotAvailableMode is called.
     */
    private ENotAvailabilityMode notAvailableMode = ENotAvailabilityMode.AS_ALARM;
    private boolean autoFeedbackIfAvailable = false;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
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

    public void setParentOs(long parentOs) {
        this.parentOs = parentOs;
    }

    public void setCompleteUpdate(boolean completeUpdate) {
        this.completeUpdate = completeUpdate;
    }

    /**
     * Example: ["A", "B"] becomes "A;B", and an empty list becomes "".
     */
    public void setFunctions(List<String> functions) {
        this.functions = String.join(";", functions);
    }

    public void setGroups(List<String> groups) {
        this.groups = String.join(";", groups);
    }

    public List<String> getExcludedFunctions() {
        return excludedFunctions;
    }

    public void setExcludedFunctions(List<String> excludedFunctions) {
        this.excludedFunctions = excludedFunctions;
    }

    public List<String> getExcludedGroups() {
        return excludedGroups;
    }

    public void setExcludedGroups(List<String> excludedGroups) {
        this.excludedGroups = excludedGroups;
    }

    public long getParentOs() {
        return parentOs;
    }

    public ENotAvailabilityMode getNotAvailableMode() {
        return notAvailableMode;
    }

    public void setNotAvailableMode(ENotAvailabilityMode notAvailableMode) {
        this.notAvailableMode = notAvailableMode;
    }

    public boolean isAutoFeedbackIfAvailable() {
        return autoFeedbackIfAvailable;
    }

    public void setAutoFeedbackIfAvailable(boolean autoFeedbackIfAvailable) {
        this.autoFeedbackIfAvailable = autoFeedbackIfAvailable;
    }

    public boolean isValidRequest() {
        if (email != null) {
            this.email = this.email.toLowerCase().trim();
        }
        // The email is not part of the check: the request is valid only with a non-empty shared
        // secret and a non-zero id.
        return !(sharedSecret == null || sharedSecret.isEmpty() || id == 0);
    }

    public boolean hasParentOs() {
        return parentOs != 0;
    }

    /**
     * Like the other request classes, the shared secret prints only as "N/A" or "Available".
     */
    @Override
    public String toString() {
        return new StringJoiner(", ", UpdateAvailabilityRequest.class.getSimpleName() + "[", "]")
                .add("id=" + id)
                .add("parentOs=" + parentOs)
                .add("name='" + name + "'")
                .add("sharedSecret='" + ((sharedSecret == null || sharedSecret.equals("")) ? "N/A" : "Available") + "'")
                .add("email='" + email + "'")
                .add("functions='" + functions + "'")
                .add("excludedFunctions=" + excludedFunctions)
                .add("groups='" + groups + "'")
                .add("excludedGroups=" + excludedGroups)
                .add("free='" + free + "'")
                .add("completeUpdate=" + completeUpdate)
                .add("state=" + state)
                .add("notAvailableMode=" + notAvailableMode)
                .add("autoFeedbackIfAvailable=" + autoFeedbackIfAvailable)
                .toString();
    }
}
