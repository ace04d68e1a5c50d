/*
 * Form for an ItPowerTarget. In create mode a combo box lists DeviceModelRegistry models, and each
 * choice creates that IrCommand class by reflection. The choice's own edit item is attached to a
 * nested FormBuilder inside a RelativeLayout below the main form. In edit mode the model name is
 * shown read-only and the target's existing model is edited in the same nested way. commit hands
 * the edited model and its name to the target; createTarget builds a new target from a fresh model
 * instance.
 */
package ch.cec.ircontrol.device;

import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.DeviceModelRegistry.ModelType;
import ch.cec.ircontrol.ircommand.CodeCommand;
import ch.cec.ircontrol.ircommand.CodeCommandEditor;
import ch.cec.ircontrol.ircommand.IrCommand;
import ch.cec.ircontrol.ircommand.SelectorCommand;
import ch.cec.ircontrol.ircommand.SelectorCommandEditor;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.ComboBox.SelectionListener;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.EditMode;

public class ItPowerTargetEditor extends DeviceDescriptorFactory {
	private ItPowerTarget itPowerTarget;
	/**
	 * In create mode this is the instance made for the chosen class. In edit mode reset sets it to
	 * the target's own model, so commit edits that model in place.
	 */
	private IrCommand modelInstance; 
	private FormBuilder modelPicker;
	private ComboBox modelSelector;
	private RelativeLayout modelContainer;
	private EditItem modelHandler;
	private String modelName;
	private EditText modelNameField;

	public ItPowerTargetEditor(ItPowerTarget target) {
		super(target);
		itPowerTarget = target;
	}
	
	private void setupModelPicker(final FormBuilder builder) {

		// The previous nested form's listener and validator are cleared before it is replaced by a
		// new one.
		if (modelPicker != null) {
			modelPicker.setStateListener(null);
			modelPicker.setValidator(null);
		}
		
		// The nested form forwards its change notices to the outer builder's refresh, so the outer
		// form updates when model fields change.
		modelPicker = new FormBuilder(modelContainer, 3) {
			@Override
			protected void notifyChanged() {
				builder.refresh();
			}
		};
		modelPicker.setDarkTheme();
		// Text size, left margin and column widths are copied so the nested rows line up with the
		// outer form.
		modelPicker.setTextSize(builder.getTextSize());
		modelPicker.setMarginLeft(builder.getMarginLeft());
		modelPicker.setColumnWidths(builder.getColumnWidths());
		
		modelHandler.attach(modelPicker);

		builder.refresh();
	}
	
	@Override
	public void attach(final FormBuilder builder) {
		super.attach(builder);
	
		builder.addSimpleLabel("Device model");
		
		if (getEditState() == EditMode.create)	{
			modelSelector = builder.addComboBoxInline();
			modelSelector.setInput(DeviceModelRegistry.allModels());
			builder.setFocusStyle(modelSelector, true);
			builder.nextRow();
			
			modelContainer = new RelativeLayout(builder.getContainer().getContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// The top margin puts the container just below the rows built so far plus one vertical
			// gap.
			lp.setMargins(0, builder.getCurrentY() + builder.getVerticalGap(), 0, 0);
			modelContainer.setLayoutParams(lp);
			modelContainer.setPadding(0, 0, 0, 0);
			builder.getContainer().addView(modelContainer);
			
			modelSelector.addSelectionListener(new SelectionListener() {
				
				@Override
				public void onSelectionChanged(Object sender, int index) {
					// The previous model's form is removed before the new one is built.
					modelContainer.removeAllViews();
					ModelType type = (ModelType)sender;
					modelName = type.getName();
					try {
						// newInstance needs a public no-arg constructor. On failure the error is
						// only logged, and modelInstance and modelHandler keep their earlier
						// values.
						modelInstance = type.getModelClass().newInstance();
						modelHandler = modelInstance.getEditItem();
						setupModelPicker(builder);
						
					} catch (Exception e) {
						Log.logThrowable("Error while crateing IT Deivce ", LogCategory.GATEWAYCOMM, e);
					}
				}
			});
		} else {
			modelNameField = builder.addEditText(FormBuilder.InputKind.text);
			modelNameField.setEnabled(false);
			builder.nextRow();
			
			modelContainer = new RelativeLayout(builder.getContainer().getContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			lp.setMargins(0, builder.getCurrentY() + builder.getVerticalGap(), 0, 0);
			modelContainer.setPadding(0, 0, 0, 0);
			modelContainer.setLayoutParams(lp);
			builder.getContainer().addView(modelContainer);
			
			
			// Edit mode assumes the target already has a model, and attach uses it before reset
			// runs.
			modelHandler = itPowerTarget.getModel().getEditItem();
			setupModelPicker(builder);
			
		}
		
	}

	@Override
	public boolean isValid() {
		try {
			// The form stays invalid until a model is chosen in create mode, or until reset has
			// set modelInstance in edit mode; any exception also counts as invalid.
			return (modelInstance != null && modelHandler != null) ? modelHandler.isValid() && super.isValid() : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void reset() {
		super.reset();
		
		if (getEditState() != EditMode.create) {
			// The name comes from the registry by class, not from the stored modelType. A target
			// read as "ITLR-7000" therefore shows "ITR-7000", and commit writes that name back.
			modelName = DeviceModelRegistry.forClass(itPowerTarget.getModel().getClass()).getName();
			modelNameField.setText(modelName);
			modelInstance = itPowerTarget.getModel();
			// Safe to call here because attach has already set modelHandler in this mode.
			modelHandler.reset();
		}
			
	}
	
	@Override
	public void commit() {
		super.commit();
		// When no model was chosen, commit does only the base commit.
		if (modelHandler != null) {
			modelHandler.commit();
			// setModel rebuilds the UDP commands from the values the edit item has just committed.
			itPowerTarget.setModel(modelInstance);
			itPowerTarget.setModelType(modelName);
		}
		
		
	}
	
	@Override
	public ItPowerTarget createTarget() {
		try {
			ItPowerTarget t = new ItPowerTarget();
			// A fresh instance of the same class keeps the new target from sharing the model being
			// edited. Values are copied in only for the two editor kinds checked below; other
			// models keep their defaults.
			IrCommand it = (IrCommand)modelInstance.getClass().newInstance();
			if (modelHandler instanceof SelectorCommandEditor) {
				((SelectorCommandEditor)modelHandler).applyTo((SelectorCommand)it);
			} else if (modelHandler instanceof CodeCommandEditor) {
				((CodeCommandEditor)modelHandler).applyTo((CodeCommand)it);
			}
			
			t.setModel(it);
			t.setId(getIdText());
			t.setGateway(getGateway().getId());
			return t;
		} catch (Exception e) {
			// Any failure, such as no model chosen so modelInstance is null, is logged and gives a
			// null result.
			Log.logThrowable("Error while creating temp ITPowerDevice", LogCategory.GATEWAYCOMM, e);
		}
		return null;
	}


}
