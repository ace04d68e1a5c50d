/*
 * Editor for ITachItem commands that offers no editable named item, since getCommand returns null.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.NamedItem;

public class ITachItemEditor extends CommandEditor {
	protected ITachItemEditor(Command cmd) {
		super(cmd);

	}

	@Override
	public NamedItem getCommand() {
		return null;
	}

}
