/*
 * Export kinds, each carrying a display label that toString returns in place of the constant name.
 */
package ch.cec.ircontrol.setup;

public enum ExportType {
    BACKUP("Full Backup"),
    EXPORT("Data Export"),
    SERVICEFILE("Service Files"),
    DATAINSTALL("Data Install"),
    UNKNOWN("Unknown");
    String label;

    ExportType(String label) {
        this.label = label;
    }

    /**
     * @return the label
     */
    public String toString() {
        // So printing BACKUP yields "Full Backup" rather than the constant name.
        return this.label;
    }
}
