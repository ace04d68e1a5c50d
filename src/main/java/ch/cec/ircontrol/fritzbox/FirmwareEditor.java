/*
 * Target editor for BaseDevice that adds a non-editable firmware version row. reset fills that row
 * from the device, and createTarget returns a fresh BaseDevice copied from the edited one.
 */
package ch.cec.ircontrol.fritzbox;

import android.widget.EditText;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;

public class FirmwareEditor extends TargetEditor{
	
	private BaseDevice device;
	private EditText firmwareField;

	public FirmwareEditor(BaseDevice gatewayTarget) {
		super(gatewayTarget);
		device = gatewayTarget;
	}
	
	public void attach(final FormBuilder builder){
		super.attach(builder);
		builder.addSimpleLabel("FW Version");
		firmwareField = builder.addEditText(InputKind.noteditable);
		firmwareField.setEnabled(false);
		builder.nextRow();
	}
	
	public void reset(){
		super.reset();
		// firmwareField is created in attach, so attach must run before reset.
		firmwareField.setText(device.getFirmwareVersion());
	}
	
	public void commit(){
		super.commit();
	}
	
	public Device2 createTarget(){
		BaseDevice target = new BaseDevice();
		device.copyTo(target);
		return target;
	}

}
