/*
 * Contract for an editable form item: attached to a FormBuilder, validated, reset or committed,
 * with an edit mode and model.
 */
package ch.cec.ircontrol.editor;

import ch.cec.ircontrol.setup.EditMode;

public interface EditItem extends Validator {

	public void attach(FormBuilder form);

	public void reset();

	@Override
	public boolean isValid();

	public void commit();

	public EditMode getEditState();

	public void setEditState(EditMode editMode);

	public Object getModel();

}
