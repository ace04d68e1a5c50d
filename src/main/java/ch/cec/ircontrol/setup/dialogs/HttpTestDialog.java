/*
 * Runs the command behind a response handler once and shows what the handler makes of the reply,
 * as a check of its regular expression. fillContent builds two read-only fields, hides OK and
 * starts executeHttpTest on a worker thread. That method picks a gateway by command type, sends
 * the command and passes the resulting text to showResult, which hands it to the UI thread. The
 * content field shows the raw reply, an extracted value, "true"/"false", or an error message.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.command.TcpCommand;
import ch.cec.ircontrol.command.TcpStep;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.gateway.HttpGateway;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.itach.SequenceCommand;
import ch.cec.ircontrol.itach.SerialCommand;
import ch.cec.ircontrol.itach.SerialTarget;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

public class HttpTestDialog extends SetupDialog {
  
  private EditText regexField;
  private EditText contentField;
  /**
   * Set by fillContent before the worker thread starts, and read by that thread afterwards.
   */
  private ResponseHandler event = null;
  
  public HttpTestDialog(Activity activity) {
    super(activity, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 570 : 720),
                    ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 350 : 500));
  }

  /**
   * Runs on a worker thread started in populate, so it may block on network calls; all UI updates
   * go through showResult.
   */
  private void executeHttpTest() {
    Command pointer = event.getCommand();
    // Stays "" when no reply is obtained, for example when an HTTP gateway is not found, so a
    // blank expression then shows an empty result.
    String content = "";
    if (pointer instanceof HttpCommand) {
      String gatewayId = ((HttpCommand) event.getCommand()).getRemote().getGateway();
      // HTTP gateways come from SetupDataManager, while the TCP and serial branches below use
      // DeviceStore.
      HttpGateway gw = SetupDataManager.getInstance().getGateway(gatewayId, HttpGateway.class);
      if (gw != null) {
        content = gw.sendRequest(pointer);
      }
    }
    else if (pointer instanceof TcpStep) {
      TcpStep step = (TcpStep) pointer;
      TcpCommand command = step.getCommand();
      Device2 target = command.getRemote();
      TcpGateway tcpGw = DeviceStore.getInstance().getGateway(target.getGateway(), TcpGateway.class);
      if (tcpGw == null) {
        showResult("Gateway not found");
        return;
      }
      boolean done = false;
      TcpStep[] steps = command.getSteps();
      // all steps are executed, only the selected step's result is kept
      for (int i = 0, len = steps.length; i < len; i++) {
        TcpStep ts = steps[i];
        // getKey holds the index of the selected step; when it is not numeric or out of range, the
        // loop just runs all steps and the step is executed once more afterwards.
        if (StringUtils.isNumeric(pointer.getKey()) && (i == Integer.parseInt(pointer.getKey()))) {
          // The handler's own step object is executed here and its reply kept; every other step
          // runs only for its effect and its reply is dropped.
          content = tcpGw.execute(step, false);
          done = true;
        }
        else {
          tcpGw.execute(ts, false);
        }
      }
      if (!done) {
        content = tcpGw.execute(step, false);
      }
    }
    else if (pointer instanceof SequenceCommand) {
      SequenceCommand step = (SequenceCommand) pointer;
      Device2 target = step.getRemote();
      // Only serial targets are sent; for any other target content stays "".
      if (target instanceof SerialTarget) {
        String gatewayId = target.getGateway();
        ItachGateway tcpGw = DeviceStore.getInstance().getGateway(gatewayId, ItachGateway.class);
        if (tcpGw != null) {
          SerialCommand cmd = new SerialCommand(tcpGw, (SerialTarget) target, step);
          tcpGw.setSerialConfig((SerialTarget) target, cmd);
          // The reply is read synchronously only when setSerialConfig left the command without a
          // listener; otherwise content stays "".
          if (cmd.getListener() == null) {
            cmd.send();
            content = cmd.getResult();
          }
        }
      }
    }
    if (content != null) {
      String regex = event.getExpression();
      try {
        if (content != null) {
          // A blank expression shows the raw reply; with value "#value" the handler's extracted
          // text is shown, and any other value shows "true" or "false" for whether the reply
          // matches.
          if (StringUtils.isBlank(regex))
            showResult(content);
          else {
            if ("#value".equals(event.getValue())) {
              showResult(event.extract(content));
            }
            else {
              boolean match = event.matches(content);
              showResult(match ? "true" : "false");
            }
          }
        }
      }
      catch (Exception ex) {
        // Failures in extract or matches are logged under the network category, and their message
        // is shown in place of a result.
        Log.logThrowable("Error while executing HTTP Command " + pointer.getKey(), LogCategory.NETWORK, ex);
        showResult(ex.getMessage());
      }
    }
  }
  
  /**
   * Posts to the UI thread because executeHttpTest calls this from the worker thread, where views
   * must not be changed.
   */
  private void showResult(final String text) {
    ThreadPool.postToUiThread(new NoOpTask() {
      
      @Override public void run() {
        contentField.setText(text);
      }
    });
  }

  @Override public void fillContent(RelativeLayout contentRoot, Object data) {
    event = (ResponseHandler) data;
    FormBuilder fb = new FormBuilder(contentRoot, 2);
    fb.setDarkTheme();
    if (ScreenLayout.isLargeScreen()) {
      fb.setTextSize(ScreenLayout.textSize(20));
      fb.setColumnWidths(new int[] { ScreenLayout.scaleValue(180), ScreenLayout.scaleValue(320) });
    }
    else {
      fb.setTextSize(ScreenLayout.textSize(30));
      fb.setColumnWidths(new int[] { ScreenLayout.scaleValue(270), ScreenLayout.scaleValue(390) });
    }
    fb.setCurrentY(ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 13 : 20));
    fb.addSimpleLabel("Regular Expression");
    regexField = fb.addEditText(FormBuilder.InputKind.noteditable);
    regexField.setText(event.getExpression());
    fb.nextRow();
    fb.addVerticalSpace(ScreenLayout.scaleValue(10));
    fb.addSimpleLabel("Content");
    contentField = fb.addEditText(FormBuilder.InputKind.noteditable);
    // Multi-line, six lines high, scrollable and top-aligned, so long replies can be read inside
    // the fixed-height field.
    contentField.setSingleLine(false);
    contentField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
    contentField.setLines(6);
    contentField.setVerticalScrollBarEnabled(true);
    contentField.setMovementMethod(ScrollingMovementMethod.getInstance());
    contentField.setScrollBarStyle(EditText.SCROLLBARS_INSIDE_INSET);
    contentField.getLayoutParams().height = ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 180 : 260);
    contentField.setGravity(Gravity.TOP);
    // Hidden because the test has nothing to apply to the handler.
    getOk().setVisibility(View.INVISIBLE);
    setTitle("Regular Expression Test");
    // Started last, after contentField exists, so showResult always has a field to write into.
    ThreadPool.execute(new NoOpTask() {
      
      @Override public void run() {
        executeHttpTest();
      }
    }, "HTTP Test Executor");
  }
}
