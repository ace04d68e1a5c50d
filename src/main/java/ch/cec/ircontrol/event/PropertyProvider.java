/*
 * Supplies the Property descriptions, each naming a sender and a property, that an object exposes.
 */
package ch.cec.ircontrol.event;

public interface PropertyProvider {
	public Property[] getProperties();
}
