/*
 * Base form for editing a Device2. attach adds Name and ID fields, plus a device row in edit mode;
 * reset loads the target's values into them, isValid checks them, and commit writes them back
 * after marking the target dirty. attach must run first because it creates the fields the other
 * methods use. The edit mode is stored on the model, and subclasses build new targets in
 * createTarget from the typed id and the gateway passed to setGateway.
 */
package ch.cec.ircontrol.device;

import android.widget.EditText;

import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;

public abstract class TargetEditor implements EditItem {
	protected EditText nameField;
	protected EditText idField;
	protected EditText readonlyDeviceField;
	protected ComboBox deviceSelector;
	private Device2 target;
	private Repository repository;
	private BaseGateway2 gateway;

	public TargetEditor(Device2 target) {
		this.target = target;
	}

	@Override
	public void attach(FormBuilder builder) {
		builder.addSimpleLabel("Name");
		nameField = builder
				.addEditText(FormBuilder.InputKind.text);
		builder.setFocusStyle(nameField, true);
		builder.nextRow();
		builder.addSimpleLabel("ID");
		idField = builder
				.addEditText(FormBuilder.InputKind.id);
		// The ID can be typed only while creating; in other modes the field is disabled.
		if (getEditState() != EditMode.create) {
			idField.setEnabled(false);
		} else {
			builder.setFocusStyle(idField, true);
		}
		builder.nextRow();
		// A gateway the repository knows is shown read-only. Otherwise the user picks one in a
		// combo box, which isValid and commit then check.
		if(getEditState()==EditMode.edit){
		builder.addSimpleLabel("Device");
		if (getRepository().findGateway(target.getGateway()) != null) {
			readonlyDeviceField = builder
					.addEditText(FormBuilder.InputKind.noteditable);
			readonlyDeviceField.setEnabled(false);
		} else {
			deviceSelector = builder
					.addComboBoxInline();
			builder.setFocusStyle(deviceSelector, true);
		}
		builder.nextRow();
		}
	}

	public void copyCommands(Device2 newTarget) {

		Command[] commands = target.getCommands();
		for (Command command : commands) {
			Command newCommand = command.clone();
			newTarget.addCommand(newCommand);

		}

	}

	public void setGateway(BaseGateway2 gateway) {
		this.gateway = gateway;
	}

	public void setIdFieldEnabled(boolean enabled) {
		idField.setEnabled(enabled);
		idField.setBackgroundResource(enabled ? R.drawable.simpleeditmarkblack
				: R.drawable.simpleeditblack);
	}

	@Override
	public boolean isValid() {
		boolean ret = true;
		// An id is rejected if it is empty or if the repository holds a different Device2 under
		// it; the edited target may keep its own id.
		if (idField.length() == 0) {
			return false;
		} else if (idField.length() > 0) {
			Device2 existingDevice = getRepository().getControl(
					idField.getText().toString(), Device2.class);
			if (existingDevice != null && !existingDevice.equals(target)) {
				return false;
			}
		}

		if (nameField.length() == 0) {
			return false;
		}
		// When the combo box exists, its selection must be a BaseGateway2.
		if (deviceSelector != null) {
			Object obj = deviceSelector.getSelectedItem();
			ret = obj != null && obj instanceof BaseGateway2;
		}

		return ret;
	}

	@Override
	public void reset() {
		nameField.setText(target.getStoredName());
		idField.setText(target.getId());
		if (readonlyDeviceField != null) {
			// readonlyDeviceField exists only when attach found this gateway. Its id is shown when
			// its name is empty.
			BaseGateway2 gw = getRepository().findGateway(target.getGateway());
			readonlyDeviceField
					.setText(StringUtils.isEmpty(gw.getName()) ? gw.getId() : gw
							.getName());
		} else if (deviceSelector != null) {
			// Offers only the gateways the repository lists for this target's class.
			BaseGateway2[] items = getRepository().getGatewaysForControlType(
					target.getClass());
			deviceSelector.setInput(items);
		}
	}

	@Override
	public void commit() {
		// Marks the target dirty before overwriting name and id. The gateway changes only when the
		// combo selection is a BaseGateway2.
		applyChanges();
		target.setName(nameField.getText().toString());
		target.setId(idField.getText().toString());
		if (deviceSelector != null) {
			Object obj = deviceSelector.getSelectedItem();
			if (obj instanceof BaseGateway2) {
				target.setGateway(((BaseGateway2) obj).getId());
			}
		}
	}

	public abstract Device2 createTarget();

	public Device2 getTarget() {
		return target;
	}

	public Repository getRepository() {
		// Falls back to the SetupDataManager instance while no repository is set.
		return repository == null ? SetupDataManager.getInstance()
				: repository;
	}

	public BaseGateway2 getGateway() {
		return gateway;
	}

	@Override
	public EditMode getEditState() {
		return getModel().getEditMode();
	}

	@Override
	public Device2 getModel() {
		return target;
	}

	public String getIdText() {
		return idField.getText().toString();
	}

	public void applyChanges() {
		target.markDirty();
	}

	@Override
	public void setEditState(EditMode editState) {
		this.getModel().setEditMode(editState);
	}

}
