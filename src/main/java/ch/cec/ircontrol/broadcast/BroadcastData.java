/*
 * Carries one discovery answer from a broadcast service to its listener: IP, MAC, model, host
 * name, the gateway class it belongs to, and a payload. The payload is raw bytes or a parsed
 * response, which each service's createDevice casts back to its own type. Services fill the fields
 * in stages after construction.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.gateway.BaseGateway2;

public class BroadcastData {
	
	private String ip = null;
	private String mac = null;
	private String model = null;
	private String hostName = null;
	private String responseText = null;
	private Class<? extends BaseGateway2> serviceClass;
	private Object payload;


	/**
	 * Used for raw UDP replies; MAC and model stay null until set.
	 */
	public BroadcastData(String ip, String responseText, byte[] payload){
		this.ip = ip;
		this.responseText = responseText;
		this.payload = payload;
	}

	public BroadcastData(String ip, String mac, String model, Object payload) {
		this.ip = ip;
		this.mac = mac;
		this.model = model;
		this.payload = payload;
	}

	public Object getPayload() {
		return this.payload;
	}

	public void setServiceClass(Class<? extends BaseGateway2> serviceClass){
		this.serviceClass = serviceClass;
	}

	/**
	 * The tag argument is not stored.
	 */
	public void setTag(String string) {
	}

	public String getIp() {
		return this.ip;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
	
	public String getMac() {
		return mac;
	}

	public void setModel(String model) {
		this.model = model;
	}
	
	public String getModel(){
		return model;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	public String getHostName() {
		return this.hostName;
	}

	public String getResponseText(){
		return this.responseText;
	}

	@Override
	public boolean equals(Object object){
		if (object instanceof BroadcastData){
			BroadcastData bd = (BroadcastData)object;
			if (ip != null && !ip.equals(bd.getIp()))
				return false;
			
			if (mac != null && !mac.equals(bd.getMac()))
				return false;
			
			if (serviceClass != null && !serviceClass.equals(bd.getServiceClass()))
				return false;
			
			return true;
		}
		// Non-BroadcastData objects fall back to identity comparison.
		return super.equals(object);
	}

	public Class<? extends BaseGateway2> getServiceClass() {
		return serviceClass;
	}

}
