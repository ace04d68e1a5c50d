/*
 * Edits a response handler in a form: its ID, its regular expression, and the event parameter and
 * value it sets. fillContent copies the handler's current values into four text fields. It also
 * wires a validator that keeps OK disabled until expression, parameter and value are all
 * non-empty; the ID may stay empty. onOkClicked writes the four fields back into the same handler
 * object. The Test button opens HttpTestDialog on a new handler holding the unsaved field values,
 * so testing does not change the edited handler.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.command.TcpStep;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.editor.Validator;
import ch.cec.ircontrol.itach.SequenceCommand;
import ch.cec.ircontrol.setup.BaseDialog;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

public class EditResponseDialog extends SetupDialog {

  /**
   * Handler passed in as data to fillContent; onOkClicked edits it in place.
   */
  private ResponseHandler event;
  private EditText idField;
  private EditText regexField;
  private EditText paramField;
  private EditText valueField;

  public EditResponseDialog(Activity activity) {
    super(activity, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 550 : 720),
                    ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 430 : 600));
  }

  @Override public void fillContent(RelativeLayout contentRoot, Object data) {
    // The data argument must be a ResponseHandler, otherwise this cast throws ClassCastException.
    event = (ResponseHandler) data;
    FormBuilder fb = new FormBuilder(contentRoot, 2);
    fb.setDarkTheme();
    if (ScreenLayout.isLargeScreen()) {
      fb.setTextSize(ScreenLayout.textSize(20));
      // Label and field column widths are 180 and 300 on large screens, and 270 and 390 otherwise.
      fb.setColumnWidths(new int[] { ScreenLayout.scaleValue(180), ScreenLayout.scaleValue(300) });
    }
    else {
      fb.setTextSize(ScreenLayout.textSize(30));
      fb.setColumnWidths(new int[] { ScreenLayout.scaleValue(270), ScreenLayout.scaleValue(390) });
    }
    fb.setCurrentY(ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 13 : 20));
    fb.addSimpleLabel("ID");
    idField = fb.addEditText(FormBuilder.InputKind.id);
    idField.setText(event.getId());
    fb.nextRow();
    fb.addSimpleLabel("Regular Expression");
    regexField = fb.addEditText(FormBuilder.InputKind.text);
    regexField.setText(event.getExpression());
    fb.setFocusStyle(regexField, true);
    fb.nextRow();
    fb.addVerticalSpace(ScreenLayout.scaleValue(10));
    fb.addSimpleLabel("Event");
    fb.nextRow();
    fb.addSimpleLabel("Parameter");
    paramField = fb.addEditText(FormBuilder.InputKind.id);
    paramField.setText(event.getParameter());
    fb.setFocusStyle(paramField, true);
    fb.nextRow();
    fb.addSimpleLabel("Value");
    valueField = fb.addEditText(FormBuilder.InputKind.text);
    valueField.setText(event.getValue());
    fb.setFocusStyle(valueField, true);
    fb.nextRow();
    fb.addVerticalSpace(ScreenLayout.scaleValue(10));
    ShiftButton testButton = new ShiftButton(fb.getContainer().getContext());
    testButton.setLabel("Test", ScreenLayout.isLargeScreen() ? 20 : 30);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 120 : 180),
        ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 60 : 90));
    // The button is added straight to the container rather than through FormBuilder, so explicit
    // margins place it at the form's left margin and current y; it is 120 by 60 on large screens
    // and 180 by 90 otherwise.
    layoutParams.setMargins(fb.getMarginLeft(), fb.getCurrentY(), 0, 0);
    testButton.setLayoutParams(layoutParams);
    testButton.setBackgroundResource(R.drawable.setupbutton);
    testButton.setSilverStyle(0);
    fb.getContainer().addView(testButton);
    testButton.setOnClickListener(new ThrottledClickListener() {

      @Override public void onThrottledClick(View v) {
        Activity activity = IRControlApplication.getCurrentActivity();
        BaseDialog testDialog = new HttpTestDialog(activity);
        ResponseHandler tmp;
        // The owning command's own factory makes a fresh handler for HTTP commands, TCP steps and
        // sequence commands; for any other command type tmp stays null and the click does nothing.
        Command pointer = event.getCommand();
        if (pointer instanceof HttpCommand)
          tmp = ((HttpCommand) pointer).newHandler();
        else if (pointer instanceof TcpStep)
          tmp = ((TcpStep) pointer).newResponseHandler();
        else if (pointer instanceof SequenceCommand)
          tmp = ((SequenceCommand) pointer).newResponseHandler();
        else
          tmp = null;
        if (tmp != null) {
          // Copies the current, unsaved expression, parameter and value; the ID is not copied.
          tmp.setExpression(regexField.getText().toString());
          tmp.setParameter(paramField.getText().toString());
          tmp.setValue(valueField.getText().toString());
          testDialog.show(tmp);
        }
      }
    });
    fb.nextRow();
    fb.nextRow();
    fb.setStateListener(new FormBuilder.StateChangeListener() {

      @Override public void onStateChanged(Validator source, boolean isValid) {
        // Keeps OK in step with the validator below each time the form's validity changes.
        getOk().setEnabled(isValid);
      }
    });
    fb.setValidator(new Validator() {

      @Override public boolean isValid() {
        // ID is not checked, so an empty ID is accepted; the other three fields must each hold at
        // least one character.
        if (regexField.getText().length() == 0)
          return false;
        if (paramField.getText().length() == 0)
          return false;
        if (valueField.getText().length() == 0)
          return false;
        return true;
      }
    });
    fb.refresh();
    setTitle("Response Event");
  }

  @Override public void onOkClicked() {
    super.onOkClicked();
    // The fields are written back only after super.onOkClicked has returned.
    event.setId(idField.getText().toString());
    event.setExpression(regexField.getText().toString());
    event.setParameter(paramField.getText().toString());
    event.setValue(valueField.getText().toString());
  }
}
