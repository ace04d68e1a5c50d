/*
 * Form for an OpenHabGateway. It adds an editable rest path field and a read-only uuid field under
 * the base fields, and presets the port to 8080. reset loads both fields from the gateway, isValid
 * requires the rest path to start with "/", and commit writes back only the rest path.
 */
package ch.cec.ircontrol.openhab;

import android.widget.EditText;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.gateway.GatewayEditorBase;

public class OpenHabGatewayEditor extends GatewayEditorBase {

    public EditText restPathEdit;
    public EditText uuidEdit;

    public OpenHabGatewayEditor(OpenHabGateway gateway) {
        super(gateway);
    }

    @Override
    public void attach(FormBuilder builder) {
        super.attach(builder);

        // add special controls
        builder.addSimpleLabel("Rest Path");
        restPathEdit = builder.addEditText(FormBuilder.InputKind.text);
        builder.nextRow();

        builder.addSimpleLabel("Uuid");
        uuidEdit = builder.addEditText(FormBuilder.InputKind.noteditable);
        builder.nextRow();

        // preset the default port
        getPortField().setText(Integer.toString(OpenHabGateway.getDefaultPort()));
    }

    @Override
    public boolean isValid() {
        // For example, "/rest" passes, while "rest" or an empty field fails before the base checks
        // run.
        if (!restPathEdit.getText().toString().startsWith("/")) {
            return false;
        }
        return super.isValid();

    }

    @Override
    public void reset() {
        super.reset();
        OpenHabGateway gateway = (OpenHabGateway) this.getDevice();
        restPathEdit.setText(gateway.getRestPath());
        uuidEdit.setText(gateway.getUuid());
    }

    @Override
    public void commit() {
        super.commit();
        OpenHabGateway gateway = (OpenHabGateway) this.getDevice();
        gateway.setRestPath(restPathEdit.getText().toString());
    }

}
