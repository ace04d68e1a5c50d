/*
 * Edits a TCP command's step list. reset fills an adapter with clones of the model's steps. The
 * add, edit and delete buttons change only the adapter, and commit writes the adapter's items to
 * the model, so nothing reaches the model before commit. Each row shows the operation name on the
 * left and the sequence, cut to one line, on the right. getCommand builds a separate command whose
 * steps are copies of the adapter items.
 */
package ch.cec.ircontrol.command;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TcpDevice;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.CommandListItem;
import ch.cec.ircontrol.setup.dialogs.LearnHelper;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.trial.R;

public class TcpStepListPage extends CommandEditor
{
	private SelectableArrayAdapter<TcpStep> stepAdapter;
	private CommandListItem stepList;
	/**
	 * Gateway given to the add dialog; when none is set, the add button shows no dialog.
	 */
	private BaseGateway2 operationSource;
	
	public TcpStepListPage(TcpCommand model)
	{
		super(model);
	}

	@Override
	public void attach(final FormBuilder builder)
	{
		super.attach(builder);
		
		builder.addVerticalSpace(14);
		
		stepAdapter = new SelectableArrayAdapter<TcpStep>(builder.getContainer().getContext(), R.layout.listitem)
		{
			@Override
			public View createItemView(int position, ViewGroup parent)
			{
				TcpStep item = getItem(position);

				RelativeLayout itemView = new RelativeLayout(parent.getContext());
				// Rows are 40 scaled units high on large screens and 60 otherwise, and text sizes
				// follow the same split, 20 versus 30.
				itemView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 40 : 60)));
				
				int textSize = ScreenLayout.isLargeScreen() ? 20 : 30;
				
				TextView text = new TextView(itemView.getContext());
				// A step with no operation shows an empty label.
				text.setText(item.getOperation() != null ? item.getOperation().name() : "");
	            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
	            text.setTextColor(NamedColors.defaultColor);
	            
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textParams.setMargins(ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(10), 0, 0);
				text.setLayoutParams(textParams);
				
				itemView.addView(text);

