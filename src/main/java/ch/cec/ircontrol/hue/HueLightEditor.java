/*
 * Form editor for a HueLightAction: attach builds the command, state, color, brightness, hue and
 * saturation widgets, reset copies the action's values into them and commit writes them back.
 * syncFields runs on text changes; it keeps color apart from hue and saturation and locks every
 * value field for the getstate command. The device is looked up from the action's id when the
 * editor is built and can be replaced through setDevice; it feeds the command picker and commit.
 * The command field exists only outside create mode, so reset, commit, isValid and setCommandText
 * check it for null.
 */
package ch.cec.ircontrol.hue;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.trial.R;

import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.DeviceSelection;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.dialogs.ColorDialog;
import ch.cec.ircontrol.setup.dialogs.ListSelectDialog;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

public class HueLightEditor extends ActionEditor implements DeviceSelection {

    private EditText commandField;
    private EditText hueField;
    private EditText saturationField;
    private EditText brightnessField;
    private EditText colorField;
    private ComboBox stateSpinner;
    private HueLightAction action;
    private Device2 device;
    /**
     * True while syncFields runs; its own setText calls fire the text watchers again, and the flag
     * makes those nested calls return at once.
     */
    private boolean updating = false;


    public HueLightEditor(HueLightAction action) {
        super(action);

        this.action = action;
        // Null when the store has no device with this id; then the command picker opens nothing
        // and commit keeps the action's device.
        this.device = getDeviceStore().getControlById(action.getDevice());
    }

    private void syncFields() {
        if (updating) {
            return;
        }

        updating = true;

        // For the getstate command the state is set to not_set and every value field is emptied
        // and disabled.
        if ("getstate".equals(commandField.getText().toString())) {
            stateSpinner.setSelectedItem(PowerState.not_set);
            stateSpinner.setEnabled(false);

            colorField.setText("");
            colorField.setEnabled(false);

            hueField.setText("");
            hueField.setEnabled(false);

            saturationField.setText("");
            saturationField.setEnabled(false);

            brightnessField.setText("");
            brightnessField.setEnabled(false);
        } else { //Color and hue/saturation can not be set at the same time

            // Example: typing a color empties and disables hue and saturation; typing a hue or
            // saturation empties and disables color. Brightness and state are left alone in these
            // two branches.
            if (colorField.getText().length() > 0) {
                if (hueField.isEnabled()) {
                    hueField.setEnabled(false);
                    hueField.setText("");
                }

                if (saturationField.isEnabled()) {
                    saturationField.setEnabled(false);
                    saturationField.setText("");
                }
            } else if (hueField.getText().length() > 0 || saturationField.getText().length() > 0) {
                if (colorField.isEnabled()) {
                    colorField.setEnabled(false);
                    colorField.setText("");
                }
            } else { //If all are empty, enable them

                // Only when color, hue and saturation are all empty are the fields enabled again,
                // which also lifts the getstate lock once the command changes, since that lock
                // emptied them.
                stateSpinner.setEnabled(true);

                colorField.setEnabled(true);

                hueField.setEnabled(true);

                saturationField.setEnabled(true);

                brightnessField.setEnabled(true);
            }
        }

        updating = false;
    }

    /**
     * Index 0 is the device name (null without a device), 1 the command, 2 the state's label; any
     * other index goes to the superclass.
     */
    @Override
    public String getLabel(int index) {
        if (index == 0) {
            return getDeviceName();
        }
        if (index == 1) {
            return action.getCommand();
        }
        if (index == 2) {
            return action.getState().label;
        }
        return super.getLabel(index);
    }

