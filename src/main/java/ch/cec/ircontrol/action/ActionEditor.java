/*
 * Base form editor that binds one Action to trigger, delay and state inputs. attach builds the
 * rows through a FormBuilder, reset copies the model into the inputs, and commit writes the inputs
 * back to the model. Subclasses add their own rows first and then call these methods through
 * super. attach must run before reset or commit, because both use the controls it creates.
 */
package ch.cec.ircontrol.action;

import android.widget.EditText;

import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.StringUtils;

public abstract class ActionEditor implements EditItem {

    private Action action;
    private EditText stateField;
    private Repository deviceStore;
    private EditText delayField;
    private ComboBox triggerSpinner;
    private FormBuilder editor;
    private EditMode editState;
    private String[] triggerOptions;
    private String defaultTrigger;

    public ActionEditor(Action action) {
        super();
        this.action = action;
    }

    public String getLabel(int index) {
        return "";
    }

    public void attach(FormBuilder edit) {
        this.editor = edit;
        edit.addSimpleLabel("Trigger");
        triggerSpinner = edit.addComboBoxInline();
        // The trigger combo is only enabled when options were set beforehand.
        if (triggerOptions!=null && triggerOptions.length > 0) {
            triggerSpinner.setEnabled(true);
            edit.setFocusStyle(triggerSpinner, true);
            triggerSpinner.setInput(triggerOptions);
        } else {
            triggerSpinner.setEnabled(false);
            edit.setFocusStyle(triggerSpinner, false);
        }
        edit.nextRow();
        edit.addSimpleLabel("Delay");
        delayField = edit.addEditText(FormBuilder.InputKind.number);
        edit.nextRow();
        edit.addSimpleLabel("State");
        stateField = edit.addEditText(FormBuilder.InputKind.text);
        edit.nextRow();
    }

    public void setDeviceStore(Repository deviceStore) {
        this.deviceStore = deviceStore;
    }

    /**
     * Can run before or after attach. Before, attach applies the stored options; after, the
     * existing combo box is refilled and enabled at once.
     */
    public void setTriggerOptions(String[] triggerOptions) {
        this.triggerOptions = triggerOptions;
        if (triggerSpinner!=null) {
            triggerSpinner.setInput(triggerOptions);
            triggerSpinner.setEnabled(true);
            editor.setFocusStyle(triggerSpinner, true);
        }
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Delay and state are only written when the model has a value, so otherwise the inputs keep
     * whatever text they already hold.
     */
    public void reset() {
        if (action.getTrigger()!=null && action.getTrigger().length() > 0 && triggerSpinner.isEnabled()) {
            triggerSpinner.setSelectedItem(action.getTrigger());
        } else {
            triggerSpinner.selectItem(0);
        }
    	if (action.getDelay() > 0) {
            delayField.setText(Integer.toString(action.getDelay()));
    	}
    	if (!StringUtils.isEmpty(action.getWidgetState())) {
    		stateField.setText(action.getWidgetState());
    	}
    }

    public void setDefaultTrigger(String localTrigger) {
        this.defaultTrigger = localTrigger;
    }

    /**
     * A selection equal to the default trigger is stored as null, which toXml then omits; for
     * example, with default "click", choosing "click" leaves no trigger attribute. An empty delay
     * gives 0, and an empty state gives null.
     */
    public void commit() {
        String item = (String) triggerSpinner.getSelectedItem();
        if (item != null && !item.equals(defaultTrigger)) {
                action.setTrigger(item);
        } else {
            action.setTrigger(null);
        }
        action.setDelay(delayField!=null? 
                (delayField.length() > 0 ? Integer.parseInt(delayField.getText().toString()) : 0): 0);
        action.setWidgetState(stateField.getText() != null && stateField.getText().length() > 0 ? stateField
                .getText().toString() : null);
    }

    /**
     * Without an explicit store, the SetupDataManager singleton is used.
     */
    public Repository getDeviceStore() {
        return deviceStore==null? SetupDataManager.getInstance(): deviceStore;
    }

    public abstract int getIconResource();

    public EditMode getEditState() {
        return editState;
    }

    public Action getModel() {
        return action;
    }

    public void setEditState(EditMode create) {
        this.editState = create;
    }

}
