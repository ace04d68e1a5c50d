/*
 * Lets callers switch a widget's pressed shift and released counter-shift.
 */
package ch.cec.ircontrol.widget.shift;

public interface Shiftable {
    void setPressShift(boolean doShift);

    void setFullShift(boolean doShift);
}
