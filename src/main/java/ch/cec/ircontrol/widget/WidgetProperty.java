/*
 * Describes one widget attribute by name and value type, as listed by getAttributeSpecs.
 */
package ch.cec.ircontrol.widget;

/**
 * A descriptor for a property of a widget.
 */
public class WidgetProperty {
	private String name;
	private PropertyType type;
	
	public WidgetProperty(String name, PropertyType type) {
		this.name = name;
		this.type = type;
	}
	
	/**
	 * Returns the alternative names of this property; none by default.
	 */
	public String[] getAliases(){
		// Subclasses may override this to accept more names; the base returns an empty array,
		// never null.
		return new String[]{};
	}

	public String getName() {
		return name;
	}
	
	public PropertyType getType() {
		return type;
	}
	
	public enum PropertyType {
		String,
		Int,
		Picture,
		Color,
		Boolean,
		Individual
	}

	@Override
	public String toString() {
		return name;
	}
}
