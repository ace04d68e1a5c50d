package ch.cec.ircontrol.event;

import ch.cec.ircontrol.api.request.StatusRequest;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.EditItemProvider;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.Widget;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

/**
 * Event handler of a widget: matches events and runs its operation.
 */
public class OnEvent implements Marker, EditItemProvider {

	public EventAttribute createAttribute(String id, String value) {

		return new EventAttribute(id, value);

	}

	public class EventAttribute {

		public EventAttribute(String id, String value) {

			this.id = id;
			this.value = value;

		}

		private String id;

		private String value;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		@Override
		public EventAttribute clone() {

			return new EventAttribute(id, value);

		}

	}

	private String sender;
	private String property;
	private String operation;
	private String valueOp;
	private String value;
	private ArrayList<EventAttribute> attributes = new ArrayList<EventAttribute>();
	private Widget owner;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public OnEvent(Widget owner) {
		this.owner = owner;
	}

	public OnEvent(Node mn, Widget owner) {
		this.owner = owner;
		sender = XmlUtils.getChildText(mn, "sender");
		// The text "null" in XML means "#null", which matches any sender.
		if ("null".equals(sender)) {
			sender = "#null";
		}

		property = XmlUtils.getChildText(mn, "property");
		operation = XmlUtils.getChildText(mn, "operation");
		// Never null, so matchEvent can call operation.length() safely.
		if (operation == null)
			operation = "";

		// Without a value element, value and valueOp stay null, so any value matches.
		if (XmlUtils.isParsableAs(mn, "value", String.class)) {
			Node valueNode = XmlUtils.findChild(mn, "value");
			valueOp = XmlUtils.getAttribute(valueNode, "op");
			value = XmlUtils.getChildText(mn, "value");
			if ("null".equals(value)) {
				value = "#null";
			}
		}

		for (Node attribute : XmlUtils.getChildNodesByName(mn, "attribute")) {
			if (attribute != null) {
				String id = XmlUtils.getChildText(attribute, "id");
				String value = XmlUtils.getChildText(attribute, "value");
				this.attributes.add(new EventAttribute(id, value));
			}
		}
	}

