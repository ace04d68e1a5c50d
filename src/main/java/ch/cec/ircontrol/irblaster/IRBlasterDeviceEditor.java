/*
 * Extends the generic target form with a combo box for choosing the IR protocol of an
 * IRBlasterDevice. The choices come from the setup data templates. reset selects the template that
 * matches the model's protocol name, and commit stores the selected template's name back, or an
 * empty string when nothing is selected.
 */
package ch.cec.ircontrol.irblaster;

import ch.cec.ircontrol.device.DeviceDescriptorFactory;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.SetupDataManager;

public class IRBlasterDeviceEditor extends DeviceDescriptorFactory {
    private ComboBox protocolBox;

    public IRBlasterDeviceEditor(IRBlasterDevice model) {
        super(model);
    }

    @Override
    public IRBlasterDevice getModel() {
        return (IRBlasterDevice) super.getModel();
    }

    @Override
    public void attach(FormBuilder builder) {
        super.attach(builder);
        builder.addSimpleLabel("IR Protocol");
        protocolBox = builder.addComboBoxInline();
        protocolBox.setInput(SetupDataManager.getInstance().getTemplates());
        builder.nextRow();
    }

    @Override
    public void reset() {
        super.reset();
        // An empty protocol, or one with no matching template, leaves the combo box selection as
        // it is.
        if (getModel().getProtocol() != null && getModel().getProtocol().length() != 0) {
            ProtocolDefinition selection = SetupDataManager.getInstance().getTemplate(getModel().getProtocol());
            if (selection != null) {
                protocolBox.setSelectedItem(selection);
            }
        }
    }

    @Override
    public void commit() {
        super.commit();
        ProtocolDefinition selection = (ProtocolDefinition) protocolBox.getSelectedItem();
        if (selection != null) {
            getModel().setProtocol(selection.getName());
        } else {
            getModel().setProtocol("");
        }
    }

    @Override
    public UdpDevice createTarget() {
        IRBlasterDevice device = new IRBlasterDevice();
        // protocolBox is null until attach has run, and in that case the new device keeps no
        // protocol.
        if (protocolBox != null && protocolBox.getSelectedItem() != null) {
            device.setProtocol(protocolBox.getSelectedItem().toString());
        }
        // Id and gateway come from the form, and reset is called last on the finished device.
        device.setId(getIdText());
        device.setGateway(getGateway().getId());
        device.reset();
        return device;
    }
}
