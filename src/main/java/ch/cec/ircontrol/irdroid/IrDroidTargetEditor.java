/*
 * Form editor for an IrDroidTarget that adds a protocol combo box filled with the templates from
 * SetupDataManager. reset shows the model's protocol in the box, commit writes the chosen
 * template's id back to the model, and createTarget builds a new target from the form's id,
 * gateway and chosen protocol. attach must run before reset, commit or selectProtocol, since
 * protocolSelector is created there.
 */
package ch.cec.ircontrol.irdroid;

import ch.cec.ircontrol.device.DeviceDescriptorFactory;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.SetupDataManager;

public class IrDroidTargetEditor extends DeviceDescriptorFactory
{
    private ComboBox protocolSelector;

    public IrDroidTargetEditor(IrDroidTarget source)
    {
        super(source);
    }

    @Override
    public void attach(FormBuilder form)
    {
        super.attach(form);
        form.addSimpleLabel("IR Protocol");
        protocolSelector = form.addComboBoxInline();
        protocolSelector.setInput(SetupDataManager.getInstance().getTemplates());
        form.nextRow();
    }

    public void selectProtocol(ProtocolDefinition protocol)
    {
        protocolSelector.setSelectedItem(protocol);
    }

    @Override
    public void reset()
    {
        super.reset();
        // An id that matches no template leaves the box's current selection unchanged.
        if (getModel().getProtocol() != null && getModel().getProtocol().length() != 0)
        {
            ProtocolDefinition module = SetupDataManager.getInstance().getTemplate(getModel().getProtocol());
            if (module != null)
            {
                protocolSelector.setSelectedItem(module);
            }
        }
    }

    @Override
    public void commit()
    {
        super.commit();
        ProtocolDefinition module = (ProtocolDefinition)protocolSelector.getSelectedItem();

        if (module != null)
        {
            getModel().setProtocol(module.getId());
        }
        else
        {
            // An empty string marks that no template was selected.
            getModel().setProtocol("");
        }
    }

    @Override
    public UdpDevice createTarget()
    {
        IrDroidTarget target = new IrDroidTarget();
        // protocolSelector is null when attach has not run; the target is then built without a
        // protocol.
        if (protocolSelector != null && protocolSelector.getSelectedItem() != null)
        {
            // Here the item's toString() is stored, while commit stores getId().
            target.setProtocol(protocolSelector.getSelectedItem().toString());
        }

        target.setId(getIdText());
        target.setGateway(getGateway().getId());
        target.reset();
        return target;
    }

    @Override
    public IrDroidTarget getModel()
    {
        return ((IrDroidTarget)super.getModel());
    }

    public String getSelectedProtocol()
    {
        Object module = protocolSelector.getSelectedItem();
        if (module != null)
        {
            return (module.toString());
        }
        else
        {
            return (null);
        }
    }
}
