/*
 * Declares three sizing modes, Wrap, Fill and Value, with no behaviour attached.
 */
package ch.cec.ircontrol.setup.controls;

public enum FitMode {
    Wrap, Fill, Value
}
