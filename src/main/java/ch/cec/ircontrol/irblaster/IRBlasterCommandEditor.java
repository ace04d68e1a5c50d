/*
 * Builds and drives the form that edits one infrared command for an IR blaster target. The form
 * offers two ways to describe a signal: numeric device, subdevice and function codes with either a
 * toggle or extras, or a raw ccf string. attach must run first, since it creates every field the
 * other methods read. reset copies the command into the fields and commit writes them back.
 * isValid refreshes which fields are enabled before it checks them, so the numeric route and the
 * ccf route lock each other out each time validation runs.
 */
package ch.cec.ircontrol.irblaster;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;

public class IRBlasterCommandEditor extends CommandEditor {
    protected EditText deviceField;
    protected EditText subdeviceField;
    protected EditText functionField;
    protected TextView toggleLabel;
    protected CheckBox toggleBox;
    protected EditText ccfField;
    protected EditText extrasField;
    protected TextView extrasLabel;
    /**
     * The command being edited, kept with its IrCommand type so reset and commit can reach the
     * number, extras, toggle and ccf accessors.
     */
    private IrCommand command;

    protected IRBlasterCommandEditor(IrCommand model) {
        super(model);
        this.command = model;
    }

    /**
     * Keeps the two input routes apart. Once ccf holds text, device, subdevice, function, toggle
     * and extras are disabled, while any numeric entry or a checked toggle disables ccf. If both
     * routes are filled, every one of these fields ends up disabled.
     */
    private void updateEnabled() {
        boolean numbersSet = deviceField.getText().length() > 0 || subdeviceField.getText().length() > 0 || functionField.length() > 0 || toggleBox.isChecked();
        boolean ccfFilled = ccfField.getText().length() > 0;
        deviceField.setEnabled(!ccfFilled);
        subdeviceField.setEnabled(!ccfFilled);
        functionField.setEnabled(!ccfFilled);
        toggleBox.setEnabled(!ccfFilled);
        extrasField.setEnabled(!ccfFilled);
        // Extras is cleared, not just disabled, so commit stores null extras for a command that
        // uses ccf.
        if (ccfFilled && extrasField.getText().length() > 0) {
            extrasField.setText("");
        }
        ccfField.setEnabled(!numbersSet);
    }

    @Override
    public void attach(FormBuilder formBuilder) {
        super.attach(formBuilder);
        formBuilder.addSimpleLabel("Device");
        deviceField = formBuilder.addEditText(FormBuilder.InputKind.number);
        deviceField.setInputType(InputType.TYPE_CLASS_NUMBER);
        deviceField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        formBuilder.nextRow();
        formBuilder.addSimpleLabel("Subdevice");
        subdeviceField = formBuilder.addEditText(FormBuilder.InputKind.number);
        subdeviceField.setInputType(InputType.TYPE_CLASS_NUMBER);
        subdeviceField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        formBuilder.nextRow();
        formBuilder.addSimpleLabel("Function");
        functionField = formBuilder.addEditText(FormBuilder.InputKind.number);
        functionField.setInputType(InputType.TYPE_CLASS_NUMBER);
        functionField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        formBuilder.nextRow();
        // Extras starts hidden. showExtras later hides the toggle and shows extras, so the form
        // offers one or the other.
        extrasLabel =  formBuilder.addSimpleLabel("Extras");
        extrasField = formBuilder.addEditText(FormBuilder.InputKind.text);
        extrasLabel.setVisibility(View.INVISIBLE);
        extrasField.setVisibility(View.INVISIBLE);
        formBuilder.addVerticalSpace(0);
        toggleLabel = formBuilder.addSimpleLabel("Toggle");
        toggleBox = formBuilder.addCheckBoxInline();
        formBuilder.nextRow();
        formBuilder.addSimpleLabel("ccf");
        ccfField = formBuilder.addEditText(FormBuilder.InputKind.ccf);
        formBuilder.nextRow();
        // The form switches from toggle to extras only when the target's protocol definition
        // supplies default extras, and the extras field is prefilled with those defaults.
        Device2 remote = command.getRemote();
        if (remote instanceof IRBlasterDevice) {
            IRBlasterDevice irRemote = (IRBlasterDevice) remote;
            String pName = irRemote.getProtocol();
            ProtocolDefinition definition = DeviceStore.getInstance().getModule(pName);
            if (definition != null && definition.getDefaultExtras() != null) {
                showExtras(definition.getDefaultExtras());
            }

        }
    }

