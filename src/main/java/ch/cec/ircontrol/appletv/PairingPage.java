/*
 * Editor page for an Apple TV gateway that adds a read-only pairing state field and a Pair button.
 * Pressing Pair starts a pairing server with a random four-digit code and shows the code in a
 * dialog. When pairing succeeds, the returned GUID is stored on the edited gateway and the dialog
 * closes; dismissing the dialog stops the server. reset shows unpaired, paired or connected,
 * derived from the gateway's GUID and session id.
 */
package ch.cec.ircontrol.appletv;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.GatewayEditor;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.activity.ButtonBuilder;
import ch.cec.ircontrol.setup.activity.ButtonBuilderAware;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.security.SecureRandom;
import java.util.Random;

public class PairingPage extends GatewayEditor implements ButtonBuilderAware {
	private EditText pairingStateField;
	
	/**
	 * Pairing in progress; set to null once paired, so dismissing the dialog does not stop it a
	 * second time.
	 */
	private ApplePairingServer activePairing;
	private Button pairButton;
	private SetupDialog dialog;
	

	public PairingPage(AppleTvGateway device) {
		super(device);
	}
	@Override
	public void attach(FormBuilder form) {
		super.attach(form);
		form.addSimpleLabel("Pairing");
		pairingStateField = form.addEditText(FormBuilder.InputKind.text);
		pairingStateField.setEnabled(false);
		// Port 3689 is filled in on every attach, replacing whatever the field held.
		this.getPortField().setText(Integer.toString(3689));
		form.nextRow();
		this.addWarningViews(form);
	}
	@Override
	public void setButtonBuilder(ButtonBuilder saveCancel) {
		this.pairButton = saveCancel.addButton("Pair", R.drawable.pair);
		this.pairButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// Widget updates and closing the dialog are posted to the UI thread; the GUID is
				// applied there only if the edited gateway is an AppleTvGateway.
				activePairing = new  ApplePairingServer() {
					@Override
					public void onPaired(final String guid) {
						super.onPaired(guid);
						stop();
						stopWebServer();
						AppleTvGateway gw = (AppleTvGateway) buildGatewayFromFields();
						gw.setRemoteGuid(guid);
						activePairing = null;
						ThreadPool.postToUiThread(new NoOpTask() {
							@Override
							public void run() {
								BaseGateway2 currentGateway = getDevice();
								if (currentGateway instanceof AppleTvGateway) {
									((AppleTvGateway) currentGateway).setRemoteGuid(guid);
								}
								pairingStateField.setText("paired");
								dialog.close();
							}
						});
					}
				};
				Random r = new SecureRandom();
				// nextInt(8999) yields 0 to 8998, so the code ranges from 1000 to 9998.
				final String s = Integer.toString(1000+r.nextInt(8999));
				activePairing.setPairingCode(s);
				activePairing.setDeviceName("IRControl - "+Build.MODEL);
				Activity currentActivity = IRControlApplication.getCurrentActivity();
				// Large screens use the smaller base size; both sizes pass through applyScale.
				int width = ScreenLayout.isLargeScreen() ? 440 : 600;
				int height = ScreenLayout.isLargeScreen() ? 320 : 500;
				dialog = new SetupDialog(currentActivity, ScreenLayout.applyScale(width), ScreenLayout.applyScale(height)) {
					@Override
					public void fillContent(RelativeLayout parent, Object droidType) {
						TextView textView1 = new TextView(parent.getContext());
						textView1.setText("Start the configuration menu for Remote Apps on your Apple TV and select \"IRControl\". After connecting to the IRControl System, you can enter the following pairing code:");
						textView1.setTextColor(NamedColors.defaultColor);
						textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20: 30));
						RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
						layout.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(35), ScreenLayout.applyScale(20), 0);
						textView1.setLayoutParams(layout);
						parent.addView(textView1);
						TextView textView2 = new TextView(parent.getContext());
						textView2.setText(s);
						textView2.setTextColor(0xFFFFFFFF);
						textView2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
						textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 26: 40));
						RelativeLayout.LayoutParams layout2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
						layout2.setMargins(ScreenLayout.applyScale(20), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 160 : 260), ScreenLayout.applyScale(20), 0);
						textView2.setLayoutParams(layout2);
						parent.addView(textView2);
						// OK is hidden, so the dialog closes only through pairing or dismissal.
						this.getOk().setVisibility(View.INVISIBLE);
					}
					@Override
					public void onDismiss() {
						super.onDismiss();
						// Null after a successful pairing, which has already stopped both servers.
						if (activePairing != null) {
							activePairing.stop();
							activePairing.stopWebServer();
						}
					}
					@Override
					public void onShown() {
						super.onShown();
						if (PairingPage.this.getDevice().hasWarning()) {
							PairingPage.this.hideWarning();
						}
					}
				};
				dialog.setTitle("Pair Apple TV");
				dialog.show();
				// dialog is assigned before the server starts, so onPaired always finds it set.
				activePairing.start();
				activePairing.startWebServer();
			}
		});
	}

	@Override
	public void reset() {
		super.reset();

		BaseGateway2 currentGateway = this.getDevice();
		if (currentGateway instanceof AppleTvGateway) {
			AppleTvGateway gw = (AppleTvGateway) currentGateway; 
			String remoteGuid = gw.getRemoteGuid();
			String sessionId = gw.getSessionId();
			if (remoteGuid == null) {
				pairingStateField.setText("unpaired");
			} else {
				if (sessionId == null) {
					pairingStateField.setText("paired");
				} else {
					pairingStateField.setText("connected");
				}
			}
		}
		if (this.getDevice().hasWarning()) {
			showWarning(this.getDevice().getDescription());
		}
	}
	/**
	 * Builds a new, unstarted gateway from the IP, port and MAC fields; a non-numeric port makes
	 * parseInt throw.
	 */
	public Object buildGatewayFromFields() {
		GatewayDevice existingGateway = new AppleTvGateway();
		existingGateway.setIp(this.getIpField().getText().toString());
		int port = Integer.parseInt(this.getPortField().getText().toString());
		existingGateway.setPort(port);	
		existingGateway.setConfiguredMac(this.getMacField().getText().toString());
		return existingGateway;
	}

}
