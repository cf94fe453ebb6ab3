/*
 * Groups a named set of AvailabilityExternalAccess entries under an apiKey and id, with an active
 * switch. isValid checks the wrapper's own fields and then calls isValid on each nested entry, so
 * one bad entry fails the whole set. toString prints the apiKey in full but at most ten entries.
 */
package de.jaldavo.firemergency.fe2.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityGlobalExternalAccess {
    
    private String apiKey;
    
    private boolean active;
    
    private String name;
    
    private List<AvailabilityExternalAccess> access = new ArrayList<>(); 
    
    private Long id;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<AvailabilityExternalAccess> getAccess() {
        return access;
    }

    public void setAccess(List<AvailabilityExternalAccess> access) {
        this.access = access;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonIgnore
    public boolean isValid() {
        // Needs a non-empty name and at least one entry. An empty list fails here even though the
        // loop below then has nothing to reject.
        boolean isValid = name != null && !name.isEmpty() && access != null && !access.isEmpty();
        
        // Entries are checked even when the base check has already failed. The first entry that
        // fails its own isValid returns false at once. A null element in the list throws on
        // acc.isValid().
        if(this.access != null) { 
            for(var acc : this.access) { 
                if(!acc.isValid()) { 
                    return false;
                }
            }
        }
        
        return isValid; 
    }

    @Override
    public String toString() {
        StringBuilder builder2 = new StringBuilder();
        builder2.append("AvailabilityGlobalExternalAccess [id=");
        builder2.append(this.id);
        builder2.append(", apiKey=");
        builder2.append(apiKey);
        builder2.append(", name=");
        builder2.append(name);
        builder2.append(", isActive=");
        builder2.append(active);
        builder2.append(", access=");
        // Capped at the first ten entries, each printed through its own toString.
        builder2.append(access != null ? access.subList(0, Math.min(access.size(), 10)) : null);
        builder2.append("]");
        return builder2.toString();
    }
    
}
