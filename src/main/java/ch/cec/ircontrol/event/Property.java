package ch.cec.ircontrol.event;

import ch.cec.ircontrol.util.StringUtils;

import java.util.ArrayList;

/**
 * Property with a value and a display default; an empty value is stored as "#null".
 */
public class Property {
	public Property(PropertyOwner owner, String name, String value, PropertyType type, String propertyName) {
		// Without an explicit default the value also serves as default.
		this(owner, name, value, value, type, propertyName);
	}

	public Property(PropertyOwner owner, String name, String value, String defaultValue, PropertyType type, String propertyName) {
		this.owner = owner;
		this.name = name;
		this.value = value;
		this.defaultValue = defaultValue;
		this.type = type;
		this.propertyName = propertyName;
		// The empty check runs on value only; defaultValue stays empty or null as given.
		if (StringUtils.isEmpty(value)) {
			this.value = "#null";
		}
	}

	private PropertyType type;
	private PropertyOwner owner;
	private String name, value, defaultValue;
	private ArrayList<String> allowedValues = new ArrayList<String>();
	private String propertyName;

	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * Keeps values unique; null is stored as "#null", the same marker used for empty values.
	 */
	public void addAllowedValue(String value) {
		if (value != null) {
			if (!allowedValues.contains(value))
				allowedValues.add(value);
		} else {
			if (!allowedValues.contains("#null"))
				allowedValues.add("#null");
		}
	}

	public PropertyType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The default wins whenever it is non-empty, so the current value is shown only without a
	 * default.
	 */
	public String getDisplayValue() {
		if (StringUtils.isEmpty(defaultValue)) {
			return value;
		} else {
			return defaultValue;
		}
	}

	public PropertyOwner getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns a new array each call, so callers cannot change the list.
	 */
	public String[] getAllowedValues() {
		return allowedValues.toArray(new String[allowedValues.size()]);
	}

	public enum PropertyOwner {
		Control, System, Device, Target
	};

	public enum PropertyType {
		String, Int, Picture, Color, Boolean, Individual
	}
}
