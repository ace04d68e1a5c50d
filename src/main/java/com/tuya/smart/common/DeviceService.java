// Missing from the first commit; written from its callers: the device service the SDK registers in
// ServiceLocator. Callers treat a missing service as "nothing to do"; each member is one a caller
// uses.
package com.tuya.smart.common;

import android.content.Context;

import com.tuya.smart.home.sdk.api.IDevModel;

/**
 * Got from ServiceLocator like DataReporter, so every caller must check for null first. The
 * manager getters return collaborators that callers then use directly, and a DeviceBeanManager is
 * reached only after this service is found.
 */
public interface DeviceService {

    /** The control model of the device devId, or null when there is none (GatewayRouterMultiAutoConnect). */
    IDevModel getDevModel(Context context, String devId);

    /** Starts the services that need a logged-in user (BaseUserModel.onUserLogin). */
    ServiceManager getServiceManager();

    /** Drops the device state of the user who logged out (BaseUserModel.logout). */
    void onUserLogout();

    /** The device list, which hands parsed MQTT messages to listeners (TuyaBleMonitor, TuyaPushManager). */
    com.tuya.smart.sdk.api.ITuyaDeviceListManager getDeviceListManager();

    /** The user's devices by id (BlueMeshServiceFactory, TuyaDeviceOperator). */
    DeviceBeanManager getDeviceBeanManager();
}
