/*
 * Dialog for resetting the Tuya cloud account password. Building the content fills the read-only
 * email from TuyaCloud and immediately asks for a verification code for that email and country. OK
 * is enabled only while the confirm field is non-empty and equals the password field. OK sends
 * email, country, new password and code from a thread-pool task. On success the new password and
 * the logged-in state are stored in TuyaCloud and the dialog closes; on error the message is shown
 * in red and the dialog stays open.
 */
package ch.cec.ircontrol.tuya;

import android.app.Activity;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.StateChangeListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

public class ResetPasswordSetup extends SetupDialog
{
	private EditText emailField;
	private EditText verificationCodeField;
	private EditText confirmField;
	private EditText passwordField;
	private TextView messageView;
	/**
	 * Starts false; it becomes true only in onCancel or after a successful reset.
	 */
	private boolean ready=false;
	
	public ResetPasswordSetup(Activity activity)
	{
		
		// Size in scaled units: 550 by 440 on large screens, 660 by 480 otherwise.
		super(activity,ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?550:660),ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?440:480));
		
	}
	
	@Override
	public void fillContent(RelativeLayout layout, Object context)
	{
		
		setTitle("Reset Password");
		
		FormBuilder fb=new FormBuilder(layout,3);
		
		fb.setTextSize(ScreenLayout.isLargeScreen() ? ScreenLayout.textSize(20) : ScreenLayout.textSize(30));
		
		fb.setDarkTheme();
			
		if (ScreenLayout.isLargeScreen())
			fb.setColumnWidths(new int[]{ScreenLayout.applyScale(180),ScreenLayout.applyScale(300),ScreenLayout.applyScale(1)});
		else
		{
			fb.setItemHeight(ScreenLayout.applyScale(60));
			fb.setColumnWidths(new int[]{ScreenLayout.applyScale(180),ScreenLayout.applyScale(400),ScreenLayout.applyScale(1)});
		}
		
			
		fb.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?20:40));
		fb.setMarginLeft(ScreenLayout.applyScale(20));
		
		fb.addSimpleLabel("EMail");
		emailField=fb.addEditText(FormBuilder.InputKind.text);
		fb.nextRow();
		// The email comes from TuyaCloud and is shown only; the reset always uses the stored
		// email, not this field's text.
		emailField.setEnabled(false);

		fb.addSimpleLabel("Verification Code");
		verificationCodeField = fb.addTextEdit("");
		fb.nextRow();
		
		fb.addSimpleLabel("Password");
		passwordField=fb.addEditText(FormBuilder.InputKind.password);
		fb.nextRow();
		
		fb.addSimpleLabel("Confirm Password");
		confirmField=fb.addEditText(FormBuilder.InputKind.password);
		fb.nextRow();
		
		if (ScreenLayout.isLargeScreen())
			fb.setColumnWidths(new int[]{ScreenLayout.applyScale(100),ScreenLayout.applyScale(50),ScreenLayout.applyScale(250)});
		else
			fb.setColumnWidths(new int[]{ScreenLayout.applyScale(180),ScreenLayout.applyScale(80),ScreenLayout.applyScale(310)});
		
		
		fb.setColumnWidths(new int[]{ScreenLayout.applyScale(500),ScreenLayout.applyScale(1),ScreenLayout.applyScale(1)});
		messageView=fb.addSimpleLabel("");
		messageView.setTextColor(Color.RED);
		fb.nextRow();
		
		
		fb.setColumnWidths(new int[]{ScreenLayout.applyScale(500),ScreenLayout.applyScale(1),ScreenLayout.applyScale(1)});
		
		if (ScreenLayout.isLargeScreen())
		{
			fb.setColumnWidths(new int[]{ScreenLayout.applyScale(290),ScreenLayout.applyScale(110),ScreenLayout.applyScale(1)});
			fb.setItemHeight(ScreenLayout.applyScale(60));
		}
		else
		{
			fb.setColumnWidths(new int[]{ScreenLayout.applyScale(320),ScreenLayout.applyScale(160),ScreenLayout.applyScale(1)});
			fb.setItemHeight(ScreenLayout.applyScale(100));
		}
		// The last row leaves its first column empty, so any following item lands in the second
		// column.
		fb.skipColumn();
		
		
		
		
		fb.setStateListener(new StateChangeListener()
		{
			
			@Override
			public void onStateChanged(Validator checker, boolean isValid)
			{
				// OK follows the validator, so a reset cannot be submitted while the passwords
				// differ.
				getOk().setEnabled(isValid);
				
			}
		});
		
		
		fb.setValidator(new Validator()
		{
			
			@Override
			public boolean isValid()
			{
				messageView.setText("");
				// Clearing the message on every check removes an earlier error once the user edits
				// again. Example: "abc" and "abc" is valid; an empty confirm or "abc" against
				// "abd" is not.
				return (confirmField.length()>0)&&confirmField.getText().toString().equals(passwordField.getText().toString());
			}
		});
		
		
		// Both fields were created just above, so the stored email is always filled in here.
		if ((emailField!=null)&&(confirmField!=null))
		{
			emailField.setText(TuyaCloud.getInstance().getEmail());
		}
		
		getCornerpicture().setFocusable(true);
		getCornerpicture().setFocusableInTouchMode(true);
		
		// The code request is sent each time the content is built. Only errors are shown; success
		// leaves the form unchanged.
		new TuyaEmailValidator()
		{
			@Override
			public void onError(String code, String error)
			{
				super.onError(code, error);
				messageView.setText(error);
				messageView.setTextColor(Color.RED);
			}
			
			@Override
			public void onSuccess()
			{
				super.onSuccess();
			}
		}.requestEmailValidationCode(TuyaCloud.getInstance().getEmail(), TuyaCloud.getInstance().getCountry());
	}
	
	
	/**
	 * Until a reset has succeeded or onCancel has run, close requests are ignored, so the dialog
	 * stays open while a reset is in progress.
	 */
	@Override
	public void close()
	{
		if (ready)
			super.close();
	}

	@Override
	public void onCancel()
	{
		super.onCancel();
		// Setting ready lets later close requests through once the user has cancelled.
		ready=true;
		
	}

	@Override
	public void onOkClicked()
	{
		// Progress stays visible until the callback reports an error or the dialog closes.
		super.onOkClicked();
		
		showProgress();
		
		ThreadPool.execute(new NoOpTask()
		{
			
			@Override
			public void run()
			{
				// The new password is taken from the confirm field, which the validator guarantees
				// equals the password field.
				new ResetPasswordCallback()
				{
					@Override
					public void onError(String code, String error)
					{
						super.onError(code, error);
						messageView.setText(error);
						messageView.setTextColor(Color.RED);
						// Hiding progress leaves the dialog open, so the user can correct the code
						// or the password and press OK again.
						hideProgress();
					}
					@Override
					public void onSuccess()
					{
						super.onSuccess();
						TuyaCloud.getInstance().setPassword(confirmField.getText().toString());
						TuyaCloud.getInstance().setLoggedIn(true);
						// ready must be set before close is posted; otherwise the overridden close
						// would ignore the request.
						ready=true;
						
						ThreadPool.postToUiThread(new NoOpTask()
						{
							
							@Override
							public void run()
							{
								close();
								
							}
						});
						
					}
				}.resetPassword(TuyaCloud.getInstance().getEmail(), TuyaCloud.getInstance().getCountry(), confirmField.getText().toString(), verificationCodeField.getText().toString());
			}
		}, "Tuya Cloud Password Reset");
		
	}
	
	
}
