/*
 * Form for an IrTarget's device number, subdevice number and IR protocol. attach builds the fields
 * and must run first, since every other method reads them. reset copies the model's values into
 * the fields and commit writes them back. createTarget builds a separate IrTarget from the current
 * field contents without touching the model. The protocol is kept on the target as a template name
 * and turned back into a ProtocolDefinition through SetupDataManager.
 */
package ch.cec.ircontrol.device;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.SetupDataManager;

public class IrDeviceEditor extends TargetEditor {
	private EditText deviceField;
	private EditText subdeviceField;
	private ComboBox protocolSpinner;
	

	public IrDeviceEditor(IrTarget target) {
		super(target);
	}
	
	@Override
	public void attach(FormBuilder builder) {
		super.attach(builder);
		
		builder.addSimpleLabel("Device");
		deviceField = builder.addEditText(FormBuilder.InputKind.number);
		deviceField.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Allowing only digit keys keeps the text parseable by Integer.parseInt in commit and
		// createTarget, except for values beyond int range.
		deviceField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		builder.nextRow();
		
		builder.addSimpleLabel("Subdevice");
		subdeviceField = builder.addEditText(FormBuilder.InputKind.number);
		subdeviceField.setInputType(InputType.TYPE_CLASS_NUMBER);
		subdeviceField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		builder.nextRow();
		
		builder.addSimpleLabel("IR Protocol");		
		protocolSpinner = builder.addComboBoxInline();
		
		// The combo box holds the template objects themselves, so getSelectedItem later returns a
		// ProtocolDefinition.
		ProtocolDefinition[] templates = SetupDataManager.getInstance().getTemplates();
		
		protocolSpinner.setInput(templates);
		
		builder.nextRow();
	}
	
	public void setProtocol(ProtocolDefinition protocol) {
		protocolSpinner.setSelectedItem(protocol);
	}
	
	@Override
	public boolean isValid() {
		// A subdevice needs a device. For example, device empty with subdevice "3" is invalid,
		// while device "5" with subdevice empty passes on to the base check.
		if (subdeviceField.getText().length() > 0 && deviceField.getText().length() == 0) {
			return false;
		}
		return super.isValid();
	}
	
	@Override
	public void reset() {
		super.reset();
		// A null device or subdevice leaves the field as it is rather than clearing it.
		if (getModel().getDevice() != null) {
			deviceField.setText(Integer.toString(getModel().getDevice()));
		}
		if (getModel().getSubdevice() != null) {
			subdeviceField.setText(Integer.toString(getModel().getSubdevice()));
		}
		// An empty or unknown protocol name leaves the combo box selection unchanged.
		if (getModel().getProtocol() != null && getModel().getProtocol().length() != 0) {
			ProtocolDefinition template = SetupDataManager.getInstance().getTemplate(getModel().getProtocol());
			if (template != null) {
				protocolSpinner.setSelectedItem(template);
			}
		}
	}
	
	@Override
	public void commit() {
		super.commit();
		
		// An empty field stores null, not 0; the cast picks the Integer overload of setDevice.
		if (deviceField.getText().length() == 0) {
			getModel().setDevice((Integer)null);
		} else {
			getModel().setDevice(Integer.parseInt(deviceField.getText().toString()));
		}
		
		getModel().setSubdevice(subdeviceField.getText().length() == 0 ? null : Integer.parseInt(subdeviceField.getText().toString()));
		
		// With no selection the protocol is stored as "", which reset then skips instead of
		// looking it up.
		ProtocolDefinition template = (ProtocolDefinition)protocolSpinner.getSelectedItem();
		if (template != null) {
			getModel().setProtocol(template.getName());
		} else {
			getModel().setProtocol("");
		}
	}

	@Override
	public IrTarget createTarget() {
		// Gateway and id come from the base editor's fields, so the new target matches what commit
		// would produce without changing the model.
		IrTarget target = new IrTarget();
		target.setGateway(getGateway().getId());
		target.setId(getIdText());
		
		if (deviceField.getText().length() == 0) {
			target.setDevice((Integer)null);
		} else {
			target.setDevice(Integer.parseInt(deviceField.getText().toString()));
		}
		if (subdeviceField.getText().length() == 0) {
			target.setSubdevice((Integer)null);
		} else {
			target.setSubdevice(Integer.parseInt(subdeviceField.getText().toString()));
		}
		ProtocolDefinition template = (ProtocolDefinition)protocolSpinner.getSelectedItem();
		target.setProtocol(template != null ? template.getName() : "");
		return target;
	}
	
	@Override
	public IrTarget getModel() {
		return (IrTarget)super.getModel();
	}
	
	public String getSelectedProtocolName() {
		Object item = protocolSpinner.getSelectedItem();
		// Null when nothing is selected; otherwise the selected item's string form.
		return item != null ? item.toString() : null;
	}
}
