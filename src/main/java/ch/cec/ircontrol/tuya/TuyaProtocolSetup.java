/*
 * Abstract target editor that adds an IR protocol combo box filled with the SetupDataManager
 * templates. reset() preselects the template named by the model's protocol, and commit() writes
 * the chosen protocol's name back, or an empty string when nothing is chosen. attach() must run
 * first, since it creates the combo box.
 */
package ch.cec.ircontrol.tuya;

import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.SetupDataManager;

/**
 * Setup page to use generic tuya ir code
 */
public abstract class TuyaProtocolSetup extends TargetEditor {

    protected ComboBox protocolSelector;

    /**
     * Constructor.
     *
     * @param target gateway
     */
    public TuyaProtocolSetup(TuyaGatewayBase target) {
        super(target);
    }

    /**
     * Create the form
     *
     * @param builder form
     */
    @Override
    public void attach(FormBuilder builder) {
        super.attach(builder);
        builder.addSimpleLabel("IR Protocol");
        protocolSelector = builder.addComboBoxInline();
        protocolSelector.setInput(SetupDataManager.getInstance().getTemplates());
        builder.nextRow();
    }

    public void selectProtocol(ProtocolDefinition protocol) {
        protocolSelector.setSelectedItem(protocol);
    }

    /**
     * Set default values in setup page.
     */
    @Override
    public void reset() {
        super.reset();

        // A null or empty stored protocol, or a name with no matching template, leaves the combo
        // box selection as it is.
        if (getModel().getProtocol() != null && getModel().getProtocol().length() != 0) {
            ProtocolDefinition protocol = SetupDataManager.getInstance().getTemplate(getModel().getProtocol());
            if (protocol != null) {
                protocolSelector.setSelectedItem(protocol);
            }
        }
    }

    /**
     * Store current input in model.
     */
    @Override
    public void commit() {
        super.commit();
        ProtocolDefinition selected = (ProtocolDefinition) protocolSelector.getSelectedItem();
        if (selected != null) {
            getModel().setProtocol(selected.getProtocolName());
        } else {
            // The empty string clears the protocol, and identityToXml then writes no protocol
            // element.
            getModel().setProtocol("");
        }
    }

    /**
     * Get model data (data of current instance).
     *
     * @return model
     */
    @Override
    public TuyaGatewayBase getModel() {
        return (TuyaGatewayBase) super.getModel();
    }

    public String getSelectedProtocol() {
        Object rc = protocolSelector.getSelectedItem();
        if (rc != null) {
            // The text comes from toString() of the selected item, while commit() stores
            // getProtocolName().
            return rc.toString();
        } else {
            return null;
        }
    }
}
