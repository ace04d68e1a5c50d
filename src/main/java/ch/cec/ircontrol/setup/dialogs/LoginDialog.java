/*
 * Collects an e-mail address and password, logs in through the shared ControlTowerClient on a
 * background thread, and reports the outcome on the UI thread. fillContent builds the form with
 * FormBuilder and wires a validator so that OK is enabled only while both fields are non-empty. It
 * also pre-fills the fields from the ControlTowerCredentials preferences when both values were
 * saved. On success the credentials are saved or cleared according to the Remember box, the dialog
 * is dismissed and onLoggedIn is called. On failure the error text from the login result is shown
 * beside the Remember box.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.api.ControlTowerClient;
import ch.cec.ircontrol.api.LoginRequest;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

public class LoginDialog extends SetupDialog {
    private TextView errorText;
    private EditText emailField, passwordField;
    private CheckBox rememberCheckBox;
    private ControlTowerClient client;
    /**
     * Gates onDismiss: a dismissal is forwarded to the base class only while this is true.
     */
    private boolean loggedIn = false;

    public LoginDialog(Activity parent) {
        super(parent, ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?460:660), ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?320:480));
        client = ControlTowerClient.getInstance();
    }

    @Override
    public void fillContent(RelativeLayout parent, Object data) {
        setTitle("Login");

        // Three columns: label, input and a 1-pixel spacer; the widths are changed further down
        // for the checkbox row and the link row.
        FormBuilder fb = new FormBuilder(parent, 3);
        fb.setTextSize(ScreenLayout.isLargeScreen()?ScreenLayout.textSize(20):ScreenLayout.textSize(30));
        fb.setDarkTheme();
        if (ScreenLayout.isLargeScreen())
            fb.setColumnWidths(new int[]{ScreenLayout.applyScale(100), ScreenLayout.applyScale(300), ScreenLayout.applyScale(1)});
        else {
            fb.setItemHeight(ScreenLayout.applyScale(60));
            fb.setColumnWidths(new int[]{ScreenLayout.applyScale(180), ScreenLayout.applyScale(400), ScreenLayout.applyScale(1)});
        }
        fb.setCurrentY(ScreenLayout.applyScale(ScreenLayout.isLargeScreen()?20:40));
        fb.setMarginLeft(ScreenLayout.applyScale(20));

        fb.addSimpleLabel("EMail");
        emailField = fb.addEditText(FormBuilder.InputKind.text);
        fb.nextRow();

        fb.addSimpleLabel("Password");
        passwordField = fb.addEditText(FormBuilder.InputKind.password);
        fb.nextRow();

        // A narrow second column holds the checkbox, and a wide third column lets the error text
        // share the Remember row.
        if (ScreenLayout.isLargeScreen())
            fb.setColumnWidths(new int[]{ScreenLayout.applyScale(100), ScreenLayout.applyScale(50), ScreenLayout.applyScale(250)});
        else
            fb.setColumnWidths(new int[]{ScreenLayout.applyScale(180), ScreenLayout.applyScale(80), ScreenLayout.applyScale(310)});
        fb.addSimpleLabel("Remember");
        rememberCheckBox = fb.addCheckBoxInline();

        // The validator empties this label on every check, so an old login error disappears as
        // soon as the user edits either field.
        errorText = fb.addSimpleLabel("");
        errorText.setTextColor(Color.RED);
        fb.nextRow();

        // The second nextRow leaves an empty row before the registration link.
        fb.nextRow();
        fb.setColumnWidths(new int[]{ScreenLayout.applyScale(500), ScreenLayout.applyScale(1), ScreenLayout.applyScale(1)});
        TextView addLabel = fb.addSimpleLabel("");
        SpannableString content = new SpannableString("Register for Control Tower");
        content.setSpan(new ForegroundColorSpan(Color.parseColor("#3264FF")), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        addLabel.setTextColor(NamedColors.defaultColor);
        addLabel.setText(content);
        addLabel.setClickable(true);
        // The link text is a blue underlined span; tapping it opens the registration page in an
        // external browser through an ACTION_VIEW intent.
        addLabel.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://irdb.globalcache.com/Account/Register"));
                getActivity().startActivity(browserIntent);
            }

        });

        fb.setStateListener(new FormBuilder.StateChangeListener() {
            @Override
            public void onStateChanged(Validator v, boolean isValid) {
                // OK follows the form's validity, so it stays disabled until both fields have
                // text.
                getOk().setEnabled(isValid);
            }
        });

        fb.setValidator(new Validator() {
            @Override
            public boolean isValid() {
                errorText.setText("");
                if (emailField.length() > 0 && passwordField.length() > 0)
                    return true;
                return false;
            }
        });

        // Pre-fill happens only when both values are stored; ticking Remember then keeps them
        // saved after the next successful login.
        SharedPreferences prefs = IRControlApplication.getCurrentActivity().getSharedPreferences("ControlTowerCredentials", Context.MODE_PRIVATE);
        String email = prefs.getString("EMail", null);
        String password = prefs.getString("Password", null);
        if (email != null && password != null) {
            emailField.setText(email);
            passwordField.setText(password);
            rememberCheckBox.setChecked(true);
        }

        getCornerpicture().setFocusable(true);
        getCornerpicture().setFocusableInTouchMode(true);
    }

    @Override
    public void onDismiss() {
        // While loggedIn is false the dismissal is not passed on and the dialog stays open.
        if (loggedIn)
            super.onDismiss();
    }

    @Override
    public void onShown() {
        super.onShown();
        // loggedIn becomes true as soon as the dialog has been shown, so from then on onDismiss
        // forwards to the base class.
        loggedIn = true;
    }

    @Override
    public void onOkClicked() {
        // The base class handles OK first; the progress indicator then stays visible until the
        // worker posts back either the dismissal or the error.
        super.onOkClicked();

        showProgress();
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                // Runs off the UI thread so it is not held while the client logs in; a non-null
                // API key in the returned request is the success signal.
                final LoginRequest lr = client.login(emailField.getText().toString(), passwordField.getText().toString());
                if (lr.getApiKey() != null) {
                    // Success
                    SharedPreferences.Editor prefs = IRControlApplication.getInstance().getSharedPreferences("ControlTowerCredentials", Context.MODE_PRIVATE).edit();
                    // Credentials are written to a private preferences file; unticking Remember
                    // clears any saved pair, so the fields are not pre-filled next time.
                    if (rememberCheckBox.isChecked()) {
                        prefs.putString("EMail", emailField.getText().toString());
                        prefs.putString("Password", passwordField.getText().toString());
                    } else {
                        prefs.clear();
                        prefs.commit();
                    }
                    prefs.commit();

                    loggedIn = true;
                    // View work is posted to the UI thread; loggedIn is set beforehand so this
                    // onDismiss call reaches the base class, then the onLoggedIn hook runs.
                    ThreadPool.postToUiThread(new NoOpTask() {
                        @Override
                        public void run() {
                            onDismiss();
                            onLoggedIn();
                        }
                    });
                } else {
                    // Fail
                    ThreadPool.postToUiThread(new NoOpTask() {
                        @Override
                        public void run() {
                            hideProgress();
                            // The dialog stays open showing the error from the login result, so
                            // the user can correct the fields and press OK again.
                            errorText.setText(lr.getError());
                        }
                    });
                }
            }
        }, "Control Tower Login");

    }

    /**
     * Empty hook called on the UI thread after a successful login and dismissal; callers override
     * it to continue their own flow.
     */
    public void onLoggedIn() {

    }
}
