/*
 * Posts BLE link events on the SDK event bus; sendOnlineEvent wraps a device id and online flag in
 * a BLELinkEventModel, posts it, then logs it.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.base.TuyaSmartSdk;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.event.BLELinkEventModel;

public class BleEventSender {

    private static void post(Object eventModel) {
        TuyaSmartSdk.getEventBus().post(eventModel);
    }

    public static void sendOnlineEvent(String devId, boolean isOnline) {
        BLELinkEventModel eventModel = new BLELinkEventModel();
        eventModel.setDevId(devId);
        eventModel.setOnline(isOnline);
        post(eventModel);
        L.d("BLEEventSender","send a " + eventModel);
    }

}
