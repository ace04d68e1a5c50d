/*
 * Wraps a CommandAction.CommandType as a command with no device. toModel turns the type back into
 * a CommandAction.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.editor.EditItem;

/**
 * A system command offered for a command action; its id is the command name of its type.
 */
public class NamedCommand extends Command {
	private CommandAction.CommandType type;

	public NamedCommand(CommandAction.CommandType type) {
		super(null);
		this.type = type;
		setId(type.getCommand());
		setName(type.name());
	}

	@Override
	public EditItem getEditItem() {
		return new CommandEditor(this) {
		};
	}

	@Override
	public Action toModel() {
		return new CommandAction(type.getCommand());
	}

	@Override
	public NamedCommand clone() {
		// The clone starts from the same type, then copyTo overwrites id and name with any edited
		// values.
		NamedCommand clone = new NamedCommand(type);
		copyTo(clone);
		return clone;
	}
}
