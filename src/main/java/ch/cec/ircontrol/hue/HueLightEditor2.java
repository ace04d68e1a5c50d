/*
 * Editor for a HueLight with two modes. In create mode it shows a status area and, on a background
 * thread, asks the bridge to search for lights. It then polls the bridge's new-lights scan until
 * the last-scan value changes, posting the names it finds and validity changes back to the UI
 * thread. In other modes it shows an editable name and read-only type, model, software version and
 * manufacturer fields, and commit stores the name. In create mode, isValid depends on the found
 * flag that the search sets.
 */
package ch.cec.ircontrol.hue;

import android.text.InputFilter;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.activity.ValidityListener;
import ch.cec.ircontrol.setup.activity.ValidityListenerAware;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

public class HueLightEditor2 extends TargetEditor implements ValidityListenerAware {
  private EditText typeField;
  private EditText nameField2;
  private EditText modelIdField;
  private EditText swVersionField;
  private EditText manufacturerField;

  private ValidityListener listener;
  private TextView statusText;
  /**
   * Set only by the search thread once the scan value changes; read by isValid in create mode.
   */
  private boolean found = false;

  public HueLightEditor2(Device2 device) {
    super(device);
  }

  @Override
  public void attach(final FormBuilder builder) {
    if (EditMode.create.equals(getEditState())) {
      if (ScreenLayout.isLargeScreen()) {
        // A narrower first column on large screens.
        builder.setColumnWidths(new int[] {500, 100});
      } else {
        builder.setColumnWidths(new int[] {700, 100});
      }
      builder.nextRow();
      builder.addSimpleLabel("Search for new lights");
      builder.nextRow();

      statusText = builder.addSimpleLabel("");
      // Ten-line status label stretched to fill its parent, with text anchored at the top.
      statusText.setLines(10);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusText.getLayoutParams();
      params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
      params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
      statusText.setGravity(Gravity.TOP);
      statusText.setLayoutParams(params);

      // Starts invalid, so creation cannot finish before the search reports back.
      if (listener != null)
        listener.onValidityChanged(false);
      final HueGateway gateway = (HueGateway) getGateway();
      // Without a gateway no search starts and validity stays false.
      if (gateway != null) {
        statusText.setText("Search ...");
        ThreadPool.execute(new NoOpTask() {
          @Override
          public void run() throws InterruptedException {
            LightSearchRequest request = new LightSearchRequest(gateway);
            gateway.processOperation(request);
            if (request.getError() == null) {
              HueNewLightsScan newLights = new HueNewLightsScan(gateway);
              gateway.processOperation(newLights);
              if (newLights.getError() == null) {
                // Baseline scan value; a different value later means the bridge finished a new
                // scan.
                String oldval = newLights.getLastScan();
                // Up to 24 polls, 5 s apart, i.e. at most about 2 minutes of searching.
                for (int i = 0; i < 24; i++) {
                  Thread.sleep(5000);
                  // Polling stops as soon as the form is no longer on screen.
                  if (!builder.getContainer().isShown()) {
                    return;
                  }
                  newLights = new HueNewLightsScan(gateway);
                  gateway.processOperation(newLights);
                  if (newLights.getError() == null) {
                    if (!oldval.equals(newLights.getLastScan())) {
                      // A changed scan marks the editor valid even if it names no lights.
                      found = true;
                      final StringBuilder lights = new StringBuilder();
                      // Only JsonObject children of the first object are listed, by their "name"
                      // property; e.g. lights "A" and "B" give "A, B".
                      JsonNode[] children = newLights.getResponse().getFirstObject().getChildren();
                      for (JsonNode n : children) {
                        if (n instanceof JsonObject) {
                          if (lights.length() > 0)
                            lights.append(", ");
                          lights.append(((JsonObject) n).getProperty("name"));
                        }
                      }
                      if (lights.length() == 0) {
                        // Views are changed via post so the update runs on the UI thread, not this
                        // pool thread.
                        statusText.post(new Runnable() {
                          @Override
                          public void run() {
                            statusText.setText("No new lights found.");
                            builder.refresh();
                            if (listener != null)
                              listener.onValidityChanged(true);
                          }
                        });
                      } else {
                        // The gateway is started before the UI is updated; the rescan then runs on
                        // another pool thread and fetches the gateway from DeviceStore by id.
                        gateway.start();
                        ThreadPool.postToUiThread(new NoOpTask() {
                          @Override
                          public void run() {
                            statusText.setText("New lights found.\r\n(" + lights.toString() + ")");
                            builder.refresh();
                            if (listener != null)
                              listener.onValidityChanged(true);
                            ThreadPool.execute(new NoOpTask() {
                              @Override
                              public void run() {
                                HueGateway b = (HueGateway) DeviceStore.getInstance()
                                    .getGateway(gateway.getId(), HueGateway.class);
                                b.rescanDevices();
                              }
                            }, "Hue Lights Update");
                          }
                        });
                      }
                      // The first changed scan ends the polling loop.
                      return;
                    }
                  }
                }
              }
            } else {
              // The search request failed, so its error text is shown and no polling happens.
              statusText.post(new Runnable() {
                @Override
                public void run() {
                  statusText.setText(request.getError());
                  if (listener != null)
                    listener.onValidityChanged(true);
                }
              });
            }
          }
        }, "Search for new Hue Lights");
      }
    } else {
      // Edit mode: base fields first, then the light's own rows.
      super.attach(builder);

      builder.addSimpleLabel("Name");
      nameField2 = builder.addEditText(InputKind.text);
      builder.setFocusStyle(nameField2, true);
      builder.nextRow();

      builder.addSimpleLabel("Type");
      typeField = builder.addEditText(InputKind.text);
      builder.nextRow();
      // Disabled fields are display-only; commit reads only the name.
      typeField.setEnabled(false);

      builder.addSimpleLabel("Model ID");
      modelIdField = builder.addEditText(InputKind.text);
      builder.nextRow();
      modelIdField.setEnabled(false);

      builder.addSimpleLabel("SW Version");
      swVersionField = builder.addEditText(InputKind.text);
      builder.nextRow();
      swVersionField.setEnabled(false);

      builder.addSimpleLabel("Manufacturer Name");
      manufacturerField = builder.addEditText(InputKind.text);
      builder.nextRow();
      manufacturerField.setEnabled(false);

      // An empty filter array removes any input filters on the id field.
      idField.setFilters(new InputFilter[] {});
    }
  }

  @Override
  public void setValidityListener(ValidityListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean isValid() {
    if (EditMode.create.equals(getEditState())) {
      // In create mode, the form is valid only after a scan change has been seen.
      return found;
    } else {
      // An empty name is invalid; otherwise the base checks decide.
      if (nameField2.getText().length() == 0)
        return false;
    }
    return super.isValid();
  }

  @Override
  public void reset() {
  }

  @Override
  public void commit() {
    // Create mode commits nothing here.
    if (EditMode.create.equals(getEditState())) {
    } else {
      super.commit();
      HueLight model = (HueLight) getModel();
      // The name is overwritten only when the field is non-empty, so a blank field keeps the old
      // name.
      if (nameField2.getText() != null && nameField2.getText().length() > 0) {
        model.setName(nameField2.getText().toString());
      }
    }
  }

  @Override
  public Device2 createTarget() {
    // This editor builds no target.
    return null;
  }
}
