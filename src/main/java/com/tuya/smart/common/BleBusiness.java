/*
 * Wraps the server calls used for BLE pairing and data sync. Each public method fills an ApiParams
 * request with an API name, a version and post fields, then hands it to the inherited
 * asyncRequest, so results arrive only through the ResultListener passed in. Registration,
 * activation and the auth-key request also attach the home id from TuyaBleManager as gid.
 * DataChannelController calls reportBatchDps to upload parsed batches, one call per batch.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEActiveBean;
import com.tuya.sdk.ble.core.bean.BLERegisterBean;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaApiParams;
import com.tuya.smart.interior.config.bean.ConfigDevResp;

public class BleBusiness extends Business {

    static final private String activeApi = "tuya.m.device.active";

    static final private String registerApi = "tuya.m.device.register";

    static final private String dpBatchReportApi = "tuya.m.device.dp.batchreport";

    static final private String dpReportApi = "tuya.m.device.dp.report";

    static final private String listTokenApi = "tuya.m.device.list.token";

    static final private String updateApi = "tuya.m.device.update";

    static final private String subNameUpdateApi = "tuya.m.device.sub.name.update";

    public void requestServerTime(ResultListener<Long> resultListener) {
        // This is the only request here that explicitly turns the session requirement off; the
        // others set it on or leave the builder's default.
        TuyaApiParams builder = new ApiParams("atop.public.gettime", "1.0");
        builder.setSessionRequire(false);
        asyncRequest(builder, Long.class, "time", resultListener);
    }

    public void requestDeviceToken(String uuid, ResultListener<ConfigDevResp> resultListener) {
        TuyaApiParams builder = new ApiParams(listTokenApi, "3.0");
        builder.setSessionRequire(true);
        // The uuid is posted under the key "token", not "uuid".
        builder.putPostData("token", uuid);
        asyncRequest(builder, ConfigDevResp.class, resultListener);
    }

    public void reportDps(String devId, String dps, int dpsTime, ResultListener<Boolean> resultListener) {
        TuyaApiParams builder = new ApiParams(dpReportApi, "1.0");
        builder.setSessionRequire(true);
        builder.putPostData("devId", devId);
        builder.putPostData("dps", dps);
        // A dpsTime of 0 means no time is known, and the field is left out of the request.
        if (dpsTime != 0) {
            builder.putPostData("dpsTime", dpsTime);
        }
        asyncRequest(builder, Boolean.class, resultListener);
    }

    public void queryBindStatus(String uuid, String encryptValue, ResultListener<Boolean> resultListener) {
        TuyaApiParams builder = new ApiParams("tuya.m.device.bind.status.get", "1.0");
        builder.setSessionRequire(true);
        builder.putPostData("uuid", uuid);
        builder.putPostData("encryptValue", encryptValue);
        asyncRequest(builder, Boolean.class, resultListener);
    }

    public void reportBatchDps(String gwId, String deviceId, String dps, ResultListener<Boolean> resultListener) {
        L.d("Business", "bleBatchDpsReport() called with: gwId = [" + gwId + "], devId = [" + deviceId + "], dps = [" + dps + "], listener = [" + resultListener + "]");
        TuyaApiParams builder = new ApiParams(dpBatchReportApi, "1.0");
        builder.setSessionRequire(true);
        // The batch JSON string is posted as is under batchDps; DataChannelController passes the
        // same id as both gwId and devId.
        builder.putPostData("devId", deviceId);
        builder.putPostData("gwId", gwId);
        builder.putPostData("batchDps", dps);
        asyncRequest(builder, Boolean.class, resultListener);
    }

    public void updateDeviceVersion(String devId, String version, String proVer, String mcuVer, ResultListener<Boolean> listener) {
        TuyaApiParams builder = new ApiParams(updateApi, "1.0");
        builder.setSessionRequire(true);
        builder.putPostData("devId", devId);
        builder.putPostData("softVer", version);
        builder.putPostData("protocolVer", proVer);
        // TextUtils.isEmpty is true for both null and "", so in either case mcuVer is omitted,
        // while softVer and protocolVer are always sent.
        if (!TextUtils.isEmpty(mcuVer)) {
            builder.putPostData("mcuVer", mcuVer);
        }
        asyncRequest(builder, Boolean.class, listener);
    }

    public void registerDevice(boolean is64AuthKey, String uuid, String authKey, String productKey, String mac, ResultListener<BLERegisterBean> listener) {
        TuyaApiParams builder;
        // The key form picks the API version. With is64AuthKey the request uses version 2.0 and
        // the key is cut to its first 32 characters: a 64-character key sends characters 0 to 31,
        // and a 20-character key is sent unchanged. Otherwise the request uses version 1.0 and
        // sends the result of MD5Util.md5AsBase64For16 in place of the raw key.
        if (is64AuthKey) {
            builder = new ApiParams(registerApi, "2.0");
            if (authKey.length() > 32) {
                authKey = authKey.substring(0, 32);
            }
        } else {
            builder = new ApiParams(registerApi, "1.0");
            authKey = MD5Util.md5AsBase64For16(authKey);
        }
        // Unlike activateDevice, this method sets no session requirement, so the builder's default
        // applies.
        builder.setGid(TuyaBleManager.INSTANCE.getHomeId());
        builder.putPostData("uuid", uuid);
        builder.putPostData("encryptedAuthKey", authKey);
        builder.putPostData("productKey", productKey);
        builder.putPostData("mac", mac);
        // This is the same fixed ability value that activateDevice posts.
        int ability = 5;
        builder.putPostData("ability", ability);
        asyncRequest(builder, BLERegisterBean.class, listener);
    }

    public void activateDevice(boolean is64AuthKey, String devId, String authKey, String productKey, String pv, String sv, ResultListener<BLEActiveBean> listener) {
        TuyaApiParams builder;
        // The key handling matches registerDevice, but the versions here are 3.0 for the 64 form
        // and 2.0 otherwise.
        if (is64AuthKey) {
            builder = new ApiParams(activeApi, "3.0");
            if (authKey.length() > 32) {
                authKey = authKey.substring(0, 32);
            }
        } else {
            builder = new ApiParams(activeApi, "2.0");
            authKey = MD5Util.md5AsBase64For16(authKey);
        }
        builder.setGid(TuyaBleManager.INSTANCE.getHomeId());
        builder.setSessionRequire(true);
        builder.putPostData("devId", devId);
        builder.putPostData("encryptedAuthKey", authKey);
        builder.putPostData("productKey", productKey);
        builder.putPostData("pv", pv);
        builder.putPostData("sv", sv);
        int ability = 5;
        builder.putPostData("ability", ability);
        // Unlike registration, activation also posts the time zone from TyCommonUtil and a fixed
        // bindUser value of true.
        builder.putPostData("timeZone", TyCommonUtil.getTimeZone());
        builder.putPostData("bindUser", true);
        asyncRequest(builder, BLEActiveBean.class, listener);
    }

    public void requestAuthKey(String uuid, ResultListener<AuthKeyBean> listener) {
        TuyaApiParams builder = new ApiParams("tuya.m.device.auth.key.get", "1.0");
        builder.setSessionRequire(true);
        builder.setGid(TuyaBleManager.INSTANCE.getHomeId());
        builder.putPostData("uuid", uuid);
        asyncRequest(builder, AuthKeyBean.class, listener);
    }

    public void updateSubDeviceName(String gwId, String devId, String name, ResultListener<Boolean> resultListener) {
        TuyaApiParams builder = new ApiParams(subNameUpdateApi, "1.0");
        // The gwId argument is posted under the key "meshId".
        builder.putPostData("meshId", gwId);
        builder.putPostData("devId", devId);
        builder.putPostData("name", name);
        builder.setSessionRequire(true);
        asyncRequest(builder, Boolean.class, resultListener);
    }

}
