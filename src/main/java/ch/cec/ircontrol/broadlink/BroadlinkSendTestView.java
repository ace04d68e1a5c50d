/*
 * Broadlink gateway edit panel that adds a Send Test button. A click builds a throwaway
 * BroadlinkGateway from the IP, MAC and port fields, starts it, and opens an IrTestDialog bound to
 * that gateway.
 */
package ch.cec.ircontrol.broadlink;

import android.app.Activity;
import android.view.View;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.command.IrTestDialog;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.GatewayPanelBase;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.setup.activity.ButtonBuilder;
import ch.cec.ircontrol.setup.activity.ButtonBuilderAware;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

public class BroadlinkSendTestView extends GatewayPanelBase implements
		ButtonBuilderAware {

	public BroadlinkSendTestView(BroadlinkGateway mg) {
		super(mg);
	}
	
	@Override
	public void attach(FormBuilder b) {
		super.attach(b);
		// Prefills the port field with the Broadlink default of 80.
		getPortField().setText(Integer.toString(BroadlinkGateway.getSendDelay()));
	}

	@Override
	public void setButtonBuilder(ButtonBuilder buttons) {
		buttons.addButton("Send Test", R.drawable.send, ScreenLayout.applyScale(200)).setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				// A new gateway is created on every click, always with the id BroadlinkTest.
				BroadlinkGateway test = new BroadlinkGateway();
				test.setId("BroadlinkTest");
				String mac = null;
				// An entered IP wins over the MAC field, and the MAC is then looked up from that
				// IP synchronously, on the click thread.
				if (getIpField().getText().length() > 0) {
					test.setIp(getIpField().getText().toString());
					mac = NetworkManager.getInstance().lookupIpSync(getIpField().getText().toString());
					test.setMac(mac);
				} else if (getMacField().getText().length() > 0) {
					mac = getMacField().getText().toString();
					test.setMac(mac);
				}
				// The test is not started if the port field is empty or not an integer.
				try {
					test.setPort(Integer.parseInt(getPortField().getText().toString()));
				} catch (NumberFormatException e) {
					return;
				}
				
				// start is called before the dialog opens, so time sync and discovery are
				// attempted first.
				test.start();
				Activity act = IRControlApplication.getCurrentActivity();
				IrTestDialog dlg = new IrTestDialog(act);
				dlg.setTitle("Broadlink Device Send Test");
				dlg.setGateway(test);
				dlg.show();
			}
		});
	}

}