				text = new TextView(itemView.getContext());
				text.setText(item.getSequence());
	            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(textSize));
	            text.setTextColor(NamedColors.defaultColor);
	            text.setLines(1);
	            text.setEllipsize(TextUtils.TruncateAt.END);
	            
	            int width = ScreenLayout.isLargeScreen() ? 220 : 240;
				RelativeLayout.LayoutParams textParams2 = new RelativeLayout.LayoutParams(ScreenLayout.scaleValue(width), LayoutParams.WRAP_CONTENT);
				// The sequence column starts at a left margin of 320 scaled units on large screens
				// or 440 otherwise, to the right of the operation name.
				textParams2.setMargins(ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 320 : 440), ScreenLayout.scaleValue(10), ScreenLayout.scaleValue(10), 0);
				text.setLayoutParams(textParams2);
				itemView.addView(text);
				
				return itemView;
			}
		};
		
		stepList = new CommandListItem("TCP Steps")
		{
			@Override
			public void onRowSelected(Object rowData)
			{
				super.onRowSelected(rowData);
				
				// Edit and delete need a selected row, so a null selection disables both.
				getEditButton().setEnabled(rowData != null);
				getDeleteButton().setEnabled(rowData != null);
			}
		};

		stepList.setAdapter(stepAdapter);
		
		int[] widths = builder.getColumnWidths();
		
		// On small screens in landscape the table spans columns 0 and 1
		if (ScreenLayout.isLargeScreen())
		{
			// Large screens get a fixed table width of 600 scaled units.
			stepList.buildTable(builder.getContainer(), builder.getMarginLeft(), builder.getCurrentY(), ScreenLayout.scaleValue(600), LayoutParams.FILL_PARENT, true);
		}
		else
		{
			stepList.buildTable(builder.getContainer(), builder.getMarginLeft(), builder.getCurrentY(), ScreenLayout.isPortrait() ? LayoutParams.FILL_PARENT : widths[0] + widths[1] + builder.getHorizontalGap(), LayoutParams.FILL_PARENT, true);
		}
		
		stepList.addSeparator();

		stepList.getAddButton().setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				Activity parent = IRControlApplication.getCurrentActivity();

				Device2 remote = (TcpDevice)((TcpCommand)getModel()).getRemote();
				remote.getGateway();
				// step belongs to the model's command and is what goes into the adapter. target
				// belongs to a fresh getCommand copy and is what the dialog fills in.
				final TcpStep step = new TcpStep(remote, (TcpCommand)getModel());
				
				final TcpCommand cmd = getCommand();
				final TcpStep target = new TcpStep(remote, cmd);
				LearnHelper learnDialog = new LearnHelper()
				{
					@Override
					public void onCancel()
					{
						super.onCancel();
						// onCancel copies the values gathered in target into step and appends step
						// to the list.
						target.copyTo(step);
						stepAdapter.add(step);
					}
				};
				if (operationSource != null)
				{
					learnDialog.showLearnDialog(parent, operationSource, remote, target);
					learnDialog.setTitle("Add TCP Step");
				}
			}
		});

		stepList.getEditButton().setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				Activity parent = IRControlApplication.getCurrentActivity();
				
				TcpCommand model = (TcpCommand)getModel();
				Device2 remote = (TcpDevice)model.getRemote();
				String gatewayId = remote.getGateway();
				// Editing looks up the gateway by the device's gateway id in DeviceStore rather
				// than using operationSource. With no matching TcpGateway, no dialog opens.
				TcpGateway gateway = DeviceStore.getInstance().getGateway(gatewayId, TcpGateway.class);
				
				final TcpStep step = (TcpStep)stepList.getSelectedItem();
				
				int pos = stepAdapter.getPosition(step);
				// getCommand rebuilds the copies in adapter order, so the selected row's position
				// picks the matching copy. Its id is set to that position, for example "2" for the
				// third row.
				final TcpStep target = getCommand().getSteps()[pos];
				target.setId(Integer.toString(stepAdapter.getPosition(step)));
				LearnHelper learnDialog = new LearnHelper()
				{
					@Override
					public void onCancel()
					{
						super.onCancel();
						// Changes go back onto the adapter's own item, and the list is redrawn.
						target.copyTo(step);
						stepAdapter.notifyDataSetChanged();
					}
				};
				if (gateway != null)
				{
					learnDialog.showLearnDialog(parent, gateway, remote, target);
					learnDialog.setTitle("Edit TCP Step");
				}
			}
		});
		
		stepList.getDeleteButton().setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				Activity parent = IRControlApplication.getCurrentActivity();
				
				final TcpStep selected = (TcpStep)stepList.getSelectedItem();
				
				YesNoDialog2 dialog = new YesNoDialog2(parent)
				{
					@Override
					public void onYesClicked()
					{
						// The item removed is the one selected when Yes is clicked, read again at
						// that moment.
						TcpStep item = (TcpStep)stepList.getSelectedItem();
						stepAdapter.remove(item);
						stepAdapter.notifyDataSetChanged();
					}
				};
				dialog.show();
				dialog.setTitle("Delete Control");
				dialog.addMessage("Delete " + selected.getOperation().name() + "?");
			}
		});
		
		stepList.layoutButtons();
	}

	public void setOperationSource(BaseGateway2 operationSource)
	{
		this.operationSource = operationSource;
	}
	
	@Override
	public void reset()
	{
		super.reset();
		
		TcpCommand model = (TcpCommand)getModel();
		
		for (TcpStep step : model.getSteps())
		{
			stepAdapter.add(step.clone());
		}
	}
	
	@Override
	public void commit()
	{
		super.commit();
		
		TcpCommand model = (TcpCommand)getModel();
		// Adapter items go to the model directly and replace its whole list, so deletions take
		// effect too.
		TcpStep[] steps = new TcpStep[stepAdapter.getCount()];
		for (int i = 0; i < steps.length; i++)
		{
			steps[i] = stepAdapter.getItem(i);
		}
		model.setSteps(steps);
	}

	@Override
	public TcpCommand getCommand()
	{
		Device2 device = ((TcpCommand)getModel()).getRemote();
		TcpCommand command = new TcpCommand(device);
		// The id comes from the form's id field, not from the model.
		command.setId(getIdText());
		
		TcpStep[] steps = new TcpStep[stepAdapter.getCount()];
		for (int i = 0; i < steps.length; i++)
		{
			// Each step is copied into a new step owned by the new command, so the result shares
			// no step objects with the adapter.
			TcpStep target = new TcpStep(device, command);
			TcpStep source = stepAdapter.getItem(i);
			source.copyTo(target);
			steps[i] = target;
		}
		
		command.setSteps(steps);

		return command;
	}

	@Override
	public boolean isExtended()
	{
		return true;
	}
}
