package ch.cec.ircontrol.gateway;

import android.app.Activity;
import android.view.View;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.command.IrTestDialog;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.setup.activity.ButtonBuilder;
import ch.cec.ircontrol.setup.activity.ButtonBuilderAware;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

/**
 * 
 * Panel allowing the editing of an IRTrans Gateway
 * 
 * 
 */
public class IRTransGatewayPanel extends GatewayPanelBase implements ButtonBuilderAware {

	private IRTransGateway irTransGateway;

	/**
	 * Constructor 
	 * 
	 * @param gateway the gateway to be edited
	 */
	public IRTransGatewayPanel(IRTransGateway gateway) {
		super(gateway);
		irTransGateway = gateway;
		
	}
	
	/**
	 * Add specific fields for IRTrans
	 * 
	 * @param builder
	 */
	@Override
	public void attach(FormBuilder builder) {
		super.attach(builder);
		// The port field is reset to the IRTrans default every time the form is attached.
		getPortField().setText(Integer.toString(IRTransGateway.getDefaultPort()));
		addWarningViews(builder);
	}

	/**
	 * Add a testing button to the GUI
	 * 
	 * @param builder
	 * @see ch.cec.ircontrol.setup.activity.ButtonBuilderAware#setButtonBuilder(ch.cec.ircontrol.setup.activity.ButtonBuilder)
	 */
	@Override
	public void setButtonBuilder(ButtonBuilder builder) {
		builder.addButton("Send Test", R.drawable.send, ScreenLayout.applyScale(200)).setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				// A throwaway gateway built from the current form fields lets the test run without
				// saving the edited gateway.
				IRTransGateway g = new IRTransGateway();
				g.setId("IRTransTest");
				// A MAC takes precedence, and its IP is looked up through the network manager; the
				// IP field is used only when no MAC is given.
				if (getMacField().getText().length() > 0) {
						g.setConfiguredMac(getMacField().getText().toString());
						String ip = NetworkManager.getInstance().lookupIpSync(getMacField().getText().toString());
						g.setIp(ip);
				} else if (getIpField().getText().length()>0) {
					String ip = getIpField().getText().toString();
					g.setIp(ip);
				}
				// The test is not started if the port field is empty or not an integer.
				try {
					g.setPort(Integer.parseInt(getPortField().getText().toString()));
				} catch (NumberFormatException e) {
					return;
				}
				g.getIp();
				
				Activity activity = IRControlApplication.getCurrentActivity();
				
				IrTestDialog dlg = new IrTestDialog(activity);
				dlg.setTitle("Broadlink Device Send Test");
	
				dlg.setGateway(g);
				dlg.show();
				
			}
		});

	}
	
	@Override
	public void reset() {
		super.reset();
		
		// Shows why the gateway has a warning, for example when no socket broker could take the port.
		if (irTransGateway.hasWarning()) {
			showWarning(irTransGateway.getDescription());
		}
	}


}
