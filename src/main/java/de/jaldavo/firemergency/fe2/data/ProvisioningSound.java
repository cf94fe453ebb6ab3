package de.jaldavo.firemergency.fe2.data;

/**
 * Alert sound of a provisioning profile: the alarm text pattern (name), the sound file, and
 * whether the pattern has to match.
 */
public class ProvisioningSound {
    private String name;
    private String file;
    private boolean matching;

    public String getName() {
        return name;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public boolean isMatching() {
        return matching;
    }
}
