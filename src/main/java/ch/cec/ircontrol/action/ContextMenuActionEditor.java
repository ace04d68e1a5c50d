/*
 * Editor for ContextMenuAction that adds only the menu icon to the base editor.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.trial.R;

public class ContextMenuActionEditor extends ActionEditor {
	public ContextMenuActionEditor(ContextMenuAction action){
		super(action);
	}

	@Override
	public int getIconResource() {
		return R.drawable.menu;
	}
}
