/*
 * Wraps a scheduled MacroTask as a transfer tree node that refers to one macro by name. Its only
 * child is a MacroItem resolved from that name, archive first and then local setup, built anew on
 * every getChildren call. The task's macro name feeds the references, the display, the sort key
 * and the default name. A macro rename is applied both to the task's stored name and, through the
 * child, to the resolved macro.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.MacroTask;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.activity.MacroTaskEditActivity;

public class MacroTaskItem extends TransferItem {

	private MacroTask macroTask;

	public MacroTaskItem(TransferItem parent, MacroTask macroTask) {
		super(parent);
		this.macroTask = macroTask;
	}

	@Override
	public void addContent(RelativeLayout layout) {
		addLabel(layout, macroTask.getType().getLabel(), 6);
		addLabel(layout, macroTask.getMacro(), 200);
		addLabel(layout, macroTask.getSummary()+" "+macroTask.getTimeSummary(), 400);
		addControls((ViewGroup) layout);
	}

	@Override
	public void onDialogDismissed(final DialogActivity.ResultCallback callback) {
		Activity activity = IRControlApplication.getCurrentActivity();
		// After the editor's own OK handling runs, the same task object is handed back through the
		// callback.
		MacroTaskEditActivity dialog = new MacroTaskEditActivity() {

			@Override
			public void onOk() {
				super.onOk();
				callback.onResult(macroTask);
			}

		};
		dialog.setScheduler(macroTask);
		dialog.openDataPage();
	}

	@Override
	public boolean renameReferences(TransferItem item, String oldName, String newName) {
		boolean modified = false;
		// The task follows a macro rename only when its stored name equals oldName. The child
		// MacroItem then renames the resolved macro itself.
		if (item instanceof MacroItem && macroTask.getMacro().equals(oldName)) {
			macroTask.setMacro(newName);
			modified = true;
		}
		for (TransferItem child : getChildren()) {
			if (child instanceof MacroItem && child.renameReferences(item, oldName, newName)) {
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public String getDefaultName() {
		return macroTask.getMacro();
	}

	@Override
	public ControlBinding[] getReferences() {
		// A null or empty macro name means no dependency, so an empty array is returned.
		if (macroTask.getMacro() != null && macroTask.getMacro().length() > 0) {
			return new ControlBinding[] { new ControlBinding(ControlBinding.TargetType.MACRO, macroTask.getMacro()) };
		} else {
			return new ControlBinding[0];
		}
	}

	@Override
	public String getSortKey() {
		return macroTask.getMacro();
	}

	@Override
	public TransferItem[] getChildren() {
		String macroName = macroTask.getMacro();
		Macro macro = ArchiveManager.getInstance().getMacro(macroName);
		if (macro == null) {
			macro = SetupDataManager.getInstance().getMacro(macroName);
		}
		TransferItem item;
		if (macro != null) {
			item = new MacroItem(this, macro);
		} else {
			item = new MacroItem(this, macroName);
		}
		// The child now has a parent, which makes MacroItem.isLocked report it as locked.
		item.setParent(this);
		return new TransferItem[] { item };
	}

	@Override
	protected int getKind() {
		return 6;
	}

	@Override
	public String getDescription() {
		return "Macro Task";
	}

	public MacroTask getMacroTask() {
		return macroTask;
	}

}
