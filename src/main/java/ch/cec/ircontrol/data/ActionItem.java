/*
 * Wraps one Action as a row in the data transfer list, showing its target and, when the row is
 * disabled, a note naming what could not be found. getReferences supplies the bindings those notes
 * are read from. renameReferences rewrites the action's stored target in place when a gateway,
 * device, page or macro item is renamed. The item is always locked, so ApplyHandler opens
 * onDialogDismissed instead of an import check; that opens an ActionUpdateDialog on the action's
 * editor, which commits the edit when it closes.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.CommandAction.CommandType;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.action.PageAction;
import ch.cec.ircontrol.data.ControlBinding.TargetType;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.hue.HueLightAction;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;
import java.util.List;

public class ActionItem extends TransferItem {

    /**
     * The wrapped action; renameReferences changes it in place, and ActionUpdateDialog and
     * TargetUpdateTask read it directly after an edit.
     */
    Action action;

    public ActionItem(TransferItem parent, Action action) {
        super(parent);
        this.action = action;
    }

    @Override
    public void addContent(RelativeLayout h) {
        // Disabled rows get a fixed height before labels are added, 75 scaled units on large
        // screens and 100 otherwise; only disabled rows get the extra note label further down.
        if (!isEnabled()) {
            setHeight(h, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 75 : 100));
        }
        addLabel(h, action.getDisplayName(), 6);
        // exec summarizes the target: the device with the command in parentheses, the page file,
        // the macro id, or the CommandType name. For example, device TV with command POWER gives
        // "TV (POWER)". It stays empty for other action kinds and for command names that
        // CommandType.fromCommand does not recognize.
        String exec = "";
        if (action instanceof DeviceCommand) {
            exec = ((DeviceCommand) action).getDevice() + " (" + ((DeviceCommand) action).getCommand() + ")";
        } else if (action instanceof PageAction) {
            exec = ((PageAction) action).getFile();
        } else if (action instanceof MacroAction) {
            exec = ((MacroAction) action).getId();
        } else if (action instanceof CommandAction) {
            CommandType type = CommandType.fromCommand(((CommandAction) action).getName());
            if (type != null) {
                exec = type.name();
            }
        }
        addLabel(h, exec, 300);
        // notes starts as exec, so a disabled action of a kind not matched below shows its target.
        // Each later instanceof check overwrites notes, so an action matching several checks keeps
        // the last one.
        if (!isEnabled()) {
            String notes = exec;
            if (action instanceof DeviceCommand) {
                notes = "Command not found";
                // A device command is expected to have two bindings, and the one of type DEVICE is
                // tested. If it resolves, the command is reported missing; otherwise the device
                // is. Any other binding count reports the device missing.
                ControlBinding[] refs = getReferences();
                if (refs.length == 2) {
                    boolean found = true;
                    if (TargetType.DEVICE.equals(refs[0].getType())) {
                        found = refs[0].isResolvable();
                    } else {
                        found = refs[1].isResolvable();
                    }
                    if (!found) {
                        notes = "Device not found";
                    }
                } else {
                    notes = "Device not found";
                }
            }
            if (action instanceof PageAction) {
                notes = "Target page not found";
            }
            if (action instanceof MacroAction) {
                notes = "Macro not found";
            }
            if (action instanceof BluesoundAction) {
                notes = "Bluesound System not found";
            }
            if (action instanceof CommandAction) {
                // With exactly one binding, its type decides whether the device or the gateway is
                // reported. With other counts, notes keeps the value set above.
                ControlBinding[] refs = getReferences();
                if (refs.length == 1) {
                    if (TargetType.DEVICE.equals(refs[0].getType())) {
                        notes = "Device not found";
                    }
                    if (TargetType.GATEWAY.equals(refs[0].getType())) {
                        notes = "Gateway not found";
                    }
                }
            }
            // An empty note adds no label, for example an unrecognized command whose single
            // binding is neither DEVICE nor GATEWAY.
            if (!StringUtils.isEmpty(notes)) {
                addLabel(h, notes, 6, 44);
            }
        }
        addControls(h);
    }

    /**
     * Opens the editor in an ActionUpdateDialog for the current foreground activity; the callback
     * receives the action after the dialog commits the edit on dismissal.
     */
    @Override
    public void onDialogDismissed(DialogActivity.ResultCallback callback) {
        Activity parent = IRControlApplication.getCurrentActivity();
        ActionEditor editor = action.createEditor();
        // Only device commands are wrapped in the decorator. Its isChangeAll and getCurrentId are
        // read later by ActionUpdateDialog and TargetUpdateTask to update other references.
        if (action instanceof DeviceCommand) {
            editor = new ChangeAllReferencesDecorator(editor, action);
        }
        ActionUpdateDialog dialog = new ActionUpdateDialog(this, parent, editor, callback);
        // Device lookup in the dialog searches both the archive and the setup data.
        dialog.setDeviceStore(new CompositeRepository(ArchiveManager.getInstance(), SetupDataManager.getInstance()));
        dialog.setAction(editor);
        dialog.show();
    }

    /**
     * Always true, so ApplyHandler opens the editor instead of starting a DependencyCheckTask.
     */
    @Override
    public boolean isLocked() {
        return true;
    }

    /**
     * Returns true when any stored target of the action equaled oldValue and was set to newValue.
     * The class of the renamed item decides which fields are checked, and other action kinds are
     * left unchanged.
     */
    @Override
    public boolean renameReferences(TransferItem item, String oldValue, String newValue) {
        boolean found = false;
        if (item instanceof GatewayItem) {
            if (action instanceof BluesoundAction) {
                BluesoundAction bsa = (BluesoundAction) action;
                // The system name is checked first, and the device attribute is rewritten only
                // when the system did not match. getSystem() is dereferenced, so it is expected to
                // be non-null.
                if (bsa.getSystem().equals(oldValue)) {
                    bsa.setSystem(newValue);
                    found = true;
                } else if (oldValue.equals(bsa.getAttribute("device"))) {
                    bsa.removeAttribute("device");
                    bsa.addAttribute("device", newValue);
                    found = true;
                }
            }
            if (action instanceof HueLightAction) {
                HueLightAction hla = (HueLightAction) action;
                // A Hue device string starts with HUE- followed by the gateway name. replace swaps
                // every occurrence of oldValue in it, so HUE-Bridge1 becomes HUE-Hall when Bridge1
                // is renamed to Hall.
                if (hla.getDevice().startsWith("HUE-" + oldValue)) {
                    hla.setDevice(hla.getDevice().replace(oldValue, newValue));
                    found = true;
                }
            }
            if (action instanceof CommandAction) {
                CommandAction ca = (CommandAction) action;
                // Only fireDynamicProperty commands carry a target, which is parsed from the
                // parameter expression. The rebuilt expression is written to both param and params
                // so the two stay in step.
                if (CommandType.fireDynamicProperty.getCommand().equals(ca.getName())) {
                    DynamicProperty dp = new DynamicProperty(ca.getParam());
                    if (DynamicProperty.Source.Gateway.equals(dp.getSource()) && dp.getTarget().equals(oldValue)) {
                        dp.setTarget(newValue);
                        ca.setParam(dp.getExpression());
                        ca.setParams(new String[] { dp.getExpression() });
                        found = true;
                    }
                }
            }
        }
        if (item instanceof DeviceItem) {
            if (action instanceof DeviceCommand) {
                DeviceCommand command = (DeviceCommand) action;
                if (command.getDevice().equals(oldValue)) {
                    command.setDevice(newValue);
                    found = true;
                }
            }
            if (action instanceof BluesoundAction) {
                BluesoundAction bsa = (BluesoundAction) action;
                if (bsa.getAttribute("device") != null && bsa.getAttribute("device").equals(oldValue)) {
                    bsa.removeAttribute("device");
                    bsa.addAttribute("device", newValue);
                    found = true;
                }
            }
            if (action instanceof CommandAction) {
                CommandAction ca = (CommandAction) action;
                if (CommandType.fireDynamicProperty.getCommand().equals(ca.getName())) {
                    DynamicProperty dp = new DynamicProperty(ca.getParam());
                    // Same rewrite as in the gateway branch, but only for expressions whose source
                    // is a device.
                    if (DynamicProperty.Source.Device.equals(dp.getSource()) && dp.getTarget().equals(oldValue)) {
                        dp.setTarget(newValue);
                        ca.setParam(dp.getExpression());
                        ca.setParams(new String[] { dp.getExpression() });
                        found = true;
                    }
                }
            }
        }
        if (item instanceof PageItem) {
            if (action instanceof PageAction) {
                PageAction pa = (PageAction) action;
                // A page is renamed by its base name, while the action holds the file name.
                if (pa.getFile().equals(oldValue + ".xml")) {
                    pa.setFile(newValue + ".xml");
                    found = true;
                }
            }
        }
        if (item instanceof MacroItem) {
            if (action instanceof MacroAction) {
                MacroAction ma = (MacroAction) action;
                if (ma.getId().equals(oldValue)) {
                    ma.setId(newValue);
                    found = true;
                }
            }
        }
        return found;
    }

    @Override
    public ControlBinding[] getReferences() {
        // A fresh array is built from the action's dependencies on each call, so addContent sees
        // the current state.
        ArrayList<ControlBinding> refs = new ArrayList<>();
        collectDependencies(refs, action);
        return refs.toArray(new ControlBinding[refs.size()]);
    }

    @Override
    public String getDefaultName() {
        // The default name is the action's trigger.
        return action.getTrigger();
    }

    @Override
    public String getSortKey() {
        return "Action";
    }

    @Override
    public String getDescription() {
        return "Action";
    }

    @Override
    public TransferItem[] getChildren() {
        return new TransferItem[0];
    }

    @Override
    protected int getKind() {
        return 10;
    }

    public Action getAction() {
        return action;
    }

}
