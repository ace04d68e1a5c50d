/*
 * Wraps another ActionEditor and, for device commands, adds a hidden row with a hint and a check
 * box offering to change every reference with the same target on the page. Validation, reset, edit
 * state, icon and model are all passed straight to the wrapped editor, and device selection is
 * passed on only when that editor is a DeviceSelection. setDevice can show the row and record the
 * picked device's id. commit writes that id into the referenced command and copies the box into
 * changeAll, which callers then read with getCurrentId and isChangeAll.
 */
package ch.cec.ircontrol.data;

import android.view.View;
import android.widget.TextView;

import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.action.DeviceSelection;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.widget.ScreenLayout;

public class ChangeAllReferencesDecorator extends ActionEditor implements EditItem, DeviceSelection {
    /**
     * Device id of the command at construction time; it is assigned only in the constructor, so
     * getCurrentId keeps reporting the old target.
     */
    private String currentId;
    /**
     * Copied from the check box only in commit, so it stays false until then.
     */
    private boolean changeAll = false;
    private CheckBox checkBox;
    private TextView hintText;
    private ActionEditor inner;
    /**
     * The edited action seen as a DeviceCommand; set only when the wrapped editor's model is a
     * DeviceCommand, otherwise null.
     */
    private DeviceCommand reference;
    /**
     * Id written into reference on commit; starts as the construction-time id and is replaced by
     * the id of a device passed to setDevice when the hint row is shown.
     */
    private String originalId;

    public ChangeAllReferencesDecorator(ActionEditor editor, Action modifiedAction) {
        super(modifiedAction);
        this.inner = editor;
        if (editor.getModel() instanceof DeviceCommand) {
            reference = (DeviceCommand) modifiedAction;
            currentId = reference.getDevice();
            originalId = currentId;
        }
    }


    @Override
    public void attach(FormBuilder formBuilder) {
        // The wrapped editor lays out its own fields first, so the hint row lands below them; it
        // gets this decorator's device store after attaching.
        inner.attach(formBuilder);
        inner.setDeviceStore(getDeviceStore());
        formBuilder.nextRow();
        // Three columns: hint label, a narrow gap skipped below, and the check box; the label
        // column is 400 wide on large screens and 500 otherwise.
        if (ScreenLayout.isLargeScreen()) {
            formBuilder.setColumnWidths(new int[] {
                    400,
                    10,
                    100
            });
        } else {
            formBuilder.setColumnWidths(new int[]{500, 10, 100});
        }
        hintText = formBuilder.addSimpleLabel("Change all references with the same target on this page");
        hintText.setLines(2);

        // Height fits the two label lines: scaled 60 on large screens, 80 otherwise.
        formBuilder.setViewSize(hintText, 0, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 60 : 80));
        formBuilder.skipColumn();
        checkBox = formBuilder.addCheckBoxInline();
        formBuilder.nextRow();
        // Both stay hidden until setDevice makes them visible.
        hintText.setVisibility(View.INVISIBLE);
        checkBox.setVisibility(View.INVISIBLE);

    }

    @Override
    public void setCommandText(String commandText) {
    }

    @Override
    public boolean isValid() {
        return inner.isValid();
    }

    @Override
    public void reset() {
            inner.reset();
    }

    @Override
    public void commit() {
            inner.commit();
            // Runs after the wrapped editor's commit, so originalId is the value the referenced
            // command is left with.
            reference.setDevice(originalId);
            changeAll = checkBox.isChecked();
    }

    @Override
    public void setDevice(Device2 device) {
        // Ignored entirely when the wrapped editor offers no device selection, leaving the hint
        // row unchanged.
        if (inner instanceof DeviceSelection) {
            ((DeviceSelection) inner).setDevice(device);
            // Compares the command's stored device value with the Device2 passed in; when equals
            // is false, the row is shown and originalId takes the new device's id.
            if (reference.getDevice().equals(device)) {
                hintText.setVisibility(View.INVISIBLE);
                checkBox.setVisibility(View.INVISIBLE);
            } else {
                hintText.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.VISIBLE);
                originalId = device.getId();
            }
        }
    }

    @Override
    public Device2 getDevice() {
        // Returns null when the wrapped editor has no device selection.
        if (inner instanceof DeviceSelection) {
            return ((DeviceSelection) inner).getDevice();
        }
        return null;


    }

    @Override
    public Class<? extends Device2>[] getDeviceTypes() {
        if (inner instanceof DeviceSelection) {
            return ((DeviceSelection) inner).getDeviceTypes();
        }
        return null;

    }

    @Override
    public int getIconResource() {
        return inner.getIconResource();
    }

    @Override
    public EditMode getEditState() {
        return inner.getEditState();
    }

    @Override
    public void setEditState(EditMode state) {
        inner.setEditState(state);
    }

    @Override
    public Action getModel() {
        return inner.getModel();
    }

    public String getCurrentId() {
        return currentId;
    }

    public boolean isChangeAll() {
        return changeAll;
    }
}
