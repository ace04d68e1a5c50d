/*
 * Describes a target by type name, id, name and dynamic properties.
 */
package ch.cec.ircontrol.device;

public interface TargetDescriptor {

	String getTypeName();
	
	String getId();
	
	String getName();
	
	DynamicProperty[] getDynamicProperties();
}
