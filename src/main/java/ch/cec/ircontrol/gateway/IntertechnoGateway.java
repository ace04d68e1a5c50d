/*
 * Sends text commands over UDP, either to one fixed IP or, when no IP is set, to every gateway
 * address found by broadcast discovery. Discovered addresses go into one static list shared by all
 * instances: startDiscovery registers the gateway as listener of the shared IntertechnoBroadcast
 * service, and write() adds each reply's address. isReady, getIp and start compare the number of
 * detected addresses with the number of Intertechno gateways configured in DeviceStore. start()
 * runs discovery before the base start whenever an address is still unknown.
 */
package ch.cec.ircontrol.gateway;

import android.os.Build;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.BroadcastService;
import ch.cec.ircontrol.broadcast.BroadcastServiceManager;
import ch.cec.ircontrol.broadcast.IntertechnoBroadcast;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class IntertechnoGateway extends UdpGateway {

  /**
   * Distinct detected addresses shared by every instance, guarded by locking on the list itself;
   * no code in this class removes entries.
   */
  private static ArrayList<String> knownGateways = new ArrayList<>();

 public IntertechnoGateway() {
  }

  public IntertechnoGateway(Node node) {
    super(node);
  }

  /**
   * The gateways' UDP port (49880), a setting so that tests reach a loopback gateway.
   */
  private static int udpPort = 49880;

  /**
   * Static, so one port value covers every Intertechno gateway; sendText and the edit view both
   * read it.
   */
  public static int getPort2() {
    return udpPort;
  }

  public static void setPort2(int port) {
    udpPort = port;
  }

  /**
   * A repeated address is ignored, so the list size counts distinct gateways, which is the number
   * compared with the configured count.
   */
  public static void addDetectedGateway(String ip) {
    synchronized (knownGateways) {
      if (!knownGateways.contains(ip)) {
        knownGateways.add(ip);
        Log.logVerbose("Intertechno Gateway detected at " + ip, LogCategory.GATEWAYCOMM);
      }
    }
  }
  
  @Override
  public boolean isReady() {
    // With no IP, ready once detected addresses match configured gateways: 2 configured and 2
    // detected gives true, 2 and 1 gives false.
    return !StringUtils.isEmpty(getCurrentIp()) || DeviceStore.getInstance().getGatewaysOfType(IntertechnoGateway.class).length == knownGateways.size();
  }

  @Override
  protected boolean isCommandAllowed() {
    // A fixed IP falls back to the base class rules.
    if (!StringUtils.isEmpty(getCurrentIp())) {
      return super.isCommandAllowed();
    } else {
      // automatic mode (IP not set): only allow commands once a gateway was detected
      return knownGateways.size() > 0;
    }
  }

  @Override
  protected void startDiscovery() {
    BroadcastService broadcastService = BroadcastServiceManager.getInstance().getService(IntertechnoBroadcast.class);
    // If the shared service is already running, this gateway is not made its listener, so only one
    // discovery run is started at a time.
    if (!broadcastService.isRunning()) {
      broadcastService.setListener(this);
      broadcastService.startOnce();
    }
  }

  @Override
  public boolean usesWorkerThread() {
    return true;
  }
  
  @Override
  public boolean isDiscoveryAvailable() {
    // Offered only below Android 10 (API 29, VERSION_CODES.Q).
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
  }
  
  @Override
  public String getIp() {
    // With one configured gateway and one detected address, that address is used; with two
    // configured and one detected, "0" is returned; with none detected, the base value is used.
    if (StringUtils.isEmpty(getCurrentIp())) {
      if (DeviceStore.getInstance().getGatewaysOfType(IntertechnoGateway.class).length == knownGateways.size() && knownGateways.size() == 1) {
        // If there is only one Intertechno gateway and the IP is not set,
        //  consider it as identical
        return knownGateways.get(0);
      } else if (knownGateways.size() > 0) {
        // Several gateways detected: an IP of "0" makes the commands go
        //  to all detected gateways
        return "0";
      }

      return super.getIp();
    } else {
      return getCurrentIp();
    }
  }


  @Override
  public EditItem getEditItem() {
    return new IntertechnoGatewayView(this);
  }

  @Override
  protected synchronized String sendText(String commandText, boolean log) {
    // A missing IP, or one set to "0", sends to every detected address instead of one.
    if (StringUtils.isEmpty(getCurrentIp()) || getCurrentIp().equals("0")) {
      ArrayList<String> gateways;
      synchronized (knownGateways) {
        // Copied under the lock so that broadcast replies arriving during the sends cannot change
        // the list being looped over.
        gateways = new ArrayList<>(knownGateways);
      }
      for (String gwIP : gateways) {
        Log.log("Send data to virutal Intertechno Gateway " + gwIP, LogCategory.GATEWAYCOMM);
        // A temporary gateway per address, using the static port, carries the actual send.
        IntertechnoGateway gw = new IntertechnoGateway();
        gw.setIp(gwIP);
        gw.setPort(IntertechnoGateway.getPort2());
        gw.sendTextWithResponse(commandText);
      }
      // Replies are not collected in this mode; the caller always gets an empty string.
      return "";
    } else {
      return super.sendText(commandText, log);
    }
  }


  @Override
  public void write(Object obj) {
    // Receives broadcast replies once startDiscovery made this gateway the service listener; other
    // objects are ignored.
    if (obj instanceof BroadcastData) {
      BroadcastData bd = (BroadcastData) obj;
      addDetectedGateway(bd.getIp());
    }
  }
  
  @Override
  public boolean isBroadcastAvailable() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
  }


  @Override
  public String getTypeName() {
    return "Intertechno ITGW-433";
  }

  @Override
  public boolean equals(Object o) {
    // Gateways with an IP compare by IP, others by id.
    if (o instanceof IntertechnoGateway) {
      String myId;
      String myOtherId;
      if (getCurrentIp() != null) {
        myId = getCurrentIp();
        myOtherId = ((IntertechnoGateway)o).getCurrentIp();
      } else {
        myId = getId();
        myOtherId = ((IntertechnoGateway)o).getId();
      }
      return myId.equals(myOtherId);
    }
    return super.equals(o);
  }
  
  @Override
  public int getIconResource() {
    return R.drawable.metalic_power;
  }

  @Override
  public String getTypeId() {
    return "Intertechno";
  }

  @Override
  public boolean isSecured() {
    return false;
  }
  
  @Override
  public synchronized void start() {
    // Discovery restarts when this gateway has no IP or some configured gateways are still
    // undetected, e.g. 3 configured and 2 detected.
    if (StringUtils.isEmpty(getCurrentIp())
        || DeviceStore.getInstance().getGatewaysOfType(IntertechnoGateway.class).length != knownGateways.size()) {
      // IP not set or not all gateways detected yet: restart the broadcast discovery
      startDiscovery();
    }
    super.start();
  }
  
}
