/*
 * Decides whether the add-category form may be confirmed: a repository category needs only a
 * non-empty name, an SD card category needs both a name and a path.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.editor.Validator;

class NameAndPathValidator implements Validator {

	final AddCategoryDialog owner;
	
	NameAndPathValidator(AddCategoryDialog owner) {
		this.owner = owner;
	}
  	  
	@Override
	public boolean isValid() {
		boolean valid = true;
		if(owner.repositoryButton.isChecked()) {
			valid = owner.nameField.getText().length() <= 0 ? false : valid;
		}
		else
			valid = owner.nameField.getText().length() <= 0 || owner.pathField.getText().length() <= 0 ? false : valid;
		return valid;
	}
	
	
}
