package org.lorrefen.apager.android2.model;

/**
 * Id and name of a stored GroupProfile, as offered in the profile spinners.
 * Equality and hash code use the id alone, so a probe with an empty name finds its entry.
 */
public class GroupProfileLite {

    private final int id;

    private final String name;

    public GroupProfileLite(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupProfileLite)) return false;
        return id == ((GroupProfileLite) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * The spinner shows this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
