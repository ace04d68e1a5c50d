/*
 * Hue light group built from one entry of the bridge's group list or made empty for the editor.
 * The JSON keeps only light ids; reset() turns them into HueLight objects found on the owning
 * gateway. Its three HueLightActionWrapper commands are carried out by HueGateway.executeCommand.
 * refresh() sends a create or an update request depending on whether the bridge has given a group
 * id yet.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.Refreshable;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.harmony.json.JsonString;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.ArrayList;

public class HueGroup extends HueResource implements Refreshable {
  
  private String groupId;
  /**
   * lightIds and lights are filled apart: the JSON constructor sets only the ids, reset() resolves
   * the objects, and setLights sets both.
   */
  private ArrayList<String> lightIds = new ArrayList<String>(); //The light IDs of the group
  private ArrayList<HueLight> lights = new ArrayList<HueLight>(); //The light objects resolved from the light IDs
  private String groupClass, groupType;

  //parse a node from HUE coming from a list of groups from a HUE Device
  public HueGroup(JsonObject rawNode){
    super(rawNode);
    // The bridge's group number is the JSON object's name, not one of its properties.
    this.groupId = rawNode.getName();
    setName(rawNode.getProperty("name"));
    groupType = rawNode.getProperty("type");
    groupClass = rawNode.getProperty("class");
    for(JsonNode light : rawNode.getArray("lights").getChildren()){
      // Only string entries of the lights array are kept; other kinds are skipped.
      if(light instanceof JsonString)
        lightIds.add(((JsonString) light).getValue());
    }
    registerActions();
  }
  
  public HueGroup(){
    registerActions();
  }
  
  /**
   * The ids "setstate", "select" and "fireLights" must match the strings HueGateway.executeCommand
   * checks.
   */
  private void registerActions(){
    Command setstate = new HueLightActionWrapper(this);
    setstate.setId("setstate");
    addCommand(setstate);
    Command select = new HueLightActionWrapper(this);
    select.setId("select");
    addCommand(select);
    Command fireLights = new HueLightActionWrapper(this);
    fireLights.setId("fireLights");
    addCommand(fireLights);
  }
    
  @Override
  public boolean isCommandCapable(){ return false; }
  @Override
  public boolean isReadOnly(){ return false; }

  //Getters
  public String getGroupId(){ return groupId; }
  public HueLight[] getLights(){ return lights.toArray(new HueLight[this.lights.size()]); }
  public String getGroupClass(){ return groupClass; }
  public String getGroupType(){ return groupType; }
  
  @Override
  public TargetEditor createEditor() { return new GroupEditPage(this);}
  
  @Override
  public void copyTo(Device2 newDevice){
    super.copyTo(newDevice);
    if(newDevice instanceof HueGroup){
      HueGroup g1 = (HueGroup)newDevice;
      g1.groupId = this.groupId;
      g1.groupType = this.groupType;
      g1.groupClass = this.groupClass;
      g1.lightIds.clear();
      g1.lightIds.addAll(this.lightIds);
      g1.lights.clear();
      // Lights are cloned so the copy's state changes do not reach this group's light objects.
      for(HueLight light : this.lights)
        g1.lights.add(light.clone());
    }
  }

  //Handlers
  @Override
  public void readLevelFromEvent(Event event, Sink callback) {}
  @Override
  public void setLevel(float level) {}
  @Override
  public void readLevel(Sink callback) {}
  @Override
  public void setPower(boolean powered) {}
  @Override
  public void setState(String propertyId, HueBridgeRequest value){
    super.setState(propertyId, value);
    // Each resolved member light gets the same state as the group.
    for(HueLight light : lights)
      light.setState(propertyId, value);
  }
  //Setters
  public void setLights(HueLight[] lights){
    this.lights.clear();
    this.lightIds.clear();
    for(HueLight l : lights){
      this.lights.add(l);
      this.lightIds.add(l.getLightId());
    }
  }
  @Override
  public void setLevelUnregistered(float level) {}
  //Getters
  @Override
  public boolean isPowered() { return false; }
  
  @Override
  public HueGroup clone(){
    HueGroup retvalue = new HueGroup();
    copyTo(retvalue);
    return retvalue;
  }
  
  @Override
  public String getTypeName(){
    return "Philips Hue Group";
  }
  
  @Override
  public void refresh(){
    // Runs on a pool thread. Only a dirty group is sent. The dirty flag is cleared once the
    // request has run, even if the bridge reported an error, but it stays set when no gateway is
    // found.
    ThreadPool.execute(new NoOpTask(){
       @Override
       public void run(){
         if(isDirty()){
           HueGateway gw = DeviceStore.getInstance().getGateway(getGateway(), HueGateway.class);
           if(gw != null){
             HueBridgeRequest op;
             // A null groupId means the bridge has not assigned one yet, so the group is created;
             // otherwise it is updated.
             if(getGroupId() == null)
               op = new GroupCreateRequest(gw, HueGroup.this);
             else
               op = new LightGroupUpdateRequest(gw, HueGroup.this);
             gw.processOperation(op);
             clearDirty();
           }
         }
       }
    }, "Save HueLight Attribute");
  }
  
  @Override
  public String getId(){ return super.getId() != null ? "HUEG-" + getGateway() + "-" + super.getId() : "";}
  public boolean hasLight(String id){
    for(HueLight lightId : lights)
      if(lightId.getId().equals(id)) return true;
    return false;
  }
  public void setGroupId(String newId){
    this.groupId = newId;
  }
  public void setGroupClass(String newClass){
    this.groupClass = newClass;
  }
  @Override
  public int getPropertyCount(){
    int all = 0;
    // Combines the lights' counts with bitwise AND: counts 6 and 3 give 2. With no resolved lights
    // the result is 0.
    for(int i=0; i<lights.size(); i++){
      HueLight light = lights.get(i);
      if (i==0)
        all=light.getPropertyCount();
      else all &= light.getPropertyCount();
    }
    return all; 
  }
  public void setGroupType(String newType){
    this.groupType = newType;
  }
  @Override
  public String getDisplayType(){return "Hue Group"; }
  @Override
  public String getType(){ return "HueGroup"; }
  @Override
  public boolean supportsLearning(){ return true; }
  
  @Override
  public void reset(){
    IRControlApplication.getCurrentActivity();
    //1. attach the group to an existing gateway (should exist)
    HueGateway myGateway = null;
    // The setup copy of the gateway comes first; DeviceStore is used when setup has none.
    if(SetupDataManager.getInstance()!=null)
      myGateway = SetupDataManager.getInstance().getGateway(getGateway(), HueGateway.class); 
    if(myGateway == null)
      myGateway = DeviceStore.getInstance().getGateway(getGateway(), HueGateway.class);
    //2. attach the lights to the group
    if(myGateway != null){
      // Waits for at most 20 pauses of sleepQuietly(100) for the gateway to finish start(), then
      // goes on even if it is still not ready.
      for(int i=0; !myGateway.isReady() && i<20; i++){
        ThreadPool.sleepQuietly(100L);
      }
      lights.clear();
      for(String lightId : lightIds){
        // Ids that are not found, or that name something other than a HueLight, are left out of
        // lights but stay in lightIds.
        HueResource light = myGateway.findLight("HUE-" + getGateway() + "-" + lightId);
        if(light instanceof HueLight)          
          lights.add((HueLight)light);
      }
    } else {
      Log.logWithoutThrowable("HUE Group did not found its gateway: " + getGateway(), LogCategory.GATEWAYCOMM);
    }
  }
}
