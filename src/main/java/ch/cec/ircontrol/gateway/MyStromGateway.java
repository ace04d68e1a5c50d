/*
 * Controls a myStrom switch over HTTP GET requests ("relay", "report", "temp") and reads fields
 * from the JSON replies. The switch's address can be learned three ways: a MyStromBroadcast reply
 * matching the configured MAC, a UPnP device whose UDN yields the MAC, or a "_hap._tcp.local" DNS
 * response; each path sets the IP and starts the gateway if it is not ready. The mode field starts
 * at 1 and becomes 2 once a "temp" request succeeds, which switches the type name, adds a
 * temperature property and makes isActive true. Commands and replies also fire "power" and "watt"
 * events on the EventBus.
 */
package ch.cec.ircontrol.gateway;

import android.util.JsonReader;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.NamedItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.BroadcastService;
import ch.cec.ircontrol.broadcast.BroadcastServiceManager;
import ch.cec.ircontrol.broadcast.MyStromBroadcast;
import ch.cec.ircontrol.net.DnsResponse;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.net.ResponseFilter;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.upnp.DeviceFilter;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

public class MyStromGateway extends BaseGateway implements ResponseFilter, DeviceFilter, ReadingSource {

  /**
   * 1 for the first model, 2 once a temperature reply was seen; written from the start()
   * background task as well as detectModel.
   */
  private int mode = 1;
  
  /**
   * Takes the last dash-separated part of the UDN and, if it has 12 characters, lowercases it and
   * puts a colon after every pair, e.g. "...-AABBCCDDEEFF" gives "aa:bb:cc:dd:ee:ff"; otherwise
   * returns null.
   */
  public static String macFromUdn(final UpnpDevice upnpDevice) {
    String udn = upnpDevice.getDescriptionField("UDN");
    if (udn != null) {
      String[] x = udn.split("[-]");
      if (x[x.length-1].length() == 12) {
        String mac = x[x.length-1].toLowerCase();
        mac = mac.substring(0, 2) + ":" + mac.substring(2, 4) + ":" + mac.substring(4, 6) + ":" + mac.substring(6, 8) + ":" + mac.substring(8, 10) + ":" + mac.substring(10, 12);
        return mac;
      }
    }
    return null;
  }

  /**
   * The same names that executeCommand matches.
   */
  public static String[] getCommands() {
    return new String[] {"power.on", "power.off", "state"};
  }

  public MyStromGateway() {
  }

  public MyStromGateway(Node node) {
    super(node);
  }

  /**
   * Fixed HTTP port, shown by the edit view.
   */
  public static int getPort3() {
    return 80;
  }

  /**
   * Sends a GET for path (for example "report") to the switch on its address and port and returns
   * the reply text, or null when it could not be reached.
   */
  public String sendRequest(Device2 device, String path) {
    return sendRestCommand(device, "http://" + getIp() + ":" + getPort() + "/" + path);
  }
  
  @Override
  protected boolean isCommandAllowed() {
    // Commands need a known address before the base checks apply.
    if (getIp() == null || getIp().length() == 0)
      return false;

    return super.isCommandAllowed();
  }

  @Override
  public boolean usesWorkerThread() {
    return true;
  }

  @Override
  protected void startDiscovery() {
    BroadcastService broadcastService = BroadcastServiceManager.getInstance().getService(MyStromBroadcast.class);
    // The listener only fills in the address while none is known and the broadcast MAC equals the
    // configured MAC lowercased.
    broadcastService.setListener(new Sink() {
      
      @Override
      public void write(Object obj) {
        if (obj instanceof BroadcastData) {
          if (MyStromGateway.this.getConfiguredMac() != null 
              && MyStromGateway.this.getConfiguredMac().toLowerCase().equals(((BroadcastData)obj).getMac()) 
              && MyStromGateway.this.getCurrentIp() == null) {
            MyStromGateway.this.setIp(((BroadcastData)obj).getIp());
            MyStromGateway.this.setMac(((BroadcastData)obj).getMac());
            if (!MyStromGateway.this.isReady())
              MyStromGateway.this.start();
          }
        }
      }
    });
    broadcastService.startOnce();
  }

  
  @Override
  public boolean canDiscover() {
    return true;
  }
  
  @Override
  public EditItem getEditItem() {
    return new MyStromGatewayView(this);
  }

