/*
 * Lets an object render itself as an XML element string, with the caller choosing the indentation
 * prefix.
 */
package ch.cec.ircontrol.util;

/**
 * Something that writes its current content as XML, indented by the given prefix.
 */
public interface Resolvable {

	public String toXmlElement(String indent);

}
