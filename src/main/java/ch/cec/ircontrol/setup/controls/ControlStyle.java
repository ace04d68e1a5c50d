/*
 * Lists the styles a control can take, each pairing the text shown to users, which toString
 * returns, with the value that getValue returns; Value_NONE has empty strings for both.
 */
package ch.cec.ircontrol.setup.controls;

public enum ControlStyle {

    Value_NONE("", ""),

    Value_3D("3D", "3D"),

    Value_ROUND("Round", "round"),

    Value_SILVER("Silver", "silver"),

    Value_BORDER("Border", "border"),

    Value_SHADOW("Shadow", "shadow"),
    ;

    private String value;
    private String displayName;


    ControlStyle(String displayName, String value) {
        this.displayName = displayName;
        this.value = value;
    }


    public String getValue() {
        return value;
    }


    @Override
    public String toString() {
        return displayName;
    }

}
