/*
 * Models one light on a Hue bridge, built from the bridge's JSON entry for that light, and
 * registers its commands. Power and level changes become HueLightAction "setstate" actions.
 * Reading the level and saving changed attributes run as ThreadPool tasks. Each task looks up the
 * HueGateway for this light's gateway id in DeviceStore and hands a request to processOperation.
 * reset queries the light synchronously and builds a capability bit mask, which getPropertyCount
 * returns.
 */
package ch.cec.ircontrol.hue;

import android.graphics.Color;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.Refreshable;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

public class HueLight extends HueResource implements Refreshable {
  private String lightId;
  private String name;
  private String manufacturerName;

  private String swVersion;

  private String type;
  private String modelId;

  private int capabilities;

  public HueLight() {
    super();
  }

  public HueLight(JsonObject n) {
    super(n);

    // The JSON object's own name is the light's id on the bridge; the other fields are its
    // properties.
    this.lightId = n.getName();
    this.name = n.getProperty("name");
    this.manufacturerName = n.getProperty("manufacturername");
    this.swVersion = n.getProperty("swversion");
    this.type = n.getProperty("type");
    this.modelId = n.getProperty("modelid");

    // "setstate" and "select" both use a plain wrapper, while "getstate" gets a callback action
    // with no sink, so its writes go nowhere.
    Command control = new HueLightActionWrapper(this);
    control.setId("setstate");
    addCommand(control);

    Command request = new HueLightCallbackAction(this, null);
    request.setId("getstate");
    addCommand(request);

    Command select = new HueLightActionWrapper(this);
    select.setId("select");
    addCommand(select);
  }

  @Override
  public boolean isCommandCapable() {
    return false;
  }

  public String getLightId() {
    return lightId;
  }

  public String getModelId() {
    return modelId;
  }

  public String getLightType() {
    return type;
  }

  @Override
  public TargetEditor createEditor() {
    return new HueLightEditor2(this);
  }

  @Override
  public void setLevel(float level) {
    HueLightAction light = new HueLightAction(getId(), "setstate");
    // The cast truncates, e.g. 42.9 becomes 42. markRegistered is the only difference from
    // setLevelUnregistered.
    Integer intVal = (int) level;
    light.setBrightness(intVal);
    light.markRegistered();
    light.perform();
  }

  @Override
  public void copyTo(Device2 p) {
    // Own fields, capabilities included, are copied only when the target is a HueLight; clone
    // relies on this.
    super.copyTo(p);
    if (p instanceof HueLight) {
      HueLight l = (HueLight) p;
      l.lightId = lightId;
      l.name = name;
      l.manufacturerName = manufacturerName;
      l.swVersion = swVersion;
      l.type = type;
      l.modelId = modelId;
      l.capabilities = capabilities;
    }
  }

  @Override
  public void readLevelFromEvent(Event event, final Sink sink) {
    // Only "color" events sent by this light are used. Color.parseColor throws
    // IllegalArgumentException on a string it cannot parse.
    if (event.getSender() != null && event.getSender().equals(getId())
        && "color".equals(event.getProperty())) {
      int color = Color.parseColor((String) event.getValue());
      float[] hsv = new float[3];
      Color.colorToHSV(color, hsv);

      // The HSV value part (0..1) becomes a percentage, e.g. "#808080" gives 128/255 ≈ 0.502,
      // written as 50.
      Integer perc = (int) (hsv[2] * 100);
      sink.write(perc);
    }
  }

  @Override
  public void readLevel(final Sink sink) {
    ThreadPool.execute(new NoOpTask() {
      @Override
      public void run() {
        HueGateway bridge =
            (HueGateway) DeviceStore.getInstance().getGateway(getGateway(), HueGateway.class);
        HueDevice handler = new HueDevice(bridge, HueLight.this);
        bridge.processOperation(handler);
        if (handler.getError() == null) {
          // Brightness is reported only while the light is on; off writes -1, and a failed request
          // writes nothing.
          if (PowerState.on.equals(handler.getState())) {
            String perc = handler.resolveText("bri");
            if (StringUtils.isNumeric(perc)) {
              int value = Integer.parseInt(perc);
              // Maps bri 0..254 to 0..100 with integer division, e.g. 127 gives 12700/254 = 50,
              // 254 gives 100 and 1 gives 0.
              sink.write(value * 100 / 254);
            }
          } else {
            sink.write(-1);
          }
        }
      }
    }, "Hue Light State Process");
  }

  @Override
  public void setPower(boolean power) {
    HueLightAction light = new HueLightAction(getId(), "setstate");
    light.setState(power ? PowerState.on : PowerState.off);
    light.markRegistered();
    light.perform();
  }

  @Override
  public void setLevelUnregistered(float value) {
    HueLightAction light = new HueLightAction(getId(), "setstate");
    Integer intVal = (int) value;
    light.setBrightness(intVal);
    light.perform();
  }

  @Override
  public boolean isPowered() {
    // Always reports powered, whatever the bridge says.
    return true;
  }

  @Override
  public HueLight clone() {
    HueLight group = new HueLight();
    copyTo(group);
    return group;
  }

  @Override
  public String getTypeName() {
    return "Philips Hue Light";
  }

  @Override
  public void refresh() {
    ThreadPool.execute(new NoOpTask() {
      @Override
      public void run() {
        // Runs only when attributes changed. The dirty flag is cleared after processOperation
        // returns, whether or not the request succeeded.
        if (isDirty()) {
          HueGateway bridge =
              (HueGateway) DeviceStore.getInstance().getGateway(getGateway(), HueGateway.class);
          LightGroupUpdateRequest handler = new LightGroupUpdateRequest(bridge, HueLight.this);
          bridge.processOperation(handler);
          clearDirty();
        }
      }
    }, "Save HueLight Attribute");
  }

  @Override
  public String getId() {
    // Composite id, e.g. gateway "g1" and base id "3" give "HUE-g1-3"; the actions above are
    // addressed with this form.
    return "HUE-" + getGateway() + "-" + super.getId();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String text) {
    this.name = text;
  }

  @Override
  public int getPropertyCount() {
    // Returns the capability bit mask, not a count, e.g. 14 for a dimmable colour light.
    return this.capabilities;
  }

  @Override
  public String getDisplayType() {
    return "Hue Light";
  }

  @Override
  public String getType() {
    return "HueLight";
  }

  @Override
  public void reset() {
    HueGateway bridge =
        (HueGateway) DeviceStore.getInstance().getGateway(getGateway(), HueGateway.class);
    // Without a bridge, capabilities stay as they were.
    if (bridge != null) {
      HueDevice handler = new HueDevice(bridge, this);
      bridge.processOperation(handler);
      if (handler.getError() == null) {
        // capability bits: 8 switchable, 4 dimmable, 2 color
        this.capabilities |= 8;
        if (handler.resolveText("bri") != null) {
          this.capabilities |= 4;
          if (handler.resolveText("hue") != null) {
            this.capabilities |= 2;
          }
        }
        if (handler.resolveText("ct") != null) {
          this.capabilities |= 2;
        }
      }
    }
  }
}
