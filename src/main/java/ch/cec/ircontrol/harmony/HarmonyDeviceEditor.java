package ch.cec.ircontrol.harmony;

import android.widget.EditText;

import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.gateway.BaseGateway2;

/**
 * Target editor for HarmonyDevice.
 * Enhances TargetEditor by the physical harmony device ID field.
 *
 */
public class HarmonyDeviceEditor extends TargetEditor
{
	private EditText deviceIdField;

	/**
	 * Creates a new HarmonyEditor for the given HarmonyDevice.
	 * @param model
	 */
	public HarmonyDeviceEditor(HarmonyDevice model)
	{
		super(model);
	}
	
	/**
	 * Attach this target editor to the given form builder. Adds the Harmony device label and the readonly devie ID field to the UI form.
	 * @param builder
	 */
	@Override
	public void attach(FormBuilder builder)
	{
		super.attach(builder);
		builder.addSimpleLabel("Harmony Device ID");
		this.deviceIdField = builder.addTextEdit("");
		// The id field is read-only; its value comes only from the model through reset.
		this.deviceIdField.setEnabled(false);
		builder.nextRow();
	}

	/**
	 * Checks if the Harmony device has an ID set.
	 */
	@Override
	public boolean isValid()
	{
		// An empty device id makes the form invalid before the base checks run.
		if(deviceIdField.getText().length() == 0)
		{
			return false;
		}
		
		return super.isValid();
	}

	/**
	 * Resets the form, filling in all fields from this target editor's model.
	 */
	@Override
	public void reset()
	{
		super.reset();
		deviceIdField.setText(getModel().getHarmonyDeviceId());
	}

	/**
	 * Commits all values to the HarmonyDevice.
	 */
	@Override
	public void commit()
	{
		super.commit();
		getModel().setHarmonyDeviceId(deviceIdField.getText().toString());
	}

	/**
	 * Create a new Harmony Device with the form values from this editor.
	 */
	@Override
	public HarmonyDevice createTarget()
	{
		// The cast requires the selected gateway to be a HarmonyGateway.
		BaseGateway2 gateway = (HarmonyGateway)getGateway();
		HarmonyDevice device = new HarmonyDevice();
		
		device.setGateway(gateway.getId());
		device.setHarmonyDeviceId(deviceIdField.getText().toString());
		device.setId(getIdText());
		// Starts background loading of the hub configuration, so the device is returned before it
		// is initialized.
		device.connect(deviceIdField.getText().toString());
		
		return device; 
	}

	/**
	 * Return this editor's model as a Harmony Device.
	 */
	@Override
	public HarmonyDevice getModel()
	{
		return (HarmonyDevice)super.getModel();
	}
}
