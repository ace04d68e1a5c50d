/*
 * Represents a picture category in the transfer tree, either backed by a FileEntry or known only
 * by name. Its identity is the default name: the entry's resolved or stored path, else the display
 * name, else the current name. Conflicts, equality and renames all compare against that value. It
 * has no children or references, and editing opens the picture category editor only when an entry
 * is present.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.FileEntry;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.PictureCategoryEditor;
import ch.cec.ircontrol.widget.ScreenLayout;

public class SetupItem extends TransferItem {

	private FileEntry setup;
	/**
	 * The name at construction, restored by renameReferences when the display name ends up equal
	 * to the new name.
	 */
	private String originalName;
	/**
	 * Stays null with the FileEntry constructor until setName is called.
	 */
	private String currentName;

	public SetupItem(TransferItem parent, FileEntry setup) {
		super(parent);
		this.setup = setup;
		originalName = setup.getName();
	}

	public SetupItem(TransferItem parent, String setupName) {
		super(parent);
		originalName = setupName;
		currentName = setupName;
	}

	@Override
	protected ConflictAction defaultConflictAction() {
		boolean exists = false;
		// Stops at the first local category whose path matches; with no match the item is
		// imported.
		for (FileEntry existingSetup : SetupDataManager.getInstance().getPictureCategories()) {
			// Conflict is decided by matching path (or the default name when there is no entry)
			// against the local setup units.
			if (existingSetup.getPath().equals((setup != null) ? setup.getPath() : getDefaultName())) {
				exists = true;
				break;
			}
		}
		if (exists) {
			return ConflictAction.OVERWRITE;
		}
		if (!exists) {
			return ConflictAction.IMPORT;
		}
		return null;
	}

	@Override
	public void addContent(RelativeLayout layout) {
		if (ScreenLayout.isLargeScreen()) {
			addLabel(layout, (setup != null) ? setup.getName() : getSortKey(), 6);
		} else {
			// Small screens get a taller row, with the name and path placed on separate lines.
			setHeight(layout, 85);
			addLabel(layout, (setup != null) ? setup.getName() : getSortKey(), 6, 3);
		}
		// Internal entries show their resolved path and others their stored path. Without an
		// entry, the default name is shown.
		String path = (setup != null) ? (setup.isInternal() ? setup.resolvePath() : setup.getPath()) : getDefaultName();
		if (ScreenLayout.isLargeScreen()) {
			addLabel(layout, path, 200);
		} else {
			addLabel(layout, path, 6, 40);
		}
		addControls((ViewGroup) layout);
	}

	@Override
	public void onDialogDismissed(final DialogActivity.ResultCallback callback) {
		Activity activity = IRControlApplication.getCurrentActivity();
		// Without an entry there is nothing to edit, so dismissing does nothing. With one, the
		// entry is passed back after the editor saves.
		if (setup != null) {
			new PictureCategoryEditor(setup) {

				@Override
				public void onSaved() {
					super.onSaved();
					callback.onResult(setup);
				}

			}.showEditDialog(activity);
		}
	}

	@Override
	public boolean renameReferences(TransferItem item, String oldName, String newName) {
		// Matches on the default name. The label and the entry path take newName, and if the
		// display name then equals newName, the name reverts to originalName. Returns true
		// whenever it matched.
		if (item instanceof SetupItem && getDefaultName().equals(oldName)) {
			setLabel(newName);
			if (setup != null) {
				setup.setPath(newName);
			}
			if (getDisplayName().equals(newName)) {
				currentName = originalName;
				if (setup != null) {
					setup.setName(currentName);
				}
			}
			return true;
		}
		return false;
	}

	public void setName(String newName) {
		currentName = newName;
		if (setup != null) {
			setup.setName(newName);
		}
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public String getDefaultName() {
		if (setup != null) {
			return (setup.isInternal() ? setup.resolvePath() : setup.getPath());
		}
		// Without an entry, a display name set on the item takes precedence over currentName.
		if (displayName != null) {
			return displayName;
		}
		return currentName;
	}

	@Override
	public ControlBinding[] getReferences() {
		return new ControlBinding[0];
	}

	@Override
	public String getSortKey() {
		if (setup != null) {
			return setup.getName();
		}
		return currentName;
	}

	@Override
	public TransferItem[] getChildren() {
		return new TransferItem[0];
	}

	@Override
	protected int getKind() {
		return 6;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SetupItem) {
			// Equal when the default names match, so two items with the same path compare equal
			// whatever their names.
			return ((SetupItem) o).getDefaultName().equals(getDefaultName());
		}
		return super.equals(o);
	}

	public FileEntry getCategory() {
		return setup;
	}

}