    /**
     * The toggle box is only hidden, not cleared, so its checked state still goes into commit.
     */
    protected void showExtras(String value) {
        toggleLabel.setVisibility(View.INVISIBLE);
        toggleBox.setVisibility(View.INVISIBLE);
        extrasLabel.setVisibility(View.VISIBLE);
        extrasField.setVisibility(View.VISIBLE);
        extrasField.setText(value);
    }

    @Override
    public boolean isValid() {
        updateEnabled();
        // Rules: with neither ccf nor device there is nothing to send, and a device number without
        // a function is incomplete. For example, device 7 with an empty function fails, while a
        // ccf with an empty device passes on to the parent check. Subdevice may stay empty.
        if (ccfField.getText().length() == 0 && deviceField.getText().length() == 0) {
            return false;
        } else if (deviceField.getText().length() > 0 && functionField.getText().length() == 0) {
            return false;
        }
        return super.isValid();
    }

    @Override
    public void reset() {
        super.reset();
        // A null number leaves the field as it is rather than clearing it.
        if (command.getDevice() != null)
            deviceField.setText(Integer.toString(command.getDevice()));
        if (command.getSubdevice() != null)
            subdeviceField.setText(Integer.toString(command.getSubdevice()));
        if (command.getFunction() != null)
            functionField.setText(Integer.toString(command.getFunction()));
        if (command.getExtras() != null) {
            extrasField.setText(command.getExtras());
        }
        toggleBox.setChecked(command.isToggle());
        ccfField.setText(command.getCcf());
    }

    @Override
    public void commit() {
        super.commit();
        // An empty field stores null rather than zero. The digit-only key listener means parseInt
        // can only fail on a value beyond int range.
        if (deviceField.getText().length() == 0) {
            command.setDevice((Integer) null);
        } else {
            command.setDevice(Integer.parseInt(deviceField.getText().toString()));
            // Setting a device number discards any stored IR sequence on the command.
            command.setIrSequence((byte[]) null);
        }
        if (subdeviceField.getText().length() == 0) {
            command.setSubdevice((Integer) null);
        } else {
            command.setSubdevice(Integer.parseInt(subdeviceField.getText().toString()));
        }
        if (functionField.getText().length() == 0) {
            command.setFunction((Integer) null);
        } else {
            command.setFunction(Integer.parseInt(functionField.getText().toString()));
        }
        // Empty extras are stored as null, while ccf is stored as typed, including an empty
        // string.
        command.setExtras(extrasField.getText().length() == 0 ? null : extrasField.getText().toString());
        command.setToggle(toggleBox.isChecked());
        command.setCcf(ccfField.getText().toString());
    }

    @Override
    public IrCommand getCommand() {
        // Builds a separate command with no remote from the current device, subdevice and function
        // fields and the id. Toggle, extras and ccf are not carried over, and the edited command
        // is left unchanged.
        IRBlasterCommand result = new IRBlasterCommand((Device2) null);
        if (deviceField.getText().length() == 0) {
            result.setDevice((Integer) null);
        } else {
            result.setDevice(Integer.parseInt(deviceField.getText().toString()));
        }
        if (subdeviceField.getText().length() == 0) {
            result.setSubdevice((Integer) null);
        } else {
            result.setSubdevice(Integer.parseInt(subdeviceField.getText().toString()));
        }
        if (functionField.getText().length() == 0) {
            result.setFunction((Integer) null);
        } else {
            result.setFunction(Integer.parseInt(functionField.getText().toString()));
        }
        result.setId(getIdText());
        return result;
    }
}
