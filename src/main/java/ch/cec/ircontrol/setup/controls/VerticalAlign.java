/*
 * Three vertical alignment choices, declared in top-to-bottom order.
 */
package ch.cec.ircontrol.setup.controls;

public enum VerticalAlign {
	
	top,
	center,
	bottom;
	
}
