/*
 * Edits the Sony key of a SonyItem in the command form. attach adds a labelled key field, reset
 * fills it from the item, and commit writes the text back. getCommand returns a copy of the item,
 * so it shows the last committed key and not unsaved text in the field.
 */
package ch.cec.ircontrol.command;

import android.widget.EditText;

import ch.cec.ircontrol.editor.FormBuilder;

public class SonyKeyPage extends CommandEditor
{
	private EditText keyField;
	private SonyItem owner;

	protected SonyKeyPage(SonyItem model)
	{
		super(model);
		owner = model;
	}

	@Override
	public void attach(FormBuilder builder)
	{
		super.attach(builder);
		
		builder.addSimpleLabel("Sony key");
		keyField = builder.addEditText(FormBuilder.InputKind.id);
		builder.setFocusStyle(keyField, true);
		builder.nextRow();
	}

	@Override
	public boolean isValid()
	{
		// An empty key fails validation before any base-class check runs.
		if (keyField.length() == 0)
		{
			return false;
		}
		return super.isValid();
	}
	
	@Override
	public void reset()
	{
		super.reset();
		
		keyField.setText(owner.getSonyKey());
	}
	
	@Override
	public void commit()
	{
		super.commit();
		
		owner.setSonyKey(keyField.getText().toString());
	}
	
	@Override
	public SonyItem getCommand()
	{
		SonyItem command = new SonyItem(owner.getRemote());
		owner.copyTo(command);
		return command;
	}
}
