/*
 * Form editor for a HarmonyCommand that adds one text field for the key below the base command
 * fields. reset loads the key into the field, commit writes it back, and isValid rejects an empty
 * field before deferring to the base check. attach must run first, because the other methods use
 * the field it creates.
 */
package ch.cec.ircontrol.command;

import android.widget.EditText;

import ch.cec.ircontrol.editor.FormBuilder;

public class HarmonyCommandEditor extends CommandEditor {
	
    private EditText keyField;	
	private HarmonyCommand harmonyCommand;
	
	protected HarmonyCommandEditor(HarmonyCommand command) {
		super(command);
		this.harmonyCommand=command;
	}
	
    @Override
	public void attach(FormBuilder formbuilder) {
		
				    super.attach(formbuilder);
					FormBuilder b = formbuilder;
					b.addSimpleLabel("Harmony key");
					keyField=b.addEditText(FormBuilder.InputKind.text);
					b.setFocusStyle(keyField, true);
				
					b.nextRow();
	           
	}
			
    @Override
	public boolean isValid() {
		if (keyField.length() == 0) {
	        	return false;
	      }
	    else {
	    return super.isValid();
    }
	}
    
    
	
	@Override
	public void reset() {
		super.reset();
		keyField.setText(harmonyCommand.getHarmonyKey());
	}

	

	@Override
	public void commit() {
		super.commit();
		harmonyCommand.setHarmonyKey(keyField.getText().toString());
	}

	@Override
	public HarmonyCommand getCommand() {
		// Builds a new, detached command with a null remote that holds only the key and id, not
		// the command being edited.
		HarmonyCommand retVal = new HarmonyCommand(null);
		retVal.setHarmonyKey(keyField.getText().toString());
		retVal.setId(getIdText());
		return retVal;
	}
				
}
