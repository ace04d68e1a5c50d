/*
 * Edits a single TCP step by putting an operation combo box before the sequence fields from
 * SequenceEditor. Choosing an operation enables the text input only for operations that send data,
 * and the response list's delete button only for those that receive. reset sets the combo before
 * the base reset, and commit stores the operation before the base commit. getCommand builds a new
 * step from the current field values without changing the model.
 */
package ch.cec.ircontrol.command;

import android.view.View;

import ch.cec.ircontrol.command.TcpStep.TcpOperation;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.itach.SequenceEditor;

public class TcpOperationPage extends SequenceEditor
{
	private ComboBox operationSpinner;

	public TcpOperationPage(TcpStep model)
	{
		super(model);
	}

	private void updateFields(TcpOperation op)
	{
		// For example, READ_LINE disables text input but enables deletion, SEND_DATA does the
		// reverse, and OPEN_SEND_RECEIVE_CLOSE enables both.
		if (TcpOperation.SEND_DATA.equals(op) || TcpOperation.SEND_RECEIVE_DATA.equals(op) || TcpOperation.OPEN_SEND_RECEIVE_CLOSE.equals(op))
		{
			textInput.setEnabled(true);
		}
		else
		{
			textInput.setEnabled(false);
		}
		
		if (TcpOperation.RECEIVE_DATA.equals(op) || TcpOperation.READ_LINE.equals(op) || TcpOperation.SEND_RECEIVE_DATA.equals(op) || TcpOperation.OPEN_SEND_RECEIVE_CLOSE.equals(op))
		{
			responseEvents.getDeleteButton().setEnabled(true);
		}
		else
		{
			responseEvents.getDeleteButton().setEnabled(false);
		}
		
		responseEvents.getListView().invalidateViews();
	}
	
	@Override
	public void attach(FormBuilder builder)
	{
		builder.addSimpleLabel("TCP Operation");
		operationSpinner = builder.addComboBoxInline();
		operationSpinner.setInput(TcpOperation.values());
		operationSpinner.addSelectionListener(new ComboBox.SelectionListener()
		{
			@Override
			public void onSelectionChanged(Object item, int position)
			{
				updateFields((TcpOperation)item);
			}
		});

		// The combo box is added to the builder before the base class adds its fields.
		super.attach(builder);

		// The id field and its label stay hidden but keep their space; steps carry no id.
		getIdEdit().setVisibility(View.INVISIBLE);
		
		getIdLabel()
			.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean isValid()
	{
		// Validity depends only on an operation being chosen; the base checks are not consulted.
		return operationSpinner.getSelectedItem() != null;
	}
	
	@Override
	public void reset()
	{
		TcpStep model = (TcpStep)getModel();
		operationSpinner.setSelectedItem(model.getOperation());
		
		super.reset();
	}
	
	@Override
	public void commit()
	{
		TcpStep model = (TcpStep)getModel();
		model.setOperation((TcpOperation)operationSpinner.getSelectedItem());
		
		super.commit();
	}

	@Override
	public TcpStep getCommand()
	{
		TcpStep model = (TcpStep)getModel();
		Device2 device = model.getRemote();

		TcpStep command = new TcpStep(device, model.getCommand());
		command.setId(getIdText());
		command.setSequence(textInput.getText().toString());
		command.setOperation((TcpOperation)operationSpinner.getSelectedItem());

		return command;
	}
}
