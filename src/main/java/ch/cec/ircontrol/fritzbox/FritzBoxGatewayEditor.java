/*
 * Edits a FRITZ!Box gateway's credentials on top of the common gateway form: attach adds username
 * and password rows, reset loads the gateway's values into them, and commit writes the field texts
 * back. attach must run before reset or commit, because it creates the fields.
 */
package ch.cec.ircontrol.fritzbox;

import android.widget.EditText;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.gateway.GatewayEditor;

public class FritzBoxGatewayEditor extends GatewayEditor {

    private FritzBoxGateway gateway;
    private EditText usernameField;
    private EditText passwordField;

    public FritzBoxGatewayEditor(FritzBoxGateway gateway){
        super(gateway);
        this.gateway = gateway;
    }

    @Override
    public void attach(FormBuilder formBuilder) {
        super.attach(formBuilder);

        formBuilder.addSimpleLabel("Username");
        usernameField = formBuilder.addEditText(FormBuilder.InputKind.id);
        formBuilder.nextRow();

        formBuilder.addSimpleLabel("Password");
        passwordField = formBuilder.addEditText(FormBuilder.InputKind.password);
        formBuilder.nextRow();
    }

    @Override
    public void reset() {
        super.reset();
        usernameField.setText(gateway.getUsername());
        passwordField.setText(gateway.getPassword());
    }

    @Override
    public void commit() {
        super.commit();

        // Empty fields store empty strings, which FritzBoxGateway.toXmlFields leaves out of the
        // saved XML.
        gateway.setUsername(usernameField.getText().toString());
        gateway.setPassword(passwordField.getText().toString());
    }
}
