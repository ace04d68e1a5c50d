/*
 * Editor for a hub gateway that adds a read-only uuid row and warning views to the TCP gateway
 * form. reset loads the uuid and shows the description as a warning when the hub reports one.
 * commit writes the field back through setUuid.
 */
package ch.cec.ircontrol.harmony;

import android.widget.EditText;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.gateway.TcpGatewayEditor;

public class HubSettingsForm extends TcpGatewayEditor {
    private HarmonyGateway hub;
    private EditText uuidField;

    public HubSettingsForm(HarmonyGateway hub) {
        super(hub);
        this.hub = hub;
    }

    @Override
    public void attach(FormBuilder builder) {
        super.attach(builder);
        builder.addSimpleLabel("uuid");
        uuidField = builder.addEditText(FormBuilder.InputKind.noteditable);
        // Disabled so the uuid is shown but not edited; commit still writes back its text, which
        // holds the value reset loaded.
        uuidField.setEnabled(false);
        builder.nextRow();
        addWarningViews(builder);
    }

    @Override
    public void reset() {
        super.reset();
        uuidField.setText(hub.getUuid());
        if (hub.hasWarning()) {
            showWarning(hub.getDescription());
        }
    }

    @Override
    public void commit() {
        super.commit();
        hub.setUuid(uuidField.getText().toString());
    }
}
