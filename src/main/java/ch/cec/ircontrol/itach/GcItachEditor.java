/*
 * Form for creating or editing an iTach IR target. attach builds the module, port and protocol
 * inputs, and reset fills them from the model. commit writes them back to the model, and
 * createTarget builds a new GcItachTarget from the current form values. attach must run before the
 * other methods, because they all use the input fields it creates.
 */
package ch.cec.ircontrol.itach;

import android.widget.EditText;

import ch.cec.ircontrol.device.DeviceDescriptorFactory;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.SetupDataManager;

public class GcItachEditor extends DeviceDescriptorFactory {
	private EditText moduleInput;
	private EditText portInput;
	private ComboBox protocolInput;

	public GcItachEditor(GcItachTarget model) {
		super(model);
	}

	@Override
	public void attach(final FormBuilder editor) {
		super.attach(editor);

		// Add Editor component
		editor.addSimpleLabel("iTach Module");
		// Module and port start at "1" so a new target gets a usable default before reset
		// overwrites them from the model.
		moduleInput = editor.addEditText(FormBuilder.InputKind.number);
		editor.setFocusStyle(moduleInput, true);
		moduleInput.setText("1");
		editor.nextRow();

		editor.addSimpleLabel("iTach Port");
		portInput = editor.addEditText(FormBuilder.InputKind.number);
		editor.setFocusStyle(portInput, true);
		portInput.setText("1");
		editor.nextRow();

		// Add Editor component
		editor.addSimpleLabel("IR Protocol");
		protocolInput = editor.addComboBoxInline();
		protocolInput.setInput(SetupDataManager.getInstance().getTemplates());
		editor.nextRow();
	}

	public void selectProtocol(ProtocolDefinition pt)
	{
		protocolInput.setSelectedItem(pt);
	}

	@Override
	public boolean isValid() {
		// Only emptiness is checked here; the number input kind is what keeps the text numeric for
		// the Integer.parseInt calls in commit and createTarget.
		if (moduleInput.getText().length() == 0)
			return false;
		if (portInput.getText().length() == 0)
			return false;

		return super.isValid();
	}

	@Override
	public void reset() {
		super.reset();

		// The module and port fields are overwritten from the model on every reset, after
		// super.reset has restored the base fields.
		moduleInput.setText(Integer.toString(getModel().getModule()));
		portInput.setText(Integer.toString(getModel().getPort()));

		// The protocol is selected only when the model has a non-empty name and a matching
		// template exists; otherwise the combo box keeps whatever selection it already had.
		if ((getModel().getProtocol() != null) && (getModel().getProtocol().length()!=0))
		{
			ProtocolDefinition template = SetupDataManager.getInstance().getTemplate(getModel().getProtocol());
			if(template!=null)
				protocolInput.setSelectedItem(template);
		}
	}

	@Override
	public void commit() {
		super.commit();
		// Integer.parseInt throws on text that is not a number, so isValid should pass before
		// commit is called.
		getModel().setModule(Integer.parseInt(moduleInput.getText().toString()));
		getModel().setPort(Integer.parseInt(portInput.getText().toString()));
		ProtocolDefinition t=(ProtocolDefinition) protocolInput.getSelectedItem();
		// With no selection the protocol is stored as an empty string rather than null, and
		// identityToXml then writes no protocol element.
		if (t!=null)
			getModel().setProtocol(t.getName());
		else
			getModel().setProtocol("");
	}

	@Override
	public UdpDevice createTarget() {
		// The target is built from the form values rather than from the model, then given the id
		// and gateway from the base form and reset before it is returned.
		GcItachTarget target = new GcItachTarget();
		target.setModule(Integer.parseInt(moduleInput.getText().toString()));
		target.setPort(Integer.parseInt(portInput.getText().toString()));
		// The protocol is taken from the selected item's toString, whereas commit uses
		// ProtocolDefinition.getName.
		if ((protocolInput != null) && (protocolInput.getSelectedItem() != null))
			target.setProtocol(protocolInput.getSelectedItem().toString());
		
		target.setId(getIdText());
		target.setGateway(getGateway().getId());
		target.reset();
		return target;
	}

	@Override
	public GcItachTarget getModel() {
		return (GcItachTarget) super.getModel();
	}

	public String getSelectedProtocolName() {
		// Returns null when nothing is selected, so callers must check before using the name.
		Object item=protocolInput.getSelectedItem();
		if (item!=null)
			return item.toString();
		else
			return null;
	}
}
