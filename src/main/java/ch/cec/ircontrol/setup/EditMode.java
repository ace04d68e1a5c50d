/*
 * Two constants, create and edit, naming the two editing modes.
 */
package ch.cec.ircontrol.setup;

public enum EditMode {
    create,
    edit
}
