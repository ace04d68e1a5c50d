package ch.cec.ircontrol.gateway;

/**
 * 
 * Marker interface for gateways
 * 
 */
public interface GatewayMarker {
}
