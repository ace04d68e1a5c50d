/*
 * Enables the add-category dialog's OK button exactly when the form builder reports that its
 * validator passes.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.Validator;

class OkStateListener implements FormBuilder.StateChangeListener {

	final AddCategoryDialog owner;
	OkStateListener(AddCategoryDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onStateChanged(Validator validator, boolean isValid) {
		owner.getOk().setEnabled(isValid);
	}

}
