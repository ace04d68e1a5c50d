/*
 * Form for a SonyTarget's Sony device name. A lookup button opens a gateway device picker that
 * fills the name field. reset loads the name, commit stores it, and createTarget builds a new
 * target from the field together with the base id and gateway.
 */
package ch.cec.ircontrol.device;

import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.editor.FormBuilder;

public class SonyTargetEditor extends TargetEditor {
	
	/**
	 * Package-visible so GatewayPickerDialog can write the chosen device's instance id here.
	 */
	EditText idField2;
	private ImageButton openGatewayButton;

	public SonyTargetEditor(SonyTarget target) {
		super(target);
	}
	
	@Override
	public void attach(FormBuilder builder) {
		super.attach(builder);
	
		builder.addSimpleLabel("Sony Device ID");
		idField2 = builder.addTextEdit("");
		builder.setFocusStyle(idField2, true);
		
		openGatewayButton = builder.addLupeInline();
		
		openGatewayButton.setOnClickListener(new OpenGatewayClickListener(this));
		
		
		builder.nextRow();
	}
	
	@Override
	public SonyTarget getModel() {
		return (SonyTarget)super.getModel();
	}

	@Override
	public boolean isValid() {
		// An empty Sony device name makes the form invalid before the base checks run.
		if (idField2.getText().length() == 0) {
			return false;
		}
		return super.isValid();
	}
	
	@Override
	public void reset() {
		super.reset();
		// The field is filled from the model's device name, which may still be unset for a new
		// target.
		idField2.setText(getModel().getDeviceName());
	}
	
	@Override
	public void commit() {
		super.commit();
		getModel().setDeviceName(idField2.getText().toString());
	}
	
	@Override
	public SonyTarget createTarget() {
		// Builds a separate target from the current fields without changing the model being
		// edited.
		SonyTarget target = new SonyTarget();
		target.setDeviceName(idField2.getText().toString());
		target.setId(getIdText());
		target.setGateway(getGateway().getId());
		return target;
	}


}
