/*
 * Macro trigger types with their display labels; toString returns the label, so lists show it.
 * getAvailable filters by gateway setup, and getBasic is a fixed short list.
 */
package ch.cec.ircontrol.macro;

import java.util.ArrayList;

import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.setup.SetupDataManager;

public enum MacroType {
	empty("no"), date("Fix Date/Time"), daily("Daily"), weekday("Weekday"), monthday("Day of Month"), temperature("Temperature");
	
	private String label;
	
	private MacroType(String label){
		this.label = label;
	}
	
	
	public String getLabel(){
		return label;
	}
	
	public String toString(){
		return label;
	}
	
	public static MacroType[] getAvailable(){
		ArrayList<MacroType> temp = new ArrayList<MacroType>();
	 	MacroType types[] = MacroType.values();
	 	for (MacroType type : types){
	 		// temperature is offered when any BroadlinkGateway is configured, or else when at
	 		// least one configured MyStromGateway is active.
	 		if (type.equals(MacroType.temperature)){
	 			boolean enabled = false;
	 			if (SetupDataManager.getInstance().getGatewaysByClass(null, BroadlinkGateway.class).length > 0){
	 				enabled = true;
	 			}
	 			else {
	 				BaseGateway2 g[] = SetupDataManager.getInstance().getGatewaysByClass(null, MyStromGateway.class);
	 				for (BaseGateway2 gateway : g){
	 					// Each configured gateway's id is looked up again in the DeviceStore to
	 					// read its live active state.
	 					MyStromGateway myStromGateway = DeviceStore.getInstance().getGateway(gateway.getId(), MyStromGateway.class);
	 					if (myStromGateway.isActive()){
	 						enabled = true;
	 						break;
	 					}
	 				}
	 			}
	 			if (!enabled){
	 				continue;
				}
	 		}
	 		else if (type.equals(MacroType.empty)){
	 			continue;
	 		}
	 		temp.add(type);
	 	}
	 	return temp.toArray(new MacroType[temp.size()]);
	}
	public static MacroType[] getBasic(){
		return new MacroType[]{empty, date, daily, weekday};
	}

}
