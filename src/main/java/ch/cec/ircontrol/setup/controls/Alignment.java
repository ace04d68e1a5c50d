/*
 * Three horizontal alignment choices: left, center and right.
 */
package ch.cec.ircontrol.setup.controls;

public enum Alignment {
    left,
    center,
    right,
}
