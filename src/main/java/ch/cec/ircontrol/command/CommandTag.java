/*
 * Empty marker interface that declares no methods or constants.
 */
package ch.cec.ircontrol.command;

public interface CommandTag {
}
