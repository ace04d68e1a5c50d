/*
 * Two-step Tuya account dialog that can also log in to an existing account. In step 1 only the
 * email field and the login checkbox show. Checking the box reveals the password field, and OK
 * then logs in and stores the credentials in TuyaCloud. With the box unchecked, OK asks the cloud
 * to email a verification code and, on success, moves to step 2: the email is locked and both
 * password fields and the code field appear. OK in step 2 registers the account, stores the
 * credentials, starts a session and closes once TuyaCloud reports a login. The step field drives
 * both the validator and onOkClicked.
 */
package ch.cec.ircontrol.tuya;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.setup.MessageDialog;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import com.tuya.smart.android.user.bean.User;

public class RegisterDialog extends SetupDialog {

    private EditText passwordInput;
    private EditText emailInput;
    private EditText verificationInput;
    private EditText confirmPasswordInput;
    private TextView messageLabel;
    /**
     * Read by close; only onCancel or a finished login or registration sets it, so any other close
     * request is ignored.
     */
    private boolean dismissAllowed = false;
    /**
     * 1 while asking for the email, 2 once the code has been sent; the validator and onOkClicked
     * branch on it, and nothing sets it back to 1.
     */
    private int step = 1;
    private TextView confirmPasswordLabel;
    private TextView passwordLabel;
    private TextView verificationLabel;
    /**
     * Checked means logging in to an existing account instead of registering; only step 1 reads
     * it.
     */
    private CheckBox modeSwitch;
    private TextView loginToggleLabel;

