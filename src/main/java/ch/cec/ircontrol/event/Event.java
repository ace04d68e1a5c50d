/*
 * Holds a sender id, a property name, a value and optional extra data, exposed through getters
 * only; EventBus.dispatch drops any event whose property is null.
 */
package ch.cec.ircontrol.event;

public class Event {
	private String sender;
	private String property;
	private Object value;
	private Object data;

	public Event(String sender, String property, Object value) {
		this.sender = sender;
		this.property = property;
		this.value = value;
	}

	public Event(String sender, String property, Object value, Object data) {
		this(sender, property, value);
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public String getProperty() {
		return property;
	}

	public String getSender() {
		return sender;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		// The data field is left out, and a null sender or value prints as "null".
		return new StringBuffer().append("Event ").append("Sender: ").append(sender).append(" Property: ").append(property).append(" Value: ").append(value).toString();
	}
}
