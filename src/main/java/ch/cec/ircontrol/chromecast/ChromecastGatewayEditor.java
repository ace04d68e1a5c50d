/*
 * Edit form for a Chromecast gateway: adds a read-only uuid row to the common gateway form and
 * fills it from the gateway.
 */
package ch.cec.ircontrol.chromecast;

import android.widget.EditText;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.gateway.GatewayEditor;

public class ChromecastGatewayEditor extends GatewayEditor {
    private ChromecastGateway gateway;
    private EditText uuidField;

    public ChromecastGatewayEditor(ChromecastGateway gateway) {
        super(gateway);

        this.gateway = gateway;
    }

    @Override
    public void attach(FormBuilder builder) {
        super.attach(builder);
        // On each attach the port field is pre-filled with the Cast default.
        this.getPortField().setText(Integer.toString(ChromecastGateway.getDefaultPort()));
        builder.addSimpleLabel("uuid");
        uuidField = builder.addEditText(FormBuilder.InputKind.noteditable);
        uuidField.setEnabled(false);
        builder.nextRow();
    }

    @Override
    public void reset() {
        super.reset();
        this.uuidField.setText(gateway.getUuid());
    }
}
