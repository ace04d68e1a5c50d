/*
 * Opens a setup dialog that either edits an existing gateway or creates a new one from a type the
 * user picks. open builds the inner EditDialog, whose fillContent lays out the form. If a gateway
 * was given, its type is shown read-only and its own edit item is attached. Otherwise a combo box
 * lists the registered device types, and each selection rebuilds the editor below it for a fresh
 * instance of that type. The dialog records the chosen gateway in the launcher's gateway field. On
 * OK the dialog commits the edit item, requests a refresh, sets the gateway as the result and then
 * calls onFinished.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.ComboBox.SelectionListener;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.StateChangeListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.DeviceRegistry;
import ch.cec.ircontrol.gateway.DeviceRegistry.DeviceType;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.widget.ScreenLayout;

public class GatewayEditLauncher
{
	private BaseGateway2 gateway; 
	private boolean buildAhead = false;
	
	public void open(Activity owner, BaseGateway2 gateway, EditMode editState)
	{
		// Width and height trade places by screen class: 570 wide by 680 high on large screens,
		// 680 by 570 otherwise, both scaled through applyScale.
		EditDialog pd = new EditDialog(this, owner, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 570 : 680), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 680 : 570), gateway, editState);
		// buildAhead is never set true here, so the dialog normally builds its layout on show
		// rather than ahead of time.
		if(this.buildAhead)
			pd.prepare();
		pd.show();		
		
	}
	
	/**
	 * Runs last in onOkClicked, after the gateway is committed and set as the result; its body is
	 * empty here.
	 */
	public void onFinished()
	{
		
	}
	
	class EditDialog extends SetupDialog
	{
		/**
		 * The gateway being edited or created; fillContent resets it from initialGateway and each
		 * type selection replaces it.
		 */
		BaseGateway2 gateway;
		final GatewayEditLauncher launcher;
		final EditMode mode;
		final BaseGateway2 initialGateway;
		
		EditDialog(GatewayEditLauncher launcher, Activity owner, int width, int height, BaseGateway2 gateway, EditMode mode)
		{
			super(owner, width, height);
			this.launcher = launcher;
			initialGateway = gateway;
			this.mode = mode;
		}
		
		EditItem editItem;
		private RelativeLayout editorLayout;
			
		// Replaces the editor area below the type selector with a fresh editor for a new gateway of the given type
		private EditItem buildEditor(RelativeLayout layout, FormBuilder builder, DeviceType dt)
		{
			// Drops the previous editor container first, so picking a second type replaces the old
			// fields instead of stacking them.
			if(editorLayout != null)
			{
				layout.removeView(editorLayout);
				editorLayout = null;
			}
				
			editorLayout = new RelativeLayout(layout.getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// The top margin keeps the editor clear of the label and type row drawn above it.
			int mt = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 75 : 90);
			params.topMargin = mt;
			editorLayout.setLayoutParams(params);
			layout.addView(editorLayout);
			
			builder.setContainer(editorLayout);
			builder.setCurrentY(0);
			
			EditItem editItem = null;
			try 
			{
				Class<?> gatewayClass = dt.getDeviceClass();
				// Needs a no-argument constructor on the registered class; any failure here,
				// including a class that is not a BaseGateway2, is caught below and yields null.
				BaseGateway2 nd = BaseGateway2.class.cast(gatewayClass.newInstance());
				editItem = nd.getEditItem();			
				editItem.setEditState(EditMode.create);
				editItem.attach(builder);
			} 
			catch (Exception e) 
			{
				Log.logThrowable("Error while createing Gateway instance ", LogCategory.CORE, e);
				editItem = null;
			}
			return editItem;
		}
		
		@Override
		public void fillContent(final RelativeLayout layout, Object data) 
		{ 
			// Starting from the constructor's gateway on every fill keeps an earlier type choice
			// from carrying over.
			gateway = initialGateway;
			setTitle((gateway == null || gateway.getEditMode() == EditMode.create) ? "Add Gateway" : "Edit Gateway");
			final FormBuilder builder = new FormBuilder(layout, 3);

			builder.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 20 : 30));
			builder.setMarginLeft(ScreenLayout.applyScale(16));
			builder.setDarkTheme();

			float fontsize = !ScreenLayout.isLargeScreen() ?  30 : 20;
			
			builder.setTextSize(ScreenLayout.textSize((int) fontsize));
			
			if(ScreenLayout.isLargeScreen())
				builder.setColumnWidths(new int[] { ScreenLayout.applyScale(180), ScreenLayout.applyScale(300), ScreenLayout.applyScale(46)});
			else
				builder.setColumnWidths(new int[] { ScreenLayout.applyScale(230), ScreenLayout.applyScale(300), ScreenLayout.applyScale(60) });  
			
			// OK stays off until the validator reports a valid state; the listener then mirrors
			// every later state change.
			getOk().setEnabled(false);
			builder.setStateListener(new StateChangeListener() 
			{
				@Override
				public void onStateChanged(Validator v, boolean state) 
				{
					getOk().setEnabled(state);
				}
			});
				
			builder.addSimpleLabel("Type of Gateway");
				
			if(gateway != null)
			{
				editItem = gateway.getEditItem(); 
				builder.addTextEdit(gateway.getTypeName()).setEnabled(false);
				builder.nextRow();
				// With a null mode the edit item keeps its own edit state.
				if(this.mode != null)
					editItem.setEditState(this.mode);
				editItem.attach(builder);
				editItem.reset();
				builder.setValidator(editItem);
				launcher.gateway = gateway;
			}
			else
			{
				ComboBox cb = builder.addComboBoxInline();
				cb.setInput(DeviceRegistry.getDeviceTypes());
				cb.addSelectionListener(new SelectionListener() 
				{
					@Override
					public void onSelectionChanged(Object selectedItem, int selectedIndex) 
					{
						DeviceType dt = (DeviceType) selectedItem;
						builder.setCurrentY(ScreenLayout.applyScale(13));
						builder.nextRow();
						editItem = buildEditor(layout, builder, dt);
						editItem.setEditState(EditMode.create);
						// The new edit item's model becomes the gateway that OK will commit and
						// return.
						gateway = (BaseGateway2) editItem.getModel();
						builder.setValidator(editItem);
						launcher.gateway = gateway;
					}
				});
			}
			builder.refresh();
		} 
		
		@Override
		public void onOkClicked()
		{
			// The edits are committed into the model before it is refreshed and handed back as the
			// result.
			editItem.commit();
			gateway.requestRefresh();
			setResult(gateway);
			super.onOkClicked();
			launcher.onFinished();
		}
	}
}