	/**
	 * Runs off the calling thread. Only operations of the form macro "name" do anything; the name
	 * is the text between the first pair of double quotes. Parse errors are only logged.
	 */
	private void runMacroOperation() {
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() {
				try {
					if (operation.startsWith("macro")) {
						int begin = operation.indexOf('\"');
						// With no closing quote, indexOf gives -1 and substring throws; the catch
						// logs it.
						String macroName = operation.substring(begin + 1, operation.indexOf('\"', begin + 1));
						Macro macro = DeviceStore.getInstance().getMacro(macroName);
						if (macro != null) {
							macro.run();
						} else {
							Log.logWithoutThrowable("Macro not found in EventHandler operation (" + macroName + ")", LogCategory.CONFIGURATION);
						}
					}
				} catch (Exception e) {
					Log.logWithoutThrowable("Error while processing EventHandler operation " + operation, LogCategory.EVENT);
				}
			}
		}, "EventHandler Operation Processor");
	}

	/**
	 * tests this handler against the given event: the sender must be unset,
	 * '#null' or match, the property and the operation must match and the
	 * value must match, or be '#null' or unset
	 * 
	 * @param event
	 *            the event to test
	 * @param op
	 *            the operation to match
	 * @return the matched value, "#null" or null if the handler does not apply
	 */
	public Object matchEvent(Event event, String op) {

		// apply if sender is not set or event sender matches sender
		if (event.getSender() == null || "#null".equals(this.sender) || event.getSender().equals(this.sender)) {

			// apply if property matches
			if (event.getProperty().equals(property)) {

				// apply if operation matches and a new value is reported
				if (op.equals(operation) && event.getValue() != null) {

					// "not" inverts the test but never fires when value is unset or "#null".
					if ("not".equals(valueOp)) {

						if (value != null && !"#null".equals(value) && !value.equals(event.getValue().toString())) {
							// run on values if value is not matched only
							return event.getValue();
						}

					} else {

						if (value == null || "#null".equals(value) || value.equals(event.getValue().toString())) {
							// run on values if value is matched only
							return event.getValue();
						}

					}

					// apply if operation matches and no new value is reported
				} else if (op.equals(operation) && event.getValue() == null) {

					if (value == null || "#null".equals(value)) {
						// run only values if there is no value to match at
						// all
						return "#null";
					}

					// otherwise run the operation itself
				} else if (operation.length() > 0 && (event.getValue() == null || event.getValue().toString().equals(value)) || "#null".equals(value)) {

					runMacroOperation();
				}

			}

			// apply if data is a statusRequest
			if (event.getData() instanceof StatusRequest) {
				StatusRequest statusRequest = (StatusRequest) event.getData();
				// apply on state specific events only
				if (property.startsWith("state.")) {
					// Example: "state.power" looks up "power" in the status request.
					String propertyValue = property.substring("state.".length());
					if (statusRequest.getValue(propertyValue) != null) {
						if (op.equals(operation)) {
							if ("not".equals(valueOp)) {
								// run on value is not matched
								if (value != null && !"#null".equals(value) && !value.equals(statusRequest.getValue(propertyValue))) {
									return statusRequest.getValue(propertyValue);
								}
							} else {
								// run on value is matched
								if (value != null && ("#null".equals(value) || value.equals(statusRequest.getValue(propertyValue)))) {
									return statusRequest.getValue(propertyValue);
								}
							}
						}
					}
				}
			}

		}

		return null;

	}

	@Override
	public EditItem getEditItem() {
		return new EventEditor(this);
	}

	public String toXml(String indent) {

		String result = indent + "<OnEvent>\r\n";
		result += indent + "\t<sender>" + XmlUtils.escapeXml(sender) + "</sender>\r\n";
		result += indent + "\t<property>" + XmlUtils.escapeXml(property) + "</property>\r\n";
		result += indent + "\t<operation>" + XmlUtils.escapeXml(operation) + "</operation>\r\n";
		// sender is written a second time; the constructor reads the first element found.
		result += indent + "\t<sender>" + XmlUtils.escapeXml(sender) + "</sender>\r\n";

		if (valueOp != null && valueOp.length() > 0) {
			result += indent + "\t<value op=\"" + XmlUtils.escapeXml(valueOp) + "\">" + XmlUtils.escapeXml(value) + "</value>\r\n";
		} else {
			result += indent + "\t<value>" + XmlUtils.escapeXml(value) + "</value>\r\n";
		}

		for (EventAttribute ea : attributes) {

			result += indent + "\t<attribute>\r\n";
			result += indent + "\t\t<id>" + XmlUtils.escapeXml(ea.getId()) + "</id>\r\n";
			result += indent + "\t\t<value>" + XmlUtils.escapeXml(ea.getValue()) + "</value>\r\n";
			result += indent + "\t</attribute>\r\n";

		}

		result += indent + "</OnEvent>\r\n";
		return result;

	}

	/**
	 * Replaces the attribute list by the given values
	 */
	public void setAttributes(EventAttribute[] attributes) {

		this.attributes.clear();

		Collections.addAll(this.attributes, attributes);

	}

	/**
	 * Releases the owner and the attributes.
	 */
	public void clear() {

		owner = null;
		attributes.clear();

	}

	public void setValueOp(String valueOp) {
		this.valueOp = valueOp;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * @return A copy of the attribute list
	 */
	public EventAttribute[] getAttributes() {

		// Elements are cloned, so callers can change them without touching this handler.
		EventAttribute[] result = new EventAttribute[attributes.size()];

		for (int i = 0; i < attributes.size(); i++) {

			result[i] = attributes.get(i).clone();

		}

		return result;

	}

	@Override
	public OnEvent clone() {

		OnEvent result = new OnEvent(owner);
		result.sender = this.sender;
		result.property = this.property;
		result.operation = this.operation;
		result.valueOp = this.valueOp;
		result.value = this.value;
		// The attribute objects are shared with the source, not cloned as in getAttributes.
		result.attributes.addAll(this.attributes);

		return result;

	}

	public String getValueOp() {
		return valueOp;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getOperation() {
		return operation;
	}

	public String getProperty() {
		return property;
	}

    public Widget getOwner() {
        return owner;
    }
}
