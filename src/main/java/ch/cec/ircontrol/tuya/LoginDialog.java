/*
 * Modal login to the Tuya cloud for the email already stored in TuyaCloud; the email field is
 * filled from it and disabled, so only the password is typed. OK is enabled while the password is
 * non-empty. onOkClicked runs the login on a worker thread and, on success, stores the password,
 * allows dismissal, closes on the UI thread and then calls the onLoginSuccess hook. dismissAllowed
 * gates close, so only cancel, a successful login or the reset path can close the dialog. Reset
 * asks for confirmation and then replaces this dialog with a ResetPasswordSetup.
 */
package ch.cec.ircontrol.tuya;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.api.ControlTowerClient;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import com.tuya.smart.android.user.bean.User;

public class LoginDialog extends SetupDialog {

    private boolean loginSucceeded;
    private EditText emailInput;
    private EditText passwordInput;
    /**
     * Starts false so the dialog cannot close before onCancel or a successful login sets it.
     */
    private boolean dismissAllowed = false;
    private TextView errorLabel;

    /**
     * The base dialog gets 460 and 320, scaled, on large screens and 660 and 480 otherwise.
     */
    public LoginDialog(Activity activity) {
        super(activity, ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 460 : 660), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 320 : 480));
        ControlTowerClient.getInstance();
    }

    @Override
    public void fillContent(RelativeLayout layout, Object data) {
        setTitle("Login");
        FormBuilder builder = new FormBuilder(layout, 3);
        // Large screens use text size 20 for the top spacing, other screens 30.
        int textSize = ScreenLayout.isLargeScreen() ? 20 : 30;
        builder.addVerticalSpace((int) ScreenLayout.textSize(textSize));
        builder.setDarkTheme();
        if (ScreenLayout.isLargeScreen()) {
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(100), ScreenLayout.applyScale(300), ScreenLayout.applyScale(1)});
        } else {
            builder.setItemHeight(ScreenLayout.applyScale(60));
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(180), ScreenLayout.applyScale(400), ScreenLayout.applyScale(1)});
        }
        builder.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 20 : 40));
        builder.setMarginLeft(ScreenLayout.applyScale(20));

        builder.addSimpleLabel("EMail");
        emailInput = builder.addEditText(FormBuilder.InputKind.text);
        builder.nextRow();
        // The field is read-only because its text comes from TuyaCloud further down, and the login
        // itself uses TuyaCloud's email, not this field.
        emailInput.setEnabled(false);

        builder.addSimpleLabel("Password");
        passwordInput = builder.addEditText(FormBuilder.InputKind.password);
        builder.nextRow();

        if (ScreenLayout.isLargeScreen()) {
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(100), ScreenLayout.applyScale(50), ScreenLayout.applyScale(250)});
        } else {
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(180), ScreenLayout.applyScale(80), ScreenLayout.applyScale(310)});
        }

        builder.setColumnWidths(new int[]{ScreenLayout.applyScale(500), ScreenLayout.applyScale(1), ScreenLayout.applyScale(1)});
        errorLabel = builder.addSimpleLabel("");
        errorLabel.setTextColor(Color.RED);
        builder.nextRow();

        builder.setColumnWidths(new int[]{ScreenLayout.applyScale(500), ScreenLayout.applyScale(1), ScreenLayout.applyScale(1)});

        if (ScreenLayout.isLargeScreen()) {
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(290), ScreenLayout.applyScale(110), ScreenLayout.applyScale(1)});
            int itemHeight = ScreenLayout.applyScale(60);
            builder.setItemHeight(itemHeight);
        } else {
            builder.setColumnWidths(new int[]{ScreenLayout.applyScale(420), ScreenLayout.applyScale(160), ScreenLayout.applyScale(1)});
            int itemHeight = ScreenLayout.applyScale(100);
            builder.setItemHeight(itemHeight);
        }
        // Leaves the first column of this row empty, so the Reset button sits in the next column.
        builder.skipColumn();

        builder.addSimpleButton("Reset").setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // The yes handler stores true as the dialog result, which the callback below
                // checks.
                YesNoDialog2 dialog = new YesNoDialog2(getActivity()) {
                    @Override
                    public void onYesClicked() {
                        super.onYesClicked();
                        setResult(true);
                    }
                };

                dialog.addMessage("Reset Password?\n\n(A verification code will be sent to your email)");
                dialog.setTitle("Reset Password");
                dialog.show().setCallback(new DialogActivity.ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        // Only an explicit true goes on; null or any other result leaves the login
                        // dialog open.
                        if (Boolean.TRUE.equals(result)) {
                            // close this dialog first, then open the password reset dialog
                            ThreadPool.postToUiThread(new NoOpTask() {
                                @Override
                                public void run() {
                                    // This must be set before close, otherwise the overridden
                                    // close ignores the request and the login dialog stays open.
                                    dismissAllowed = true;
                                    close();
                                    // Posted again so the reset dialog is shown in a later
                                    // UI-thread task, after the close has been handled.
                                    ThreadPool.postToUiThread(new NoOpTask() {
                                        @Override
                                        public void run() {
                                            ResetPasswordSetup setup = new ResetPasswordSetup(getActivity()) {
                                                @Override
                                                public void onOkClicked() {
                                                    super.onOkClicked();
                                                }
                                            };
                                            setup.show();
                                        }
                                    });

                                }
                            });
                        }
                    }
                });
            }
        });

        builder.setStateListener(new FormBuilder.StateChangeListener() {
            @Override
            public void onStateChanged(Validator validator, boolean valid) {
                // OK follows the validator and is enabled only while the form is valid.
                getOk().setEnabled(valid);
            }
        });

        builder.setValidator(new Validator() {
            @Override
            public boolean isValid() {
                // Clears any earlier login error on each validation, then requires a non-empty
                // password; for example, typing one character enables OK.
                errorLabel.setText("");
                return passwordInput.length() > 0;
            }
        });

        // Both fields were assigned above, so the email field is filled from TuyaCloud here.
        if (emailInput != null && passwordInput != null) {
            emailInput.setText(TuyaCloud.getInstance().getEmail());
        }

        getCornerpicture().setFocusable(true);
        getCornerpicture().setFocusableInTouchMode(true);
    }

    // the dialog only closes once closing has been allowed
    @Override
    public void close() {
        if (dismissAllowed) {
            super.close();
        }
    }

    @Override
    public void onCancel() {
        // Dismissal is allowed after the base cancel handling, so a later close call goes through.
        super.onCancel();
        dismissAllowed = true;
    }

    @Override
    public void onOkClicked() {
        // Shows progress and runs the login on a worker task named "Tuya Cloud Login", using
        // TuyaCloud's country and email with the typed password.
        super.onOkClicked();
        showProgress();
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                new TuyaLogin() {
                    @Override
                    public void onLoginSucceeded(User user) {
                        loginSucceeded = true;
                        super.onLoginSucceeded(user);
                        TuyaCloud cloud = TuyaCloud.getInstance();
                        // The password is stored only after the cloud has accepted it.
                        cloud.setPassword(passwordInput.getText().toString());
                        dismissAllowed = true;
                        // Close and the hook run on the UI thread; dismissAllowed was set just
                        // before, so close is not ignored.
                        ThreadPool.postToUiThread(new NoOpTask() {
                            @Override
                            public void run() {
                                close();
                                onLoginSuccess();
                            }
                        });
                    }

                    @Override
                    public void onError(String code, String error) {
                        // On failure the dialog stays open, shows the SDK's error text and hides
                        // progress so the user can try again.
                        super.onError(code, error);
                        errorLabel.setText(error);
                        hideProgress();
                    }
                }.loginWithEmail(TuyaCloud.getInstance().getCountry(), TuyaCloud.getInstance().getEmail(), passwordInput.getText().toString());
            }

        }, "Tuya Cloud Login");
    }

    /**
     * Empty hook for callers to override; it runs on the UI thread right after a successful login
     * has closed the dialog.
     */
    public void onLoginSuccess() {
    }
}
