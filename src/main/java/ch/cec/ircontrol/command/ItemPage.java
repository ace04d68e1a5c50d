/*
 * Editor page for a command that builds no command: getCommand always returns null.
 */
package ch.cec.ircontrol.command;

public class ItemPage extends CommandEditor {

	protected ItemPage(Command command) {
		super(command);
	}

	@Override
	public NamedItem getCommand() {
		return null;
	}

}
