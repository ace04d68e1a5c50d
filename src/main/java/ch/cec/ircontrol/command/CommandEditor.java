/*
 * Base form for editing a command, extended by the editors of the command types. attach must run
 * first, because it creates the id field that isValid, reset, commit and getIdText read. reset or
 * load then fills the field from the command, and commit writes the typed id back into that same
 * command. The edit mode and repository are only kept here for whoever shows the form.
 */
package ch.cec.ircontrol.command;

import android.widget.EditText;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Repository;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;

/**
 * Base form for editing a command: the id field. Subclasses add the fields of their command type
 * and build the edited command in getCommand.
 */
public abstract class CommandEditor implements EditItem {
	protected EditText idField;
	private TextView idLabel;
	private Command command;
	private Repository repository;
	private EditMode editState;

	public CommandEditor(Command command) {
		this.command = command;
	}

	@Override
	public void attach(FormBuilder builder) {
		idLabel = builder.addSimpleLabel("ID");
		idField = builder.addEditText(FormBuilder.InputKind.id);
		builder.setFocusStyle(idField, true);
		builder.nextRow();
	}

	@Override
	public boolean isValid() {
		// An empty id keeps the form invalid; subclasses combine their own checks with this one.
		return idField.length() != 0;
	}

	@Override
	public void reset() {
		idField.setText(command.getId());
	}

	/** Fills the form with the values of the edited command. */
	public void load() {
		reset();
	}

	@Override
	public void commit() {
		// Writes into the command given to the constructor, not into a copy, so a commit changes
		// the live command at once.
		command.setId(getIdText());
	}

	/** Stops a running learn; called on cancel and before the learn dialog is shown. */
	public void stopLearning() {
	}

	public void onHide() {
	}

	/** An extended editor lays out its own full-size form instead of a scrolled one. */
	public boolean isExtended() {
		return false;
	}

	/** The command as edited. */
	public Command getCommand() {
		// Returns the same object that commit writes into. Subclasses may override it to build a
		// new command from the fields instead.
		return command;
	}

	@Override
	public Command getModel() {
		return command;
	}

	public Device2 getTarget() {
		return command.getRemote();
	}

	public String getIdText() {
		return idField.getText().toString();
	}

	public EditText getIdEdit() {
		return idField;
	}

	public TextView getIdLabel() {
		return idLabel;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	/**
	 * Falls back to the shared SetupDataManager when no repository has been set.
	 */
	public Repository getRepository() {
		return repository == null ? SetupDataManager.getInstance() : repository;
	}

	@Override
	public EditMode getEditState() {
		return editState;
	}

	@Override
	public void setEditState(EditMode editMode) {
		this.editState = editMode;
	}
}
