/*
 * Stand-in for the Tuya cloud SDK's entry point (the SDK is not served and its cloud cannot be reached
 * here). Only the members ch.cec.ircontrol.tuya calls; the cloud behind them is StandInCloud, in memory.
 */
package com.tuya.smart.home.sdk;

import android.content.Context;

import com.tuya.smart.sdk.api.INeedLoginListener;
import com.tuya.smart.sdk.api.ITuyaDevice;

public class TuyaHomeSdk {

    public static void init(Context context, String appKey, String appSecret) {
        StandInCloud.get().init(context, appKey, appSecret);
    }

    public static void setDebugMode(boolean debug) {
        // The flag is only stored here and nothing in this stub reads it, whereas the real SDK's
        // setDebugMode switches its log output on or off.
        StandInCloud.get().debug = debug;
    }

    public static void onDestroy() {
        StandInCloud.get().destroy();
    }

    public static void setOnNeedLoginListener(INeedLoginListener listener) {
        StandInCloud.get().needLoginListener = listener;
    }

    public static StandInCloud.UserService getUserInstance() {
        return StandInCloud.get().users;
    }

    public static StandInCloud.HomeManager getHomeManagerInstance() {
        return StandInCloud.get().homeManager;
    }

    public static StandInCloud.Home newHomeInstance(long homeId) {
        return StandInCloud.get().new Home(homeId);
    }

    public static StandInCloud.ActivatorService getActivatorInstance() {
        return StandInCloud.get().activators;
    }

    public static ITuyaDevice newDeviceInstance(String devId) {
        return StandInCloud.get().new DeviceHandle(devId);
    }
}
