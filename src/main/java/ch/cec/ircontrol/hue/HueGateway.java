/*
 * Connects to one Hue bridge over HTTP, keeps its lights and groups in a single list, and turns UI
 * commands into bridge requests. The bridge is found through a UPnP search or mDNS answers, which
 * set the IP and call start() when the bridge's address or MAC matches. start() loads the config,
 * the lights and then the groups, and sets initialized only if both lists load. Every request goes
 * through processOperation, which calls start() first when not ready, throttles, runs the request,
 * and rescans after group or light creates and deletes.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.Property.PropertyOwner;
import ch.cec.ircontrol.event.Property.PropertyType;
import ch.cec.ircontrol.gateway.BaseGateway;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.StatusSource;
import ch.cec.ircontrol.gateway.Throttle;
import ch.cec.ircontrol.net.DnsResponse;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.net.ResponseFilter;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.upnp.DeviceFilter;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpGateway;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Node;

public class HueGateway extends BaseGateway implements ResponseFilter, DeviceFilter{

  /**
   * Used by HueGatewaySetup to prefill the port field of a new gateway.
   */
  public static int getDefaultPort(){ return 80; }
 
  /**
   * Holds HueLight and HueGroup entries together; getSummary tells them apart by type.
   */
  private ArrayList<HueResource> lights = new ArrayList<HueResource>();
  private String username;
  private boolean initialized = false;
  private String selectedId;
  private Throttle rateLimiter = new Throttle(150);
  private final ReentrantLock connectLock = new ReentrantLock();
  /**
   * Phase of the connection to the bridge; start() sets 3 while it connects.
   */
  private int status;
  
  public HueGateway(){};
  public HueGateway(Node source){
    super(source);
    // Reads back the username element that toXmlFields writes; null when the node does not hold
    // it.
    this.username = (XmlUtils.isParsableAs(source, "username", String.class)) ? XmlUtils.getChildText(source, "username") : null;
    MulticastDnsService.getInstance();
  }
  
  @Override
  public boolean isActivated(){
    return isReady();
  }
  @Override
  public boolean isReady() {
    return initialized;
  }
  @Override
  protected boolean isCommandAllowed() {
    // With no IP, or an empty one, commands are refused before the base class rules are checked.
    return (getIp() == null || getIp().length()==0) ? false : super.isCommandAllowed();
  }

  @Override
  public boolean usesWorkerThread() {
    return true;
  }
  
  @Override
  protected void startDiscovery(){
    UpnpGateway upnpGw = DeviceStore.getInstance().getGateway("gw.UPnP", UpnpGateway.class);
    if(upnpGw != null)
      upnpGw.search();
  }

  @Override
  public boolean canDiscover() {
    return true;
  }

  @Override
  public EditItem getEditItem() {
    return new HueGatewaySetup(this);
  }
  
  @Override
  public void executeCommand(Device2 device, Command command) {
    // A "getstate" callback wraps the device in a HueDevice request and writes that request to the
    // command when the command is also a Sink.
    if(command instanceof HueLightCallbackAction && "getstate".equals(((HueLightCallbackAction) command).getCommand())){
      HueDevice hueDevice = new HueDevice(this, (HueResource)device);
      processOperation(hueDevice);
      if(command instanceof Sink) ((Sink) command).write(hueDevice);
    }
    else if(command instanceof HueLightActionWrapper && device instanceof HueResource){
      HueLightActionWrapper wrapper = (HueLightActionWrapper)command;
      // These command ids match the ones HueGroup.registerActions registers; an id matching none
      // of them does nothing.
      if("select".equals(wrapper.getCommand())){
        selectedId = device.getId();
        // The event id getId()+"-selected" is the same id the "selected" property in getProperties
        // uses, so listeners on that property get the new id.
        EventBus.fire(new Event(getId() + "-selected", "selected", selectedId) );
      } else if("fireLights".equals(wrapper.getCommand()) && device instanceof HueGroup){
        processOperation(new HueLightsSync(this, (HueResource)device));
      } else if("setstate".equals(wrapper.getCommand())){
        processOperation(new LightStateRequest(this, (HueResource)device, wrapper));
      }
    }
  };
  
  @Override
  public void sendStatusRequest(StatusSource listenerCandidate) {
    if(listenerCandidate instanceof HueBridgeRequest)
      processOperation((HueBridgeRequest)listenerCandidate);
  }
 
  /**
   * Failures do not propagate. A thrown exception is logged and the request gets onResponse(null),
   * and a reported error only logs, so callers check http.getError() afterwards, as rescanDevices
   * does.
   */
  public void processOperation(HueBridgeRequest http) {
    try{
      // When start() is already running on this thread this call returns at once, because
      // connectLock is held; so start() can send its own requests through here.
      if(!isReady()){
        this.start();
      }
      rateLimiter.throttle();
      super.runOperation(http);
      try{
        String error = http.getError();
        // An error stops the work here, so neither the device list nor the refresh changes.
        if(error != null){
          Log.logWithoutThrowable("Error while processing HUE operation: " + error, LogCategory.GATEWAYCOMM);
          return;
        }
        // Only group deletes, group creates and light deletes change the device list; any other
        // request returns at the else branch without requestRefresh. The list requests sent by
        // rescanDevices take that branch, so they start no further rescan.
        boolean deleteConfirmed = http instanceof GroupDeleteRequest;
        if(deleteConfirmed){
          Device2 deleted = http.getListener();
          // The deleted device is the request's listener and is removed before the rescan, so it
          // is gone even when the bridge's list is out of date.
          lights.remove(deleted);
          rescanDevices();
          Log.logVerbose("Hue Group " + deleted.getId() + "("+ deleted.getName() + ") deleted", LogCategory.GATEWAYCOMM);
        } else if(http instanceof GroupCreateRequest){
          http.getListener();
          rescanDevices();
        } else if(http instanceof LightDeleteRequest){
          Device2 deleted = http.getListener();
          lights.remove(deleted);
          Log.logVerbose("Hue Light " + deleted.getId() + "("+ deleted.getName() + ") deleted", LogCategory.GATEWAYCOMM);
          rescanDevices();
        } else return;
        requestRefresh();
      } catch(Exception e){
        Log.logThrowable("Error while processing HUE operation", LogCategory.GATEWAYCOMM, e);
        // Hands the request a null response so whoever waits on it still gets an answer.
        http.onResponse((JsonDocument)null);
      }
    } catch(Exception e){
      Log.logThrowable("Error while sending HTTP request " + e.toString(), LogCategory.GATEWAYCOMM, e);
      http.onResponse((JsonDocument)null);
    }
  }

  @Override
  public boolean accept(UpnpDevice deviceCandidate) {
    boolean accepted = false;
    String modelname = deviceCandidate.getDescriptionField("modelName");
    // Any model name containing "hue bridge", in any case, qualifies; the address or MAC test
    // below then decides.
    if(modelname != null && modelname.toLowerCase().contains("hue bridge")){
      deviceCandidate.getHeader("friendlyName");
      // Matches either on the configured address against the device IP or on the MAC built from the
      // serial number.
      if(
          (getConfiguredIp() != null && getConfiguredIp().equalsIgnoreCase(deviceCandidate.getIp()))
          || (getMac() != null && getMac().equalsIgnoreCase(formatBridgeMac(deviceCandidate)))
          ){  
        accepted = true;
      }
      // An accepted bridge that is not ready yet is connected at once.
      if(accepted){
        // A known current address is never overwritten; the device IP is only used when none is set yet.
        if(getCurrentIp() == null)
          setIp(deviceCandidate.getIp());
        if(!isReady())
          this.start();
      }
    }
    return accepted;
  }
  
  @Override
  public boolean accepts(DnsResponse data) {
    // Only answers whose display name starts with "Philips hue" are looked at. An answer from the
    // current IP is accepted as is; otherwise the MAC test can accept it and set the IP when none
    // is known.
    if(data.getDisplayName().startsWith("Philips hue")){
      if(getCurrentIp()!=null && getCurrentIp().equals(data.getHostAddress())){
        if(!isReady()) start();
        return true;        
      }
      if(getMac() != null && matchesMac(data)){
        if(getCurrentIp()==null) setIp(data.getHostAddress());
        if(!isReady()) start();
        return true;
      }
    } 
    return false;
  }

  @Override
  public Property[] getProperties() {
    ArrayList<Property> props = new ArrayList<Property>();
    props.addAll(Arrays.asList(super.getProperties()));
    // All three properties take only "true" or "false". "selected" sits under the id
    // getId()+"-selected", which select events use.
    Property initialized = new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.Boolean, "initialized");
    initialized.addAllowedValue("true");
    initialized.addAllowedValue("false");
    props.add(initialized);
    Property connected = new Property(PropertyOwner.Device, getTypeName(), getId(), getName(), PropertyType.Boolean, "connected");
    connected.addAllowedValue("true");
    connected.addAllowedValue("false");
    props.add(connected);
    Property selected = new Property(PropertyOwner.Device, getTypeName(), getId() + "-selected", getName(), PropertyType.String, "selected");
    selected.addAllowedValue("true");
    selected.addAllowedValue("false");
    props.add(selected);
    return props.toArray(new Property[props.size()]);
  }
  
  @Override
  public String toXmlFields(String tabspace){
    String retvalue= "" + super.toXmlFields(tabspace);
    // An empty username is left out, so on reload the constructor reads no username element.
    if(username != null && username.length()>0)
      retvalue += tabspace + "<username>" + username + "</username>\r\n";
    return retvalue;
  }
  
  public HueResource[] getLights(){
    return lights.toArray(new HueResource[lights.size()]); 
  }
  
  @Override
  public String getTypeName(){
    return "Philips Hue Bridge";
  }
  
  public void setStatus(int status){
    this.status = status;
  }

  public String getSelectedId(){
    return selectedId;
  }
  
  public String getUsername(){
    return username;
  }
  
  /**
   * Groups load first, then lights. A failed list request returns before pruning, so no entry is
   * dropped on a failed request. Entries missing from the latest results are then removed, using
   * equals. The finally block leaves initialized true however the method ends, including early
   * returns and exceptions.
   */
  public void rescanDevices(){
    Log.logVerbose("Rescan groups on Hue Device " + getId(), LogCategory.GATEWAYCOMM);
    try{
      //LIGHT GROUPS
      GroupListRequest groupRequest = new GroupListRequest(this);
      processOperation(groupRequest);
      if(groupRequest.getError() != null) return;
      HueGroup[] groups = groupRequest.getGroups();
      for(HueGroup group : groups){
        DeviceStore.getInstance().addControl(group);
        // contains uses equals, so a resource already listed is not added again;
        // DeviceStore.addControl still gets every returned resource.
        if(!lights.contains(group)) lights.add(group);
        EventBus.fire(new Event(group.getId(), "connected", true));
      }
      //LIGHTS
      LightListRequest lightRequest = new LightListRequest(this);
      processOperation(lightRequest);
      if(lightRequest.getError() != null) return; 
      HueLight[] lights = lightRequest.getLights();
      for(HueLight light : lights){
        DeviceStore.getInstance().addControl(light);
        if(!this.lights.contains(light)) this.lights.add(light);
      }
      
      //CLEAN THE DEVICELIST, REMOVE COMPUTED DEVICES WHICH WERE NOT FOUND
        
        HueResource[] allNearby = this.lights.toArray(new HueResource[this.lights.size()]);
        for(HueResource checkRemove : allNearby){
          if(checkRemove instanceof HueGroup){
            boolean found = false;
            for(HueResource nearby : groups)
              if(nearby.equals(checkRemove)){found = true; break;}
            if(!found) this.lights.remove(checkRemove);
          }
          if(checkRemove instanceof HueLight){
            boolean found = false;
            // Here lights is the local array from the light request, which hides the field of the
            // same name.
            for(HueResource nearby : lights)
              if(nearby.equals(checkRemove)){found = true; break;}
            if(!found) this.lights.remove(checkRemove);
          }
        }
      initialized = false;
    } finally{
      initialized = true;
    }
  }
  
  @Override
  public boolean needsRestart(){
    return true;
  }
  
  @Override
  public boolean isEditable(){
    return true;
  }
  
  /**
   * Linear search by full device id; HueGroup.reset builds its ids as "HUE-" + gateway + "-" +
   * light id to match.
   */
  public HueResource findLight(String id){
    for(HueResource light : lights)
      if(light.getId().equals(id))
        return light;
    return null;
  }
  
  @Override
  public boolean isConfigured(){
    // When the store holds a different gateway under this id, that one decides. When this object
    // is the stored one, readiness decides. When nothing is stored, the answer is false.
    BaseGateway2 existingGateway = DeviceStore.getInstance().getGateway(getId(), HueGateway.class);
    if(existingGateway != null && existingGateway != this)
      return existingGateway.isConfigured();
    else return existingGateway == null ? false : isReady();
  }
  
  //EDITOR SUPPORT
  public void setUsername(String username){
    this.username = username;
  }
  @Override
  public int getIconResource(){
    return R.drawable.ktip;
  }
  @Override
  public String getSummary(){
    int groups=0;
    int lamps=0;
    for(HueResource light: lights)
      if(light instanceof HueLight) lamps++;
      else if(light instanceof HueGroup) groups++;
    return lamps + " Light Device(s), " + groups + " Group(s)";
  }
  @Override
  public String getTypeId() {
    return "Hue";
  }
  @Override
  public String getDescription(){
    if(this.hasWarning())
      return "Hue Gateway is not registered on Hue Bridge";
    else return super.getDescription();
  }
  @Override
  public boolean hasWarning(){
    // Without a username the bridge has not registered this client, so the gateway counts as
    // having a warning.
    return username == null || username.length()==0;
  }
  
  /**
   * An early return before initialized is set leaves the gateway not ready, so the next
   * processOperation or discovery hit calls start() again.
   */
  @Override
  public void start() {
    if(isReady())
      return;
    // isLocked is also true when the current thread holds the lock, so the nested start() calls
    // made by processOperation during start() return here instead of starting over.
    if(connectLock.isLocked())  //contention
      return;
    this.setStatus(3);
    try{
      connectLock.lock();
      super.start();
      // Without an IP nothing can be sent, so start() waits for discovery to set one.
      if(getCurrentIp()==null) return;
      if (isReady()) return;
      
      EventBus.fire(new Event(getId(), "connected", true)); 
      // Clearing first means a restart rebuilds the list from the bridge and does not add
      // duplicates, since this path adds without a contains check.
      lights.clear();
      try{
        processOperation(new ConfigRequest(this));
        //LIGHTS
        LightListRequest lightRequest = new LightListRequest(this);
        processOperation(lightRequest);
        if(lightRequest.getError() == null){
          HueLight[] lights = lightRequest.getLights();
          for(HueLight light : lights){
            Log.logVerbose("Philips Hue Light detected: " + light.getId() + "/" + light.getName(), LogCategory.GATEWAYCOMM);
            DeviceStore.getInstance().addControl(light);
            this.lights.add(light);
            EventBus.fire(new Event(light.getId(), "connected", true)); 
          }
          //LIGHT GROUPS
          GroupListRequest groupRequest = new GroupListRequest(this);
          processOperation(groupRequest);
          if(groupRequest.getError() == null){
            HueGroup[] groups = groupRequest.getGroups();
            for(HueGroup group : groups){
              Log.logVerbose("Philips Hue Group detected: " + group.getId() + "/" + group.getName(), LogCategory.GATEWAYCOMM);
              DeviceStore.getInstance().addControl(group);
              this.lights.add(group);
              EventBus.fire(new Event(group.getId(), "connected", true)); 
            }
            // Reached only when both the light and the group list requests return without an
            // error.
            initialized = true;
            EventBus.fire(new Event(getId(), "initialized", true));
            return;
          }
        }
        initialized = false;
      }
      catch(Exception e){
        Log.logWithoutThrowable("Error while initializing Hue Gateway " + getId(), LogCategory.GATEWAYCOMM);
        initialized = false;
      }
    } finally{
      connectLock.unlock();
    }
  }
  
  //HELPERS
  private String formatBridgeMac(UpnpDevice d){
    String serial = d.getDescriptionField("serialNumber");
    if(serial != null && serial.length() == 12){
      
      String macAddr =
      serial.substring(0, 2) + ":" +
      serial.substring(2, 4) + ":" +
      serial.substring(4, 6) + ":" +
      serial.substring(6, 8) + ":" +
      serial.substring(8, 10) + ":" +
      serial.substring(10, 12);
      if(macAddr.equalsIgnoreCase(getMac()))
        NetworkManager.getInstance().putMac(macAddr.toLowerCase(), d.getIp());
      return macAddr;
    } else return null;
  }
  
  private boolean matchesMac(DnsResponse d){
    // Takes the last six characters of the name before the first dot, for example "ABC123" gives
    // "ab:c1:23", and checks that the configured MAC ends with them, in any case.
    String[] displayNameParts = d.getDisplayName().split("[.]");
    if(displayNameParts != null && displayNameParts.length > 1){
      String macPart = displayNameParts[0].substring(displayNameParts[0].length()-6);
      macPart = macPart.substring(0, 2) + ":" + macPart.substring(2, 4) + ":" + macPart.substring(4, 6);
      macPart = macPart.toLowerCase();
      if(getMac().toLowerCase().endsWith(macPart)){
        return true;
      }
    }
    return false;
  }
}
