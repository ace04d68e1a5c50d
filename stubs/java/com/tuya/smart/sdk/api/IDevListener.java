/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): only the members ch.cec.ircontrol.tuya calls. */
package com.tuya.smart.sdk.api;

public interface IDevListener {
    void onDpUpdate(String devId, String dps);
    void onRemoved(String devId);
    void onStatusChanged(String devId, boolean online);
    void onNetworkStatusChanged(String devId, boolean status);
    void onDevInfoUpdate(String devId);
}
