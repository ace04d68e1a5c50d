/*
 * Binds one OnEvent handler to a row-based form. attach builds the fields, reset copies the
 * handler into them, commit writes them back, and isValid is the form's check. The wizard behind
 * the lupe only fills the sender, property and value fields; nothing reaches the handler until
 * commit runs. The store given to the wizard falls back to the SetupDataManager instance when none
 * was set.
 */
package ch.cec.ircontrol.event;

import android.view.View;
import android.widget.EditText;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.event.OnEvent.EventAttribute;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.EventHandlerWizard;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Form for one event handler (OnEvent) of a widget: the sender and property it listens to, the
 * value it reacts to ("not": every other value), an optional operation such as macro "name", and
 * the widget attribute it sets ("#value" stands for the reported value). The lupe next to the
 * sender opens the EventHandlerWizard, which fills sender, property and value from the
 * properties the system, the devices, the targets and the page's controls report.
 */
public class EventEditor implements EditItem {

	/**
	 * The model being edited; only commit writes to it.
	 */
	private final OnEvent handler;
	private EditMode editState;
	private Repository deviceStore;

	private EditText senderField;
	private EditText propertyField;
	private ComboBox valueOpField;
	private EditText valueField;
	private EditText operationField;
	private EditText attributeIdField;
	private EditText attributeValueField;

	public EventEditor(OnEvent handler) {
		this.handler = handler;
	}

	@Override
	public void attach(FormBuilder form) {
		// Registers this item as the form's validator, so the form checks isValid.
		form.setValidator(this);
		form.addSimpleLabel("Sender");
		senderField = form.addEditText(InputKind.text);
		form.addLupeInline().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// A new wizard is built on every click, so each one starts without a previous
				// selection.
				EventHandlerWizard wizard = new EventHandlerWizard(IRControlApplication.getCurrentActivity(), "Event Source") {
					@Override
					public void onDismiss() {
						// read before the wizard forgets its value; a cancelled wizard has none
						if (getPropertyValue() != null && getEventDescriptor() != null) {
							// Overwrites whatever was typed into these three fields.
							senderField.setText(getEventDescriptor().getSenderId());
							propertyField.setText(getEventDescriptor().getPropertyName());
							valueField.setText(getPropertyValue());
						}
						super.onDismiss();
					}
				};
				// Goes through getDeviceStore, not the field, so an unset store becomes the
				// SetupDataManager instance.
				wizard.setDeviceStore(getDeviceStore());
				wizard.show();
			}
		});
		form.nextRow();
		form.addSimpleLabel("Property");
		propertyField = form.addEditText(InputKind.text);
		form.nextRow();
		form.addSimpleLabel("Value");
		valueOpField = form.addComboBoxInline();
		// Only two choices. commit stores "not" for "not" and an empty operator for anything else.
		valueOpField.setInput(new String[] { "is", "not" });
		form.nextRow();
		form.addSimpleLabel("");
		valueField = form.addEditText(InputKind.text);
		form.nextRow();
		form.addSimpleLabel("Operation");
		operationField = form.addEditText(InputKind.text);
		form.nextRow();
		form.addSimpleLabel("Attribute");
		attributeIdField = form.addEditText(InputKind.text);
		form.nextRow();
		form.addSimpleLabel("Set to");
		attributeValueField = form.addEditText(InputKind.text);
		form.nextRow();
		// Initial choice, shown until reset loads the handler's operator.
		valueOpField.setSelectedItem("is");
	}

	/**
	 * A handler needs the property it listens to.
	 */
	@Override
	public boolean isValid() {
		// Text is trimmed first, so whitespace alone fails. Returns false before attach has
		// created the field.
		return propertyField != null && propertyField.getText().toString().trim().length() > 0;
	}

	@Override
	public void reset() {
		// Must run after attach, since every field is dereferenced. Null handler values show as
		// empty text.
		senderField.setText(handler.getSender() == null ? "" : handler.getSender());
		propertyField.setText(handler.getProperty() == null ? "" : handler.getProperty());
		// Any other operator, including null or empty, shows as "is".
		valueOpField.setSelectedItem("not".equals(handler.getValueOp()) ? "not" : "is");
		valueField.setText(handler.getValue() == null ? "" : handler.getValue());
		operationField.setText(handler.getOperation() == null ? "" : handler.getOperation());
		EventAttribute[] attributes = handler.getAttributes();
		// Only the first attribute is editable. With none, the attribute fields keep their earlier
		// text.
		if (attributes.length > 0) {
			attributeIdField.setText(attributes[0].getId());
			attributeValueField.setText(attributes[0].getValue());
		}
	}

	/**
	 * An empty sender or value is stored as "#null", which matches any. The first attribute is
	 * replaced by the edited one; further attributes the handler has are kept.
	 */
	@Override
	public void commit() {
		String sender = senderField.getText().toString().trim();
		handler.setSender(sender.length() == 0 ? "#null" : sender);
		handler.setProperty(propertyField.getText().toString().trim());
		// "is" is stored as an empty operator, not as the word "is".
		handler.setValueOp("not".equals(valueOpField.getSelectedItem()) ? "not" : "");
		// Unlike sender and property, the value is not trimmed. A value of spaces is kept, and
		// only a truly empty one becomes "#null".
		String value = valueField.getText().toString();
		handler.setValue(value.length() == 0 ? "#null" : value);
		// Stored exactly as typed, an empty string included.
		handler.setOperation(operationField.getText().toString());
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and can't
		// remove.
		ArrayList<EventAttribute> attributes = new ArrayList<EventAttribute>(Arrays.asList(handler.getAttributes()));
		if (attributes.size() > 0) {
			attributes.remove(0);
		}
		String id = attributeIdField.getText().toString().trim();
		// An empty attribute id removes the first attribute without putting anything in its place.
		if (id.length() > 0) {
			attributes.add(0, handler.createAttribute(id, attributeValueField.getText().toString()));
		}
		handler.setAttributes(attributes.toArray(new EventAttribute[attributes.size()]));
	}

	@Override
	public EditMode getEditState() {
		return editState;
	}

	@Override
	public void setEditState(EditMode editState) {
		this.editState = editState;
	}

	@Override
	public OnEvent getModel() {
		return handler;
	}

	public Repository getDeviceStore() {
		return deviceStore == null ? SetupDataManager.getInstance() : deviceStore;
	}

	public void setDeviceStore(Repository deviceStore) {
		this.deviceStore = deviceStore;
	}
}
