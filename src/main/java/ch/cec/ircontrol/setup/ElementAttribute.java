/*
 * Five attribute keys: the four element edges and the background.
 */
package ch.cec.ircontrol.setup;

public enum ElementAttribute {
	left, 
	top, 
	right, 
	bottom, 
	background
}
