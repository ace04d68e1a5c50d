/*
 * Shows a dialog that pairs a new IR device with the Tuya cloud over Wi-Fi. As soon as the dialog
 * content is built, an activator token is requested. The Start button becomes usable only once the
 * token has arrived and both SSID and password are non-empty. Start runs the activator with those
 * values. Success confirms the dialog, calls onScanFinished and closes it; an error shows the
 * message in red and leaves Start disabled. Cancelling stops the activator if one was started.
 */
package ch.cec.ircontrol.tuya;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.StateChangeListener;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import com.tuya.smart.sdk.bean.DeviceBean;

public class NewDeviceSetup
{
	private EditText ssidField;
	private EditText passwordField;
	private TextView statusView;
	private Button startButton;
	/**
	 * Activator token from the cloud; it stays null until onTokenReceived runs, and the validator
	 * refuses Start while it is null.
	 */
	private String token;
	/**
	 * Created only when Start is clicked, so onCancel checks it for null before stopping it.
	 */
	private TuyaDeviceActivator activator;
	
	public void show()
	{
		// The dialog size depends on screen class: 600 by 500 scaled units on large screens, 700
		// by 650 otherwise.
		new SetupDialog(IRControlApplication.getCurrentActivity(),ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?600:700),
																  ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?500:650))
		{
			
		
			@Override
			public void fillContent(RelativeLayout layout, Object context)
			{
				setTitle("New Cloud Device");
				// OK is hidden because the dialog finishes through onDeviceAdded, which calls
				// onOkClicked itself.
				getOk().setVisibility(View.INVISIBLE);
				
				FormBuilder fb=new FormBuilder(layout,3);
				
				fb.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen()?20:30));
				fb.setMarginLeft(ScreenLayout.applyScale(20));
				fb.setCurrentY(ScreenLayout.applyScale(30));
				fb.setDarkTheme();
				
				fb.setColumnWidths(new int[]{ScreenLayout.applyScale(700)});
				TextView text1=fb.addSimpleLabel("Press and hold the reset button of you IR Device until the LED blinks fast.");
				text1.setLines(2);
				if (!ScreenLayout.isLargeScreen())
					text1.getLayoutParams().height=ScreenLayout.applyScale(70);
				fb.nextRow();
				fb.addSimpleLabel("Note that 5 GHz Wifi is not supported.");
				
				fb.addVerticalSpace(ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?20:30));
				
				if (ScreenLayout.isLargeScreen())
				{
					fb.setColumnWidths(new int[]{ScreenLayout.applyScale(160),ScreenLayout.applyScale(280)});
				}
				else
					fb.setColumnWidths(new int[]{ScreenLayout.applyScale(200),ScreenLayout.applyScale(280)});
				fb.nextRow();
				fb.addSimpleLabel("Wifi SSID");
				ssidField=fb.addTextEdit("");
				// set current SSID
				String name=NetworkManager.getInstance().getSsid().replace("\"","");
				ssidField.setText(name);
				fb.nextRow();
				fb.addSimpleLabel("Wifi Password");
				passwordField=fb.addEditText(FormBuilder.InputKind.password);
				
				
				fb.nextRow();
				fb.nextRow();
				
				fb.setColumnWidths(new int[]{ScreenLayout.applyScale(340),ScreenLayout.applyScale(100)});
				fb.addSimpleLabel("Start Device Detection");
				startButton =fb.addSimpleButton("Start");
				// Start stays disabled until the state listener reports a valid form, or the token
				// arrives while both fields are already filled.
				startButton.setEnabled(false);
				fb.nextRow();
				
				fb.setColumnWidths(new int[]{ScreenLayout.applyScale(700)});
				statusView=fb.addSimpleLabel("");
				text1.setLines(2);
				
				
				
				
				startButton.setOnClickListener(new ThrottledClickListener()
				{
					
					@Override
					public void onThrottledClick(View v)
					{
						showProgress();
						// Disabled at once so a second click cannot start another activator while
						// this one runs.
						startButton.setEnabled(false);
							
						activator=new TuyaDeviceActivator()
						{
							@Override
							public void onError(String code, String error)
							{
								hideProgress();
								statusView.setText(error);
								statusView.setTextColor(Color.RED);
								// After an error Start stays disabled until the state listener
								// turns it on again.
								startButton.setEnabled(false);
							}
							
							@Override
							public void onDeviceAdded(DeviceBean device)
							{
								hideProgress();
								// On success the OK handling runs first, then the onScanFinished
								// hook, then the dialog closes.
								onOkClicked();
								onScanFinished();
								close();
								
							}
						};
											
						ThreadPool.execute(new NoOpTask()
						{
							@Override
							public void run()
							{
							}
						}, "Tuya Cloud Device Scan");
						
						// Both fields are read at click time and passed with the stored token; the
						// activator itself is built and started on the UI thread.
						activator.startActivator(token, ssidField.getText().toString(), passwordField.getText().toString());
						
						
					}
				});
				
				
				fb.setStateListener(new StateChangeListener()
				{
					
					@Override
					public void onStateChanged(Validator checker, boolean isValid)
					{
						// Copies the validator's result onto the Start button.
						startButton.setEnabled(isValid);
						
					}
				});
				
				
				fb.setValidator(new Validator()
				{
					
					@Override
					public boolean isValid()
					{
						// Start requires a non-empty SSID, a non-empty password and a received
						// token.
						if (ssidField.getText().length()==0)
							return false;
						if (passwordField.getText().length()==0)
							return false;
						if (token==null)
							return false;
						return true;
					}
				});
				
				
				
				// A token failure only shows the message in red, so Start stays disabled for the
				// rest of the dialog.
				new TuyaActivatorToken()
				{
					@Override
					public void onTokenFailed(String code, String error)
					{
						statusView.setText(error);
						statusView.setTextColor(Color.RED);
					}
					
					@Override
					public void onTokenReceived(String token)
					{
						// Once the token is stored, Start is enabled if both Wi-Fi fields are
						// already filled.
						NewDeviceSetup.this.token=token;						
						startButton.setEnabled(ssidField.getText().length()>0 && passwordField.getText().length()>0);
					}
				}.fetchActivatorToken();
				
				
			}

			@Override
			public void setResult(Object returnValue)
			{
				super.setResult(returnValue);
			}

			@Override
			public void onCancel()
			{
				super.onCancel();
				if (activator!=null)
					activator.stopActivator();
			}
			
			
		}.show();
		
	}

	/**
	 * Called after a device was added and the OK handling has run; empty here so callers can
	 * override it.
	 */
	public void onScanFinished()
	{
	}
	
}
