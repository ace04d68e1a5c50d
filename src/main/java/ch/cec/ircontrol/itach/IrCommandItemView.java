/*
 * Editor view for an IrCommandItem; it passes the model to the base editor and reports no named
 * command.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.NamedItem;

public class IrCommandItemView extends CommandEditor {

	protected IrCommandItemView(Command model) {
		super(model);
	}

	@Override
	public NamedItem getCommand() {
		return null;
	}

}
