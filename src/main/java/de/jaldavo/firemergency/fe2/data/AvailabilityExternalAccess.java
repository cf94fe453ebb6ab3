/*
 * Holds one access entry for an osId: a list of groups, a list of functions and an access mode
 * that decides whether being listed grants or denies access. Both isGroupAccessAllowed and
 * isFunctionAccessAllowed read the same mode, so changing access flips the meaning of both lists
 * at once. isValid needs a nonzero osId and at least one non-empty list, and @JsonIgnore keeps it
 * out of JSON output.
 */
package de.jaldavo.firemergency.fe2.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.jaldavo.firemergency.fe2.enums.EAccessMode;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityExternalAccess {
    
    private long osId = 0;
    
    private List<String> groups = new ArrayList<>(); 
    
    private List<String> functions = new ArrayList<>(); 
    
    private EAccessMode access = EAccessMode.WITHOUT_SELECTED;

    public long getOsId() {
        return osId;
    }

    public void setOsId(long osId) {
        this.osId = osId;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public List<String> getFunctions() {
        return functions;
    }

    public void setFunctions(List<String> functions) {
        this.functions = functions;
    }

    public EAccessMode getAccess() {
        return access;
    }

    public void setAccess(EAccessMode access) {
        this.access = access;
    }
    
    /**
     * A listed value is allowed only under ONLY_SELECTED, and an unlisted value is allowed under
     * every other mode. Example: with groups ["A"] and mode WITHOUT_SELECTED, "A" gives false and
     * "B" gives true. groups must be non-null here, since contains is called on it directly.
     */
    public boolean isGroupAccessAllowed(String value) { 
        if(groups.contains(value)) { 
           return access == EAccessMode.ONLY_SELECTED;
        } else { 
            return access != EAccessMode.ONLY_SELECTED;
        }
    }
    
    /**
     * Same rule as for groups, applied to the functions list.
     */
    public boolean isFunctionAccessAllowed(String value) { 
        if(functions.contains(value)) { 
           return access == EAccessMode.ONLY_SELECTED;
        } else { 
            return access != EAccessMode.ONLY_SELECTED;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder2 = new StringBuilder();
        builder2.append("AvailabilityExternalAccess [osId=");
        builder2.append(osId);
        builder2.append(", groups=");
        // subList(0, min(size, 10)) prints at most the first ten entries, and it does not go out
        // of range on lists shorter than ten.
        builder2.append(groups != null ? groups.subList(0, Math.min(groups.size(), 10)) : null);
        builder2.append(", functions=");
        builder2.append(functions != null ? functions.subList(0, Math.min(functions.size(), 10)) : null);
        builder2.append(", access=");
        builder2.append(access);
        builder2.append("]");
        return builder2.toString();
    }

    @JsonIgnore
    public boolean isValid() {
        // Zero is the field's default, so an entry whose osId was never set is rejected.
        if(this.osId == 0) {
            return false;
        }
        
        // The setters accept null lists, so both lists are checked for null before one of them is
        // required to hold an entry.
        boolean isValid = groups != null && functions != null;
        if(isValid) {
            isValid = !groups.isEmpty() || !functions.isEmpty();
        }
        
        return isValid;
    }
    
    
}
