/*
 * Lists the relay modes: Disabled, SPST, SPDT and DPDT.
 */
package ch.cec.ircontrol.itach;

public enum RelayType {
	Disabled, SPST, SPDT, DPDT
}