    public RegisterDialog(Activity activity) {
        super(activity, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 550 : 660), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 400 : 540));
    }

    // step 2 shows the password and verification fields and hides the login option
    private void showStepTwoFields(boolean b) {
        int steptwo = b ? View.VISIBLE : View.INVISIBLE;
        int more = b ? View.INVISIBLE : View.VISIBLE;
        verificationLabel.setVisibility(steptwo);
        passwordLabel.setVisibility(steptwo);
        confirmPasswordLabel.setVisibility(steptwo);
        verificationInput.setVisibility(steptwo);
        passwordInput.setVisibility(steptwo);
        confirmPasswordInput.setVisibility(steptwo);
        loginToggleLabel.setVisibility(more);
        modeSwitch.setVisibility(more);
        // The email is locked in step 2, so the address used for registration is the one the code
        // was sent to.
        emailInput.setEnabled(!b);
    }

    @Override
    public void fillContent(RelativeLayout layout, Object data) {
        setTitle("Register Account");
        FormBuilder builder = new FormBuilder(layout, 3);
        // Large screens use text size 20 for the top spacing, other screens 30.
        int textSize = ScreenLayout.isLargeScreen() ? 20 : 30;
        builder.addVerticalSpace((int) ScreenLayout.textSize(textSize));
        builder.setDarkTheme();
        if (ScreenLayout.isLargeScreen()) {
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(180), ScreenLayout.applyScale(300), ScreenLayout.applyScale(1)});
        } else {
            builder.setItemHeight(ScreenLayout.applyScale(60));
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(180), ScreenLayout.applyScale(400), ScreenLayout.applyScale(1)});
        }
        builder.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 20 : 40));
        builder.setMarginLeft(ScreenLayout.applyScale(20));

        builder.addSimpleLabel("EMail");
        emailInput = builder.addEditText(FormBuilder.InputKind.text);
        builder.nextRow();

        passwordLabel = builder.addSimpleLabel("Password");
        passwordInput = builder.addEditText(FormBuilder.InputKind.password);
        builder.nextRow();

        confirmPasswordLabel = builder.addSimpleLabel("Confirm Password");
        confirmPasswordInput = builder.addEditText(FormBuilder.InputKind.password);
        builder.nextRow();

        verificationLabel = builder.addSimpleLabel("Verification Code");
        // The code field is a plain text edit, unlike the two password inputs above it.
        verificationInput = builder.addTextEdit("");
        builder.nextRow();

        if (ScreenLayout.isLargeScreen()) {
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(40), ScreenLayout.applyScale(400), ScreenLayout.applyScale(1)});
        } else {
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(50), ScreenLayout.applyScale(400), ScreenLayout.applyScale(1)});
        }

        modeSwitch = builder.addCheckBoxInline();
        loginToggleLabel = builder.addSimpleLabel("Login to existing Account");
        // Toggles only the password label and field for login. The confirm and code fields stay
        // hidden because showStepTwoFields(false) hides them at the end of fillContent.
        modeSwitch.addCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int visibility = b ? View.VISIBLE : View.INVISIBLE;
                passwordLabel.setVisibility(visibility);
                passwordInput.setVisibility(visibility);
            }
        });
        builder.nextRow();

        if (ScreenLayout.isLargeScreen()) {
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(100), ScreenLayout.applyScale(50), ScreenLayout.applyScale(250)});
        } else {
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(180), ScreenLayout.applyScale(80), ScreenLayout.applyScale(310)});
        }

        builder.setColumnWidths(new int[]{ScreenLayout.applyScale(500), ScreenLayout.applyScale(1), ScreenLayout.applyScale(1)});
        messageLabel = builder.addSimpleLabel("");
        messageLabel.setTextColor(Color.RED);
        builder.nextRow();

        builder.setColumnWidths(new int[]{ScreenLayout.applyScale(500), ScreenLayout.applyScale(1), ScreenLayout.applyScale(1)});

        if (ScreenLayout.isLargeScreen()) {
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(290), ScreenLayout.applyScale(110), ScreenLayout.applyScale(1)});
            int itemHeight = ScreenLayout.applyScale(60);
            builder.setItemHeight(itemHeight);
        } else {
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(320), ScreenLayout.applyScale(160), ScreenLayout.applyScale(1)});
            int itemHeight = ScreenLayout.applyScale(100);
            builder.setItemHeight(itemHeight);
        }
        builder.skipColumn();

        builder.setStateListener(new FormBuilder.StateChangeListener() {
            @Override
            public void onStateChanged(Validator validator, boolean valid) {
                getOk().setEnabled(valid);
            }
        });

        builder.setValidator(new Validator() {
            @Override
            public boolean isValid() {
                messageLabel.setText("");
                // Step 1 needs only a non-empty email; in login mode the password is not checked
                // here.
                if (step == 1) {
                    return emailInput.length() > 0;
                } else if (step == 2) {
                    // Needs a non-empty password equal to its confirmation and a non-empty code;
                    // for example, "abc", "abc", "123" is valid, while "abc", "abd", "123" is not.
                    return !(passwordInput.length() == 0 || !passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString()) || verificationInput.length() == 0);
                }
                // Any other step value keeps OK disabled.
                return false;
            }
        });

        getCornerpicture().setFocusable(true);
        getCornerpicture().setFocusableInTouchMode(true);
        // Starts in the step 1 layout with the password, confirm and code fields hidden.
        showStepTwoFields(false);
        // The SDK is initialized here only when TuyaCloud reports that it is not yet initialized.
        if (!TuyaCloud.getInstance().isSdkInitialized()) {
            TuyaCloud.getInstance().initSdk();
        }
    }

    @Override
    public void close() {
        if (dismissAllowed) {
            super.close();
        }
    }

    @Override
    public void onCancel() {
        super.onCancel();
        dismissAllowed = true;
    }

    @Override
    public void onOkClicked() {
        super.onOkClicked();
        // Login path: it uses the typed email, not TuyaCloud's stored one. On success the email
        // and password are stored, a session is started, the logged-in state is set and the dialog
        // closes.
        if (step == 1 && modeSwitch.isChecked()) {
            new TuyaLogin() {
                @Override
                public void onLoginSucceeded(User user) {
                    super.onLoginSucceeded(user);
                    TuyaCloud cloud = TuyaCloud.getInstance();
                    cloud.setEmail(emailInput.getText().toString());
                    cloud.setPassword(passwordInput.getText().toString());
                    cloud.startSession();
                    cloud.setLoggedInState(true);
                    dismissAllowed = true;
                    close();
                }

                @Override
                public void onError(String code, String error) {
                    super.onError(code, error);
                    // On error the dialog stays in step 1 and shows the SDK's text.
                    messageLabel.setText(error);
                    hideProgress();
                }
            }.loginWithEmail(TuyaCloud.getInstance().getCountry(), emailInput.getText().toString(), passwordInput.getText().toString());
        } else if (step == 1) {
            // Registration path: requests a code for the typed email with TuyaCloud's country.
            showProgress();
            new TuyaEmailRegistration() {
                @Override
                public void onError(String code, String error) {
                    super.onError(code, error);
                    messageLabel.setText(error);
                    hideProgress();
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    hideProgress();
                    // The step-two fields appear before step becomes 2; from then on the validator
                    // requires the password pair and the code.
                    showStepTwoFields(true);
                    step = 2;

                    new MessageDialog(getActivity(), "An email with a verification code has been sent to your email address. The verification code is now required for the final registration.", ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 350 : 550), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 350 : 450)).show();
                }
            }.requestEmailCode(TuyaCloud.getInstance().getCountry(), emailInput.getText().toString());
        } else if (step == 2) {
            // Sends the typed email, password and verification code, together with TuyaCloud's
            // country.
            new RegisterAccountCallback() {
                @Override
                public void onError(String code, String error) {
                    super.onError(code, error);
                    messageLabel.setText(error);
                    hideProgress();
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    // The credentials are stored only after the cloud accepts the registration;
                    // then a session is started with them.
                    TuyaCloud.getInstance().setEmail(emailInput.getText().toString());
                    TuyaCloud.getInstance().setPassword(passwordInput.getText().toString());
                    TuyaCloud.getInstance().startSession();
                    // wait until the new session is logged in, then close the dialog
                    ThreadPool.execute(new NoOpTask() {
                        @Override
                        public void run() throws InterruptedException {
                            // Polls every 250 ms for up to 15 s, longer than the session start
                            // waits for its login.
                            int polls = 0;
                            while (!TuyaCloud.getInstance().isLoggedIn() && polls++ < 60) {
                                Thread.sleep(250);
                            }
                            // Read once more after the loop, so a login in the last interval still
                            // counts.
                            final boolean loggedIn = TuyaCloud.getInstance().isLoggedIn();
                            // Closing runs on the UI thread once the login is seen; without it the
                            // dialog stays open and says so.
                            ThreadPool.postToUiThread(new NoOpTask() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    if (!loggedIn) {
                                        messageLabel.setText("The account is registered, but the login failed");
                                        return;
                                    }
                                    dismissAllowed = true;
                                    close();
                                }
                            });
                        }
                    }, "RegisterAcountDialog finishprocess");
                }
            }.registerAccount(TuyaCloud.getInstance().getCountry(), emailInput.getText().toString(), passwordInput.getText().toString(), verificationInput.getText().toString());
        }
        // Runs after whichever branch was taken, so progress shows while the asynchronous call is
        // pending; the error handlers hide it again.
        showProgress();
    }
}
