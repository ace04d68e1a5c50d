/*
 * Represents a macro as a node in the transfer tree. The node either holds a resolved Macro or,
 * when no macro of that name is found, only the name. The create factory resolves the name against
 * the archive being imported before the local setup. Children are ActionItems built from the
 * macro's actions on each call, and renameReferences applies an id change to this macro and then
 * asks those children. A macro nested under another item is locked and leaves its dialog to that
 * parent.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.activity.MacroEditActivity;

import java.util.ArrayList;

public class MacroItem extends TransferItem {

	/**
	 * Null when the item was built from a name that could not be resolved; macroName is set
	 * instead.
	 */
	private Macro macro;
	private String macroName;

	public MacroItem(TransferItem parent, Macro macro) {
		super(parent);
		this.macro = macro;
	}

	public MacroItem(TransferItem parent, String macroName) {
		super(parent);
		this.macroName = macroName;
	}

	/**
	 * The archive lookup comes first, so a macro in the imported archive wins over a local one
	 * with the same name. If neither has it, the item holds just the name, and refreshState
	 * disables it.
	 */
	public static TransferItem create(TransferItem parent, String macroName) {
		Macro macro = ArchiveManager.getInstance().getMacro(macroName);
		if (macro == null) {
			macro = SetupDataManager.getInstance().getMacro(macroName);
		}

		TransferItem item;
		if (macro != null) {
			item = new MacroItem(parent, macro);
		} else {
			item = new MacroItem(parent, macroName);
		}
		item.setParent(parent);
		return item;
	}

	@Override
	protected ConflictAction defaultConflictAction() {
		// OVERWRITE when a macro with this id already exists in the local setup data, IMPORT
		// otherwise.
		if (new ControlBinding(ControlBinding.TargetType.MACRO, macro.getId()).existsIn(SetupDataManager.getInstance())){
			return ConflictAction.OVERWRITE;
		}
		return ConflictAction.IMPORT;
	}

	@Override
	public void addContent(RelativeLayout layout) {
		// Shows the macro id when the macro is resolved, otherwise the bare name.
		addLabel(layout, (macro != null) ? macro.getId() : macroName, 6);
		addControls((ViewGroup) layout);
	}

	@Override
	public void onDialogDismissed(final DialogActivity.ResultCallback callback) {
		// A nested macro is not edited on its own; the call goes up to the parent, whose dialog
		// handles it.
		if (getParent() != null) {
			getParent().onDialogDismissed(callback);
		} else {
			Activity activity = IRControlApplication.getCurrentActivity();
			MacroEditActivity dialog = new MacroEditActivity();
			dialog.setMacro(macro);
			dialog.openDataPage();
		}
	}

	@Override
	public boolean renameReferences(TransferItem item, String oldName, String newName) {
		boolean modified = false;
		// Only a rename of a macro item touches this macro's id. Every ActionItem child is then
		// asked too, and any child change marks the result as modified.
		if (item instanceof MacroItem && macro != null && macro.getId().equals(oldName)) {
			macro.setId(newName);
			modified = true;
		}
		for (TransferItem child : getChildren()) {
			if (child instanceof ActionItem
					&& child.renameReferences(item, oldName, newName)) {
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean isLocked() {
		// Locked exactly when it has a parent, as is the child created by
		// MacroTaskItem.getChildren.
		return getParent() != null;
	}

	@Override
	public void refreshState() {
		super.refreshState();
		// An unresolved macro stays disabled, whatever the base class decided.
		if (macro == null) {
			setEnabled(false);
		}
	}

	/**
	 * Two macro items are equal when their macro ids match.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MacroItem) {
			return macro.getId().equals(((MacroItem) o).macro.getId());
		}
		return super.equals(o);
	}

	@Override
	public String getDefaultName() {
		return macro.getId();
	}

	@Override
	public ControlBinding[] getReferences() {
		ArrayList<ControlBinding> bindings = new ArrayList<ControlBinding>();
		if (macro != null) {
			for (Action action : macro.getActions()) {
				collectDependencies(bindings, action);
			}
		}
		return bindings.toArray(new ControlBinding[bindings.size()]);
	}

	@Override
	public String getSortKey() {
		return macro.getId();
	}

	@Override
	public TransferItem[] getChildren() {
		ArrayList<TransferItem> children = new ArrayList<TransferItem>();
		if (macro != null) {
			for (Action action : macro.getActions()) {
				children.add(new ActionItem(this, action));
			}
		}
		return children.toArray(new TransferItem[children.size()]);
	}

	@Override
	protected int getKind() {
		return 5;
	}

	@Override
	public String getDescription() {
		return "Macro";
	}

	public Macro getMacro() {
		return macro;
	}

}