    @Override
    public void attach(final FormBuilder builder) {
        // Outside create mode the command can be edited and picked from a list; in create mode the
        // action's command is shown read-only.
        builder.addSimpleLabel("Command");
        if (!EditMode.create.equals(getEditState())) {
            commandField = builder.addEditText(FormBuilder.InputKind.id);
            builder.setFocusStyle(commandField, true);

            ImageButton lupe = builder.addLupeInline();

            builder.nextRow();

            commandField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable ed) {
                }

                @Override
                public void beforeTextChanged(CharSequence ed, int start, int end, int count) {
                }

                @Override
                public void onTextChanged(CharSequence ed, int start, int before, int count) {
                    syncFields();
                }
            });

            lupe.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    // Up to three dialogs can open one after another: the device's own commands
                    // whenever a device is set, plus setstate for an id ending in -selected, or
                    // setstate and fireLights for an id ending in -all.
                    if (device != null) {

                        Activity myActivity = IRControlApplication.getCurrentActivity();

                        ListSelectDialog dialog = new ListSelectDialog(myActivity, "Select Command",
                                ScreenLayout.applyScale(400), ScreenLayout.applyScale(135)) {

                            @Override
                            public void onOkClicked() {
                                // The chosen value is written before super.onOkClicked, and the
                                // setText runs syncFields through the command watcher.
                                commandField.setText(getSelectedValue().toString());
                                super.onOkClicked();
                            }
                        };

                        dialog.show();
                        dialog.addItems(device.getCommands());
                    }
                    if (device != null && device.getId().endsWith("-selected")) {
                        Activity currentActivity = IRControlApplication.getCurrentActivity();
                        ListSelectDialog dialog = new ListSelectDialog(currentActivity, "Select Command",
                                ScreenLayout.applyScale(400), ScreenLayout.applyScale(135)) {

                            @Override
                            public void onOkClicked() {
                                commandField.setText(getSelectedValue().toString());
                                super.onOkClicked();
                            }
                        };

                        dialog.show();
                        dialog.addItems(new Object[]{"setstate"});
                    }
                    if (device != null && device.getId().toString().endsWith("-all")) {
                        Activity currentActivity = IRControlApplication.getCurrentActivity();
                        ListSelectDialog dialog = new ListSelectDialog(currentActivity, "Select Command",
                                ScreenLayout.applyScale(400), ScreenLayout.applyScale(135)) {

                            @Override
                            public void onOkClicked() {
                                commandField.setText(getSelectedValue().toString());
                                super.onOkClicked();
                            }
                        };

                        dialog.show();
                        dialog.addItems(new Object[]{"setstate", "fireLights"});
                    }
                }
            });
        } else {
            builder.addTextEdit(action.getCommand()).setEnabled(false);
            builder.nextRow();
        }

        builder.addSimpleLabel("State");
        stateSpinner = builder.addComboBoxInline();
        stateSpinner.setInput(PowerState.values());
        builder.nextRow();

        builder.addSimpleLabel("Color");
        colorField = builder.addEditText(FormBuilder.InputKind.text);

        ImageButton lupe = builder.addLupeInline();

        builder.nextRow();

        // Color, hue and saturation sync in afterTextChanged, while the command field syncs in
        // onTextChanged.
        colorField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable ed) {
                syncFields();
            }

            @Override
            public void beforeTextChanged(CharSequence ed, int start, int end, int count) {
            }

            @Override
            public void onTextChanged(CharSequence ed, int start, int before, int count) {
            }
        });

        // The picker opens with the current color text, and on OK its choice is written to the
        // field, which syncFields then handles.
        lupe.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                Activity currentActivity = IRControlApplication.getCurrentActivity();
                ColorDialog colorPicker = new ColorDialog(currentActivity, ScreenLayout.applyScale(1000),
                        ScreenLayout.applyScale(170)) {

                    @Override
                    public void onOkClicked() {
                        super.onOkClicked();
                        colorField.setText(this.getSelectedColor());
                    }
                };

                colorPicker.show(colorField.getText().toString());
            }
        });

        // Brightness has no watcher; syncFields only enables or disables it, in the getstate and
        // all-empty cases.
        builder.addSimpleLabel("Brightness %");
        brightnessField = builder.addEditText(FormBuilder.InputKind.number);
        builder.nextRow();

        builder.addSimpleLabel("Color HUE");
        hueField = builder.addEditText(FormBuilder.InputKind.number);
        builder.nextRow();

        hueField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable ed) {
                syncFields();
            }

            @Override
            public void beforeTextChanged(CharSequence ed, int start, int end, int count) {
            }

            @Override
            public void onTextChanged(CharSequence ed, int start, int before, int count) {
            }
        });

        builder.addSimpleLabel("Saturation %");
        saturationField = builder.addEditText(FormBuilder.InputKind.number);
        builder.nextRow();

        saturationField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable ed) {
                syncFields();
            }

            @Override
            public void beforeTextChanged(CharSequence ed, int start, int end, int count) {
            }

            @Override
            public void onTextChanged(CharSequence ed, int start, int before, int count) {
            }
        });

        super.attach(builder);
    }

    @Override
    public void setDevice(Device2 device) {
        this.device = device;
    }

    /**
     * Ignored in create mode, where no command field exists.
     */
    @Override
    public void setCommandText(String command) {
        if (commandField != null)
            commandField.setText(command);
    }

    /**
     * Checks run in order: an empty command when the field exists, then attach not yet run
     * (stateSpinner null), then non-integer number text, then brightness outside 1 to 100.
     * Example: 0 and 101 fail, 100 passes and an empty brightness is allowed; hue and saturation
     * are only checked for being integers.
     */
    @Override
    public boolean isValid() {
        if (commandField != null && commandField.getText().length() == 0) {
            return false;
        }

        if (stateSpinner == null) {
            return false;
        }

        // A number field still accepts text that parseInt cannot read, for example a very long
        // digit string; such text is rejected as invalid.
        for (EditText field : new EditText[] { brightnessField, hueField, saturationField }) {
            if (field.getText().length() > 0 && !StringUtils.isInteger(field.getText().toString())) {
                return false;
            }
        }

        if (brightnessField.getText().length() > 0) {
            int brightness = Integer.parseInt(brightnessField.getText().toString());

            if (brightness <= 0 || brightness > 100) {
                return false;
            }
        }

        return super.isValid();
    }

    @Override
    public Class<? extends Device2>[] getDeviceTypes() {
        // Limits device selection to HueResource; Java cannot create a generic array, so a raw
        // Class array is cast with the warning suppressed.
        @SuppressWarnings("unchecked")
        Class<? extends Device2>[] classes = new Class[] {HueResource.class};

        return classes;
    }

    /**
     * @see ch.cec.ircontrol.action.ActionEditor#getIconResource()
     */
    @Override
    public int getIconResource() {
        return R.drawable.ktip;
    }

    @Override
    public void reset() {
        // The command and each optional value are set only when the action has one, so a missing
        // value leaves the field as it was rather than clearing it.
        super.reset();

        if (commandField != null) {
            if (action.getCommand() != null && action.getCommand().length() > 0) {
                commandField.setText(action.getCommand());
            }
        }

        stateSpinner.setSelectedItem(action.getState());

        // Each setText below fires the field watchers, so syncFields runs as color, hue,
        // saturation and brightness are filled in this order.
        if (action.getColor() != null) {
            colorField.setText(action.getColor());
        }

        if (action.getHue() != null) {
            hueField.setText(Integer.toString(action.getHue()));
        }

        if (action.getSaturation() != null) {
            saturationField.setText(Integer.toString(action.getSaturation()));
        }

        if (action.getBrightness() != null) {
            brightnessField.setText(Integer.toString(action.getBrightness()));
        }
    }

    @Override
    public void commit() {
        super.commit();

        // Without a device the action keeps its stored device id.
        if (device != null) {
            action.setDevice(device.getId());
        }

        if (commandField != null) {
            if (commandField.getText() != null && commandField.getText().length() > 0) {
                action.setCommand(commandField.getText().toString());
            }
        }

        action.setState((PowerState) stateSpinner.getSelectedItem());
        // Color is always written, as an empty string when the field is blank; contentXml leaves
        // an empty color out.
        action.setColor(colorField.getText().toString());

        // An empty hue or saturation writes null, so a value removed in the form is cleared;
        // parseInt relies on isValid having accepted the text.
        if (hueField.getText().length() > 0) {
            action.setHue(Integer.parseInt(hueField.getText().toString()));
        } else {
            action.setHue((Integer) null);
        }

        if (saturationField.getText().length() > 0) {
            action.setSaturation(Integer.parseInt(saturationField.getText().toString()));
        } else {
            action.setSaturation((Integer) null);
        }

        // Brightness follows the same rule; the conditional's type is Integer, so the null branch
        // is passed through without unboxing.
        action.setBrightness(brightnessField.getText().length() > 0 ? Integer.parseInt(brightnessField.getText().toString()) : null);
    }

    @Override
    public Device2 getDevice() {
        return device;
    }

    /**
     * Returns null when no device is set.
     */
    public String getDeviceName() {
        return device != null ? device.getName() : null;
    }
}
