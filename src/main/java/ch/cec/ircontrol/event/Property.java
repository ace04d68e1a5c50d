package ch.cec.ircontrol.event;

import ch.cec.ircontrol.util.StringUtils;

import java.util.ArrayList;

/**
 * Event property of a sender, with the sender's id and display name; an empty sender id is stored
 * as "#null".
 */
public class Property {
	public Property(PropertyOwner owner, String senderType, String senderId, PropertyType type, String propertyName) {
		// Without an explicit sender name the sender id also serves as name.
		this(owner, senderType, senderId, senderId, type, propertyName);
	}

	public Property(PropertyOwner owner, String senderType, String senderId, String senderName, PropertyType type, String propertyName) {
		this.owner = owner;
		this.senderType = senderType;
		this.senderId = senderId;
		this.senderName = senderName;
		this.type = type;
		this.propertyName = propertyName;
		// The empty check runs on senderId only; senderName stays empty or null as given.
		if (StringUtils.isEmpty(senderId)) {
			this.senderId = "#null";
		}
	}

	private PropertyType type;
	private PropertyOwner owner;
	private String senderType, senderId, senderName;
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

	public String getSenderId() {
		return senderId;
	}

	/**
	 * The sender name wins whenever it is non-empty, so the sender id is shown only without one.
	 */
	public String getSenderName() {
		if (StringUtils.isEmpty(senderName)) {
			return senderId;
		} else {
			return senderName;
		}
	}

	public PropertyOwner getOwner() {
		return owner;
	}

	public String getSenderType() {
		return senderType;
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
