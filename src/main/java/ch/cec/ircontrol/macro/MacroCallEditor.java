/*
 * Edits a Macro through a form. attach builds a single ID input. reset loads the model's ID and
 * clones of its actions into a working list, and commit writes the ID back and replaces the
 * model's actions with that list. addAction, removeAction and clearActions change only the working
 * list, so the model stays as it was until commit. attach must run before reset, isValid or
 * commit, because they read the text field it creates.
 */
package ch.cec.ircontrol.macro;

import android.widget.EditText;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.setup.EditMode;

import java.util.ArrayList;

public class MacroCallEditor implements EditItem {
	
	private EditText macroIdField;
	private ArrayList<Action> actions = new ArrayList<Action>();

	private Macro model;
	private EditMode editState;
	
	
	public MacroCallEditor(Macro item){
		model = item;
	}
	
	@Override
	public void attach(FormBuilder form) {
		form.addSimpleLabel("Macro ID");
		macroIdField = form.addEditText(InputKind.id);
		form.setFocusStyle(macroIdField, true);
		form.nextRow();
	}
	public void addAction(Action command){
		// A null action is ignored, so the working list and the model never receive null entries
		// from here.
		if(command != null) actions.add(command);
	}
	
	@Override
	public boolean isValid() {
		// Only the ID is checked; an empty action list is still valid.
		return macroIdField.getText().length() != 0;
	}
	
	@Override
	public void reset() {
		macroIdField.setText(model.getId());
		// Actions are cloned so edits to the working list do not change the model before commit;
		// calling reset twice without clearActions adds each action twice.
		for(Action command : model.getActions()) addAction(command.clone());
	}

	public void removeAction(Action command){
		actions.remove(command);
	}
	@Override
	public void commit() {
		model.setId(macroIdField.getText().toString());
		model.clearActions();
		for(Action command : actions) model.addAction(command);
	}
	
	
	public Action[] getActions(){
		return actions.toArray(new Action[actions.size()]);
	}
	public void clearActions(){
		actions.clear();
	}

	@Override
	public EditMode getEditState() {
		return editState;
	}

	@Override
	public Object getModel(){
		return model;
	}
	
	@Override
	public void setEditState(EditMode editState) {
		this.editState = editState;
	}


}
