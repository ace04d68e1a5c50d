/*
 * Edit form for a Hue gateway: address, port and MAC fields plus Register, New light and New group
 * buttons. Register builds a temporary gateway from the form, asks the bridge for a username on a
 * pool thread, and keeps the result in pendingUsername. The username reaches the real gateway only
 * in commit(). reset() loads the saved username and turns the light and group buttons on or off to
 * match it.
 */
package ch.cec.ircontrol.hue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.GatewayEditor;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.activity.AddTargetActivity;
import ch.cec.ircontrol.setup.activity.ButtonBuilder;
import ch.cec.ircontrol.setup.activity.ButtonBuilderAware;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

public class HueGatewaySetup extends GatewayEditor implements ButtonBuilderAware{
  private HueGateway hueGateway;
  private EditText usernameField;
  private Button registerButton;
  private Button newLightButton;
  private Button newGroupButton;
  /**
   * Filled from the gateway in reset() and from a successful registration; commit() copies it to
   * the gateway, null included.
   */
  private String pendingUsername;  //the inserted, not saved username
  
  public HueGatewaySetup(GatewayDevice currentDevice) {
    super(currentDevice);
    hueGateway = (HueGateway)currentDevice;
  }
  
  @Override
  public void attach(FormBuilder form) {
    super.attach(form);
    form.addSimpleLabel("Register");
    usernameField = form.addEditText(InputKind.text);
    // The field only shows status text ("OK" or an error) and is not typed into.
    usernameField.setEnabled(false);
    form.setFocusStyle(usernameField, true);
    form.nextRow();
    getPortField().setText(Integer.toString(HueGateway.getDefaultPort()));
    addWarningViews(form);
  }
  
  @Override
  public void setButtonBuilder(ButtonBuilder buttonBuilder) {
    registerButton = buttonBuilder.addButton("Register", R.drawable.pair);
    registerButton.setOnClickListener(new ThrottledClickListener(){
      @Override
      public void onThrottledClick(View v) {
        ThreadPool.execute(new NoOpTask(){
          @Override
          public void run(){
            // Uses the form values as they are, so registration works before they are saved; a
            // non-numeric port makes parseInt throw inside this task.
            HueGateway newGtw = (HueGateway)createGatewayFromForm();
            RegisterUserRequest regUser = new RegisterUserRequest(newGtw);
            newGtw.processOperation(regUser);
            String userKey = regUser.getUsername();
            if(userKey != null){
              pendingUsername = userKey;
              // The view changes are posted because this code runs on a pool thread.
              usernameField.post(new Runnable(){ @Override public void run(){ 
                usernameField.setText("OK");
                hideWarning();
                newLightButton.setEnabled(true);
                newGroupButton.setEnabled(true);
              }});
            } else {
              final String error = regUser.getError();
              if(error != null)
                usernameField.post( new Runnable(){ @Override public void run(){ usernameField.setText(error); }});
            }
          }
        }, "Connect Philips Hue");
      }
    });
    
    newLightButton = buttonBuilder.addButton("New light", R.drawable.addtarget);
    newLightButton.setOnClickListener(new ThrottledClickListener(){
      @Override
      public void onThrottledClick(View v) {
        AddTargetActivity activity = new AddTargetActivity();
        activity.setDevice(getDevice());
        activity.setDeviceClass(HueLight.class);
        activity.openDataPage();
      }
    });
    
    newGroupButton = buttonBuilder.addButton("New group", R.drawable.add);
    newGroupButton.setOnClickListener(new ThrottledClickListener(){
      @Override
      public void onThrottledClick(View v) {
        // On OK the new group gets an id from makeTargetId and is marked dirty, so
        // HueGroup.refresh later creates it on the bridge, since its groupId is still null; then
        // it is added and the devices are saved.
        AddTargetActivity activity = new AddTargetActivity(){
          @Override
          public void onOk(){
            super.onOk();
            Device2 newGroup = getWorkingTarget();
            newGroup.setId(SetupDataManager.makeTargetId(newGroup));
            newGroup.markDirty();
            SetupDataManager.getInstance().addControl(newGroup);
            SetupDataManager.getInstance().addPendingFlag(2);
            SetupDataManager.getInstance().saveDevices();
          }
        };
        activity.setDevice(getDevice());
        activity.setDeviceClass(HueGroup.class);
        activity.openDataPage();
      }
    });
  }
  
  @Override
  public void reset(){
    super.reset();
    pendingUsername = hueGateway.getUsername();
    if(pendingUsername != null){
      usernameField.setText("OK");
      // Each button null check covers reset() running before setButtonBuilder has created the
      // buttons.
      if(registerButton != null) registerButton.setEnabled(false);
      if(newLightButton != null) newLightButton.setEnabled(true);
      if(newGroupButton != null) newGroupButton.setEnabled(true);
    } else{
      // With no username the description is the "not registered" text from
      // HueGateway.getDescription.
      showWarning(hueGateway.getDescription());
      if(newLightButton != null)
        newLightButton.setEnabled(false);
      if(newGroupButton == null) return;
      newGroupButton.setEnabled(false);
    }
  }
  
  @Override
  public void commit(){ super.commit(); hueGateway.setUsername(pendingUsername); }
 
  public Object createGatewayFromForm(){
    HueGateway newGtw = new HueGateway();
    newGtw.setUsername(pendingUsername);
    newGtw.setIp(getIpField().getText().toString());
    // Port text that is not an integer throws NumberFormatException here.
    newGtw.setPort(Integer.parseInt(getPortField().getText().toString()));
    newGtw.setConfiguredMac(getMacField().getText().toString());
    return newGtw;
  }
}
