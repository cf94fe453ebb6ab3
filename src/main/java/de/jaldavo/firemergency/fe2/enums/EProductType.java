/*
 * Lists product types; toString prints AM3 as "AM4", while name() and valueOf keep "AM3".
 */
package de.jaldavo.firemergency.fe2.enums;

public enum EProductType {
    FE2,
    AM3,
    FOS,
    SMS,
    AML;

    @Override
    public String toString() {
        if (this.name().equals("AM3")) return "AM4";
        return this.name();
    }
}
