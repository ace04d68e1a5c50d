/*
 * Extends the gateway editor of a Bulb so a bulb group can be started from it. After the base form
 * is attached, the port field gets the bulb default port. In edit mode a "Create Group" button is
 * also added. Its click opens an AddTargetActivity for a MyStromBulbGroup bound to this bulb, and
 * confirming it registers the new group with the setup data.
 */
package ch.cec.ircontrol.mystrom;

import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.GatewayEditor;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.activity.AddTargetActivity;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

public class BulbGroupButtonPanel extends GatewayEditor {

	/**
	 * The origin kept with its Bulb type so the click handler can pass it to the activity; the
	 * constructor's cast throws ClassCastException for any other GatewayDevice.
	 */
	private Bulb bulb;

	public BulbGroupButtonPanel(GatewayDevice origin) {
		super(origin);
		this.bulb = (Bulb)origin;
    }

	@Override
	public void attach(FormBuilder builder) {
		super.attach(builder);
		getPortField().setText(Integer.toString(Bulb.getDefaultPort()));

		if (EditMode.edit.equals(getEditState())) {
			ShiftButton createGroup = new ShiftButton(builder.getContainer().getContext());
			createGroup.setText("Create Group");
			createGroup.setBackgroundResource(R.drawable.setupbutton);
			createGroup.setSilverStyle(0);
			createGroup.setTransformationMethod(null);		
			// Large screens get the smaller font (20 against 30) and the smaller button (140x70
			// against 220x100), all passed through ScreenLayout scaling.
			createGroup.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
			RelativeLayout.LayoutParams params = builder.nextLayoutParams(0, 0);
			if (ScreenLayout.isLargeScreen()) {
				params.width = ScreenLayout.applyScale(140);
				params.height = ScreenLayout.applyScale(70);
			} else {
				params.width = ScreenLayout.applyScale(220);
				params.height = ScreenLayout.applyScale(100);
			}
			createGroup.setLayoutParams(params);
			builder.getContainer().addView(createGroup);
			createGroup.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View view) {
					AddTargetActivity activity = new AddTargetActivity() {
				        @Override
				        public void onOk() {
				        	super.onOk();
			        		// Runs only when the user confirms with OK: the group filled in on the
			        		// data page is added as a control, and pending flag 2 is raised.
			        		Device2 tar = getWorkingTarget();
			        		SetupDataManager.getInstance().addControl(tar);
			        		SetupDataManager.getInstance().addPendingFlag(2);
				        }};				        
			        activity.setDeviceClass(MyStromBulbGroup.class);
			        activity.setDevice(bulb);
	        		activity.openDataPage();
				}
			});
		}
	}
}