  @Override
  public Object resolveProperty(DynamicProperty expression) {
    try {
      // Each path requests the switch anew; a missing reply yields "" and any error is logged
      // before falling through to the base class.
      if ("watt".equals(expression.getPath())) {
        String result = sendRequest((Device2)null, "report");
        if (result != null) {
          // The "power" field is the switch's watt reading.
          return parseField(new JsonReader(new StringReader(result)), "power");
        }
        return "";
      } else if ("power".equals(expression.getPath())) {
        String result = sendRequest((Device2)null, "report");
        if (result != null) {
          // The "relay" field is parsed as on/off.
          return parseField(new JsonReader(new StringReader(result)), "relay");
        }
        return "";
      } else if ("temperature".equals(expression.getPath())) {
        String result = sendRequest((Device2)null, "temp");
        if (result != null) {
          // keep only one decimal
          String noRoundedResult = parseField(new JsonReader(new StringReader(result)), "compensated");
          // Cuts rather than rounds to one decimal: "23.46" becomes "23.4"; a value without a
          // point is returned whole.
          String[] x = noRoundedResult.split("[.]");
          if (x.length == 2)
            return x[0] + "." + x[1].charAt(0);
          return noRoundedResult;
        }
        return "";
      } else if ("initialized".equals(expression.getPath())) {
        if (isReady())
          return "true";
        else
          return "false";
      }
    } catch (Exception e) {
      Log.logThrowable("Error while calculation dynamic property " + expression.getExpression(), LogCategory.GATEWAYCOMM, e);
    }
    return super.resolveProperty(expression);
  }

  @Override
  public void executeCommand(Device2 device2, Command command) {
    if (command instanceof NamedItem) {
      Log.log("Process command for device " + device2.getId() + " on gateway " + getId() + ": " + command.getKey(), LogCategory.GATEWAYCOMM);
      String urlName = ((NamedItem) command).getName();
      String vslUrl = null;
      if ("power.on".equals(urlName)) {
        // The power event fires before the request, so listeners see the new state even if the
        // switch is unreachable.
        EventBus.fire(new Event(getId(), "power", "on"));
        vslUrl = "relay?state=1";
      } else if ("power.off".equals(urlName)) {
        EventBus.fire(new Event(getId(), "power", "off"));
        vslUrl = "relay?state=0";
      } else if ("state".equals(urlName)) {
        vslUrl = "report";
      }
      
      if (vslUrl != null) {
        String result = sendRequest(device2, vslUrl);
        if (result != null) {
          if (command instanceof Sink)
            ((Sink) command).write(result);
          
          // The reply is parsed once per field because parseField consumes and closes its reader;
          // a reply that is not the expected JSON is silently ignored.
          try {
            if ("on".equals(parseField(new JsonReader(new StringReader(result)), "relay")))
              EventBus.fire(new Event(getId(), "power", "on"));
            else
              EventBus.fire(new Event(getId(), "power", "off"));

            String watt = parseField(new JsonReader(new StringReader(result)), "power");
            EventBus.fire(new Event(getId(), "watt", watt));
          } catch (Exception e) {
          }
        }
      }
    }
  }

  @Override
  public boolean accept(UpnpDevice upnpDevice) {
    // check friendly name
    String friendlyName = upnpDevice.getDescriptionField("friendlyName");
    // Matched case-insensitively; a switch that already has an address accepts no further UPnP
    // devices.
    if (friendlyName != null && friendlyName.toLowerCase().contains("mystrom wifi switch")) {
      if (getCurrentIp() != null)
        return false;

      if (macFromUdn(upnpDevice).equals(getMac())) {
        setIp(upnpDevice.getIp());
        // The MAC-to-address pair is recorded in the NetworkManager as well.
        NetworkManager.getInstance().putMac(getMac(), upnpDevice.getIp());
        if (!isReady())
          start();
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean accepts(final DnsResponse response) {
    if (response.getDisplayName().endsWith("_hap._tcp.local")) {
      // A known address that matches only restarts the gateway; otherwise the "id" text record is
      // compared with the MAC, and the address is set only if none was known.
      if (getCurrentIp() != null && getCurrentIp().equals(response.getHostAddress())) {
        if (!isReady())
          start();
        return true;
      } else if (getMac() != null && getMac().equals(response.getTextRecord("id"))) {
        if (getCurrentIp() == null) {
          setIp(response.getHostAddress());
          NetworkManager.getInstance().putMac(getMac(), response.getHostAddress());
        }
        if (!isReady())
          start();
        return true;
      }
    }

    return false;
  }

  @Override
  public Property[] getProperties() {
    // Base properties plus "initialized", "power" (on/off) and "watt".
    ArrayList<Property> props = new ArrayList<>();
    props.addAll(Arrays.asList(super.getProperties()));
    Property p = new Property(Property.PropertyOwner.Device, getTypeName(), getId(), getName(), Property.PropertyType.Boolean, "initialized");
    p.addAllowedValue("true");
    p.addAllowedValue("false");
    props.add(p);
    
    p = new Property(Property.PropertyOwner.Device, getTypeName(), getId(), getName(), Property.PropertyType.String, "power");
    p.addAllowedValue("on");
    p.addAllowedValue("off");
    props.add(p);
    props.add(new Property(Property.PropertyOwner.Device, getTypeName(), getId(), getName(), Property.PropertyType.Int, "watt"));
    return props.toArray(new Property[props.size()]);
  }
  
  @Override
  public DynamicProperty[] getDynamicProperties() {
    // Temperature is offered only in mode 2.
    if (mode == 2)
      return new DynamicProperty[] {
          new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "watt"),
          new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "power"),
          new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "temperature"),
          new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "initialized"),
      };
    else
      return new DynamicProperty[] {
          new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "watt"),
          new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "power"),
          new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "initialized"),
      };
  }

  /**
   * Reads one top-level JSON object and returns the last value of the named field, or "" if
   * absent; "relay" is read as a boolean mapped to "on"/"off", other fields as strings, and all
   * other fields are skipped. The reader is closed at the end.
   */
  public String parseField(JsonReader r, String name) throws IOException {
    r.beginObject();
    String ret = "";
    while (r.hasNext()) {
      String s = r.nextName();
      if ("power".equals(name) && s.equals(name)) {
        ret = r.nextString();
      } else if ("relay".equals(name) && s.equals(name)) {
        ret = r.nextBoolean() ? "on": "off";
      } else if (s.equals(name)) {
        ret = r.nextString();
      } else {
        r.skipValue();
      }
    }
    r.endObject();
    r.close();
    return ret;
  }

  /**
   * A "report" with an on/off relay identifies a myStrom switch; a "temp" reply then sets mode 2.
   * Returns the type name, or null on no reply or any error.
   */
  public String detectModel() {
    try {
      String result = sendRequest((Device2)null, "report");
      if (result != null) {
        String status = parseField(new JsonReader(new StringReader(result)), "relay");
        if ("on".equals(status) || "off".equals(status)) {
          // try to detect if this is the second model - by requesting the temperature
          result = sendRequest((Device2)null, "temp");
          if (result != null) {
            mode = 2;
          }
          return getTypeName();
        }
      }
    } catch (Exception e) {
    }
    return null;
  }
  
  @Override
  public String getTypeName() {
    if (mode == 2)
      return "myStrom WiFi Switch 2";
    else
      return "myStrom WiFi Switch";
  }

  @Override
  public Float getLevel() {
    try {
      String result = sendRequest((Device2)null, "temp");
      if (result != null) {
        // keep only one decimal
        String noRoundedResult = parseField(new JsonReader(new StringReader(result)), "compensated");
        String[] x = noRoundedResult.split("[.]");
        if (x.length == 2)
          return Float.parseFloat(x[0] + "." + x[1].charAt(0));
        return Float.parseFloat(noRoundedResult);
      }
    } catch (Exception e) {
      Log.logThrowable("Error while reading temperature from gateway " + getId(), LogCategory.GATEWAYCOMM, e);
    }
    return null;
  }

  @Override
  public boolean isActive() {
    // True only after mode 2 was detected.
    return mode != 1;
  }
  
  @Override
  public boolean isEditable() {
    return true;
  }
  
  @Override
  public int getIconResource() {
    return R.drawable.metalic_power;
  }

  @Override
  public String getTypeId() {
    return "MyStrom";
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public boolean isSecured() {
    return true;
  }

  @Override
  public synchronized void start() {
    
    super.start();
    // Runs in the background, so mode may switch to 2 after start() returns; only a "temp" reply
    // containing "measured" counts.
    ThreadPool.execute(new NoOpTask() {
      @Override
      public void run() {
        // Only the WiFi Switch 2 reports a measured temperature
        String result = sendRequest((Device2)null, "temp");
        if (result != null && result.contains("measured"))
          mode = 2;
      }
    }, "MyStrom Initializer");
    
    // The initialized event fires only when an address is already known.
    if (getCurrentIp() != null)
      EventBus.fire(new Event(getId(), "initialized", Boolean.TRUE));
  }
}
