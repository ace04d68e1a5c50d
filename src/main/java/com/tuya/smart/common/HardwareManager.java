/*
 * Acts as the single shared entry point for local-network device control. One lazily created
 * instance hands cache and connection work to DeviceCacheManager2 and GatewayManager, builds and
 * sends control frames, and turns incoming device frames into listener callbacks. start must run
 * before frames or discovery results can arrive, because it initialises the device cache and
 * registers this object as that cache's find, update, response and LAN-event callback; release
 * undoes most of that and drops the listeners. Sends go from a request builder to sendLocalRaw and
 * then to a write report, while incoming frames go through onDevResponse, which picks a decoding
 * path by frame type and protocol-version checks. Status and find listeners live in lists guarded
 * by fair read-write locks, while the data-point, raw-data and update listeners are single fields
 * that their setters replace.
 */
package com.tuya.smart.common;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.tuya.sdk.hardware.bean.HResponse;
import com.tuya.sdk.hardware.enums.FrameTypeEnum;
import com.tuya.sdk.hardwareprotocol.bean.HDpResponse;
import com.tuya.sdk.hardwareprotocol.bean.HRequest;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.device.TuyaNetworkApi;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITemporaryCallBack;
import com.tuya.smart.sdk.constant.ServiceNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements the cache's callback interfaces and the public manager API on one object, so the
 * instance callers use is also the one DeviceCacheManager2 calls back; registerListeners casts
 * this to each interface to pick the matching addListener overload.
 */
public class HardwareManager implements DevResponseCallback, DevUpdateCallback, DevFindCallback, DeviceManagerApi, LocalControlApi, HardwareManagerApi {

    private static final String LOG_TAG = "TuyaHardwareManager";
    /**
     * Events reported under this id take the batched hardware_log path in reportEvent; all other
     * ids are reported directly.
     */
    public static final String HARDWARE_LOG_ID = "567a5a39550a619d0014fbc862d93f74";

    /**
     * volatile so a flag set by start on one thread is seen on another; it stops registerListeners
     * adding the same callbacks twice, and unregisterListeners resets it so a later start
     * registers again.
     */
    private volatile boolean registered = false;
    /**
     * Single slot fed by onDevUpdate; setDeviceUpdateListener replaces it.
     */
    private DeviceUpdateListener deviceUpdateListener;

    private DpResponseListener dpResponseListener;

    private RawDataListener rawDataListener;

    /**
     * Fair lock (constructed with true), so waiting add/remove writers are served in arrival order
     * rather than starved by dispatch readers; findListeners is changed only under the write lock
     * and walked under the read lock in onFind.
     */
    private ReentrantReadWriteLock findLock = new ReentrantReadWriteLock(true);
    private List<FindListener> findListeners = new ArrayList<>();

    /**
     * Same scheme as findListeners, guarded by statusLock and walked by dispatchDevStatus.
     */
    private List<StatusListener> statusListeners = new ArrayList<>();
    private ReentrantReadWriteLock statusLock = new ReentrantReadWriteLock(true);


    /**
     * Private so the only instance is the one held by SingletonHolder.
     */
    private HardwareManager() {
    }

    /**
     * Holder-class idiom: INSTANCE is created when SingletonHolder is first initialised, which
     * happens on the first getInstance call, and JVM class initialisation makes that creation
     * happen once.
     */
    static class SingletonHolder {
        private static final HardwareManager INSTANCE = new HardwareManager();

        private SingletonHolder() {
        }
    }


    /**
     * Returns the API interface type, so callers see only HardwareManagerApi methods and not the
     * callback methods the class also implements.
     */
    public static HardwareManagerApi getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /**
     * Repeated start calls return here after the first registration until unregisterListeners
     * clears the flag.
     */
    private void registerListeners() {
        if (registered) {
            return;
        }

        // Each cast selects a different addListener overload, registering this object once per
        // callback role.
        DeviceCacheManager2.getInstance().addListener((DevFindCallback) this);
        DeviceCacheManager2.getInstance().addListener((DeviceManagerApi) this);
        DeviceCacheManager2.getInstance().addListener((DevUpdateCallback) this);
        DeviceCacheManager2.getInstance().addListener((LocalControlApi) this);
        DeviceCacheManager2.getInstance().addListener((DevResponseCallback) this);
        registered = true;
    }

    /**
     * Order matters: the notification is shown, then the cache is initialised with the context,
     * and only then are callbacks registered, so the cache is set up before it can call back into
     * this object.
     */
    private void initialize(Context context) {
        NotificationManager.getInstance().show(ServiceNotification.getInstance().getNotificationId(),
                ServiceNotification.getInstance().getNotification());
        DeviceCacheManager2.getInstance().init(context);
        registerListeners();
    }

    /**
     * Stops the gateway and clears the cache before detaching, then empties both listener lists
     * and drops the data-point and raw-data listeners; since registered ends up false, start can
     * be called again.
     */
    private void unregisterListeners(Context context) {
        GatewayManager.getInstance().stop();
        DeviceCacheManager2.getInstance().clear(context);
        DeviceCacheManager2.getInstance().removeListener((DevFindCallback) this);
        DeviceCacheManager2.getInstance().removeListener((DevUpdateCallback) this);
        DeviceCacheManager2.getInstance().removeListener((LocalControlApi) this);
        registered = false;
        // The emptiness check skips taking the lock for an empty list; the clear itself runs under
        // the write lock so it cannot overlap an onFind iteration.
        if (!findListeners.isEmpty()) {
            try {
                findLock.writeLock().lock();
                findListeners.clear();
            } finally {
                findLock.writeLock().unlock();
            }
        }
        if (!statusListeners.isEmpty()) {
            try {
                statusLock.writeLock().lock();
                statusListeners.clear();
            } finally {
                statusLock.writeLock().unlock();
            }
        }
        // From here on, STATUS and query frames reach no data-point listener and other frames are
        // not delivered as raw data until the setters are called again.
        dpResponseListener = null;
        rawDataListener = null;
    }

    /**
     * Decodes a STATUS frame through DpQueryRequest and routes each decoded data-point report to
     * the current DpResponseListener; does nothing when no listener is set.
     */
    private void handleStatusResponse(final HResponse hResponse) {
        // Copied into a final local so the null check, the packet-validation callbacks and the
        // response callbacks all use one listener, even if setDpResponseListener or release
        // changes the field while the request runs.
        final DpResponseListener dpResponseListener = this.dpResponseListener;
        if (dpResponseListener == null){
            return;
        }
        // A non-zero device code is reported as error 11005 for the frame's device id, and no
        // decoding is attempted.
        if (hResponse.getCode() != 0) {
            dpResponseListener.onError(hResponse.getDevId(), "11005", "hResponse return code != 0");
        } else {
            // The local key is asked from the listener for this device id, and the PacketCallback
            // hands sequence checks back to the listener, with or without a CRC sequence.
            DpQueryRequest request = new DpQueryRequestBuilder()
                    .setDataBinary(hResponse.getDataBinary())
                    .setDevId(hResponse.getDevId())
                    .setVersion(hResponse.getVersion())
                    .setLocalKey(dpResponseListener.getLocalKey(hResponse.getDevId()))
                    .setPacketCallback(new PacketCallback() {
                        @Override
                        public boolean validate(String key, int sequence, int crcSeq) {
                            return dpResponseListener.checkPacket(key, sequence, crcSeq);
                        }

                        @Override
                        public boolean validate(String key, int sequence) {
                            return dpResponseListener.checkPacket(key, sequence);
                        }
                    }).build();

            request.execute(new HDpResponseCallback() {

                @Override
                public void onDpResponse(HDpResponse hDpResponse) {
                    // ctype 2 marks a sub-device report addressed by mbid; one with an empty mbid
                    // is dropped without any callback.
                    if (hDpResponse.getCtype() == 2) {
                        String subDevId = hDpResponse.getMbid();
                        if (!TextUtils.isEmpty(subDevId)) {
                            dpResponseListener.onSubDp(hResponse.getDevId(), subDevId, hDpResponse.getDps());
                        }
                    } else {
                        // A cid that is empty or equal to the frame's device id means the data
                        // points belong to the device itself; any other cid goes to onCidDp with
                        // its ctype. For devId "a", cid "a" or "" calls onDp, while cid "b" calls
                        // onCidDp("a", "b", ...).
                        if (TextUtils.equals(hDpResponse.getCid(), hResponse.getDevId()) || TextUtils.isEmpty(hDpResponse.getCid())) {
                            dpResponseListener.onDp(hResponse.getDevId(), hDpResponse.getDps(), hDpResponse.getT());
                        } else {
                            dpResponseListener.onCidDp(hResponse.getDevId(), hDpResponse.getCid(), hDpResponse.getCtype(), hDpResponse.getDps(), hDpResponse.getT());
                        }
                    }
                }

                // Typed data points are passed on with their own id rather than the frame's device
                // id.
                @Override
                public void onTypedDp(String dpId, int dpType, JSONObject dps) {
                    dpResponseListener.onTypedDp(dpId, dpType, dps);
                }

                @Override
                public void onError(String code, String error) {
                    dpResponseListener.onError(hResponse.getDevId(), code, error);
                }
            });
        }
    }

    /**
     * Sends nothing unless the network layer's hardware log switch is on. For HARDWARE_LOG_ID the
     * report goes through the "hardware_log" method with a handler that reshapes each batch; other
     * ids use the plain report call.
     */
    private void reportEvent(DataReporter dataReporter, HashMap<String, Object> data, String id) {
        if (TuyaSmartNetWork.getHardwareLogSwitch()) {
            if (HARDWARE_LOG_ID.equals(id)) {
                dataReporter.report(id, "hardware_log", data, 20
                        , new ITemporaryCallBack() {
                            @Override
                            public List<Map<String, Object>> onHandler(String eventId, String methodName, List<Map<String, Object>> logData) {
                                List<Map<String, Object>> wrapList = new ArrayList<>();
                                Map<String, Object> wrapData = new HashMap<>();
                                wrapData.put("data", logData);
                                wrapList.add(wrapData);
                                return wrapList;
                            }
                        });
            } else {
                dataReporter.report(id, data);
            }
        }
    }

    /**
     * Records a sent command as a type 3 event whose writeModel holds the command code and, under
     * lpv, the protocol version; skipped when no DataReporter service is registered.
     */
    private void reportWriteModel(String devId, int commandCode, String version) {
        DataReporter dataReporter = ServiceLocator.getService(DataReporter.class);
        if (dataReporter != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("devId", devId);
            data.put("type", 3);
            data.put("time", System.currentTimeMillis());

            HashMap<String, Object> deviceData = new HashMap<>();
            data.put("writeModel", deviceData);
            deviceData.put("type", commandCode);
            deviceData.put("lpv", version);
            reportEvent(dataReporter, data, HARDWARE_LOG_ID);
        }
    }

    /**
     * Reports a LAN control event whose type is the event code and whose code is the error code.
     * Logging does not depend on reporting: code 8 is logged as a failure, code 12 as a confirmed
     * send, and other codes log nothing.
     */
    private void reportLanControl(int code, String devId, int errorCode, int extendCode) {
        DataReporter dataReporter = ServiceLocator.getService(DataReporter.class);
        if (dataReporter != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("devId", devId);
            data.put("type", code);
            data.put("time", System.currentTimeMillis());
            data.put("code", errorCode);
            // -1 means no extended code, so msg is left out of the event.
            if (extendCode != -1) {
                HashMap<String, Object> extData = new HashMap<>();
                extData.put("type", extendCode);
                data.put("msg", extData);
            }
            reportEvent(dataReporter, data, HARDWARE_LOG_ID);
        }

        // Runs even when no DataReporter is available.
        if (code == 8) {
            L.w(LOG_TAG, "lan control failed: devId = " + devId + " errorCode = " + errorCode);
        } else if (code == 12) {
            L.i(LOG_TAG, "lan control real send success: devId = " + devId);
        }
    }

    /**
     * Records a received frame as a type 4 event with a single readModels entry (frame type,
     * device code, sequence as index, version as lpv); the info log is written whether or not a
     * reporter exists.
     */
    private void reportLanReceive(HResponse response) {
        DataReporter dataReporter = ServiceLocator.getService(DataReporter.class);
        if (dataReporter != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("devId", response.getDevId());
            data.put("type", 4);
            data.put("time", System.currentTimeMillis());

            HashMap<String, Object> deviceData = new HashMap<>();
            ArrayList<HashMap<String, Object>> deviceDataList = new ArrayList<>();
            deviceData.put("type", response.getType());
            deviceData.put("code", response.getCode());
            deviceData.put("index", response.getSeq());
            deviceData.put("lpv", response.getVersion());
            deviceDataList.add(deviceData);
            data.put("readModels", deviceDataList);
            reportEvent(dataReporter, data, HARDWARE_LOG_ID);
        }
        L.i(LOG_TAG, "lan control message received. devId: " + response.getDevId());
    }

    /**
     * Cache clear notifications need no action here.
     */
    @Override
    public void onClear() {

    }

    /**
     * Codes 11 and 9 also send a dedicated event carrying the error code, under error or t
     * respectively, plus the device version under v when GatewayManager knows the device; every
     * code, these included, then goes on to reportLanControl.
     */
    @Override
    public void onLanEvent(int code, String devId, int errorCode, int extendCode) {
        if (code == 11) {
            DataReporter dataReporter = ServiceLocator.getService(DataReporter.class);
            if (dataReporter != null) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("devId", devId);
                data.put("error", errorCode);
                // getInstance is this same object, so the lookup resolves through
                // GatewayManager.getDevice.
                HgwBean hgwBean = HardwareManager.getInstance().getDevice(devId);
                if (hgwBean != null) {
                    data.put("v", hgwBean.getVersion());
                }
                reportEvent(dataReporter, data, "8dc9d76ba329fcf8f474487fa4e3286c");
            }

        } else if (code == 9) {
            DataReporter dataReporter = ServiceLocator.getService(DataReporter.class);
            if (dataReporter != null) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("devId", devId);
                data.put("t", errorCode);
                HgwBean hgwBean = HardwareManager.getInstance().getDevice(devId);
                if (hgwBean != null) {
                    data.put("v", hgwBean.getVersion());
                }
                reportEvent(dataReporter, data, "71cc4def3e0d6cb2acb1a4d8358c2e38");
            }
        }
        reportLanControl(code, devId, errorCode, extendCode);
    }

    /**
     * Must precede any sending or receiving; initialize shows why.
     */
    @Override
    public void start(final Context context) {
        initialize(context);
    }

    /**
     * Unlike cacheDeviceWithKey, passes no local key to the cache.
     */
    @Override
    public void cacheDevice(HgwBean hgwBean) {
        DeviceCacheManager2.getInstance().cache(hgwBean);
    }

    @Override
    public void cacheDeviceWithKey(HgwBean hgwBean, String localKey) {
        DeviceCacheManager2.getInstance().cache(hgwBean, localKey);
    }


    /**
     * Replaces any earlier listener; with null, frames of types other than STATUS, the two query
     * types and HEART_BEAT are dropped in onDevResponse.
     */
    @Override
    public void setRawDataListener(RawDataListener listener) {
        this.rawDataListener = listener;
    }

    /**
     * Null and an already present listener (by equals) are ignored, so each listener is held at
     * most once.
     */
    @Override
    public void addStatusListener(StatusListener listener) {
        if (listener != null && !statusListeners.contains(listener)) {
            try {
                statusLock.writeLock().lock();
                statusListeners.add(listener);
            } finally {
                statusLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void addFindListener(FindListener listener) {
        if (listener != null && !findListeners.contains(listener)) {
            try {
                findLock.writeLock().lock();
                findListeners.add(listener);
            } finally {
                findLock.writeLock().unlock();
            }
        }
    }

    /**
     * Single slot: a new listener replaces the old one, and null stops all data-point callbacks.
     */
    @Override
    public void setDpResponseListener(DpResponseListener listener) {
        this.dpResponseListener = listener;
    }

    @Override
    public void setDeviceUpdateListener(DeviceUpdateListener listener) {
        this.deviceUpdateListener = listener;
    }

    /**
     * Turns the request into a frame with LocalRequestBuilder; build errors reach
     * resultCallback.onError, while a built frame is sent with sendLocalRaw, whose outcome then
     * drives resultCallback. resultCallback may be null.
     */
    @Override
    public void sendLocalControl(final LocalControlRequest request, final IResultCallback resultCallback) {
        LocalRequestBuilder builder = new LocalRequestBuilder()
                .setParams(request.getParams())
                .setDevId(request.getDevId())
                .setType(request.getType())
                .setSeq(request.getSeq())
                .setVersion(request.getVersion())
                .setLocalKey(request.getLocalKey())
                .setTimeout(request.getTimeout())
                .setRetry(request.getRetry())
                .setExtra(request.getExtra());
        builder.build().execute(new RequestCallback<HRequest>() {
            @Override
            public void onError(String errorCode, String error) {
                if (resultCallback != null) {
                    resultCallback.onError(errorCode, error);
                }
            }

            @Override
            public void onRequest(HRequest hRequest) {
                // The payload is converted to a string for the debug log only when logging is on.
                if (L.getLogStatus()) {
                    L.d(LOG_TAG, new String(hRequest.getData()));
                }
                L.i(LOG_TAG, "local control send");
                // The write report follows sendLocalRaw directly rather than its callback, so it
                // is recorded whether the send later succeeds or fails.
                sendLocalRaw(request.getDevId(), request.getType(), hRequest.getData(), resultCallback);
                // The write is reported with the version in the lpv field, as in the
                // normal-control path.
                reportWriteModel(request.getDevId(), request.getType(), request.getVersion());

            }
        });
    }

    @Override
    @Deprecated
    public void sendNormalControl(final NormalControlRequest request, final IResultCallback resultCallback) {
        // Serialises params to JSON keeping null-valued entries, picks the payload form from the
        // version checks, and sends it as a ready frame through NormalRequestBuilder.
        byte[] data;
        String content = JSON.toJSONString(request.getParams(), SerializerFeature.WriteMapNullValue);
        L.d(LOG_TAG, content);
        // Only a version that passes the 3.3 check but fails the 3.4 check gets its JSON
        // AES-encrypted with the local key; every other version sends the JSON bytes unchanged,
        // encoded with the platform default charset.
        if (TuyaUtil.checkHgwVersion(request.getVersion(), 3.4f) || !TuyaUtil.checkHgwVersion(request.getVersion(), 3.3f)) {
            data = content.getBytes();
        } else {
            data = TuyaNetworkApi.encryptAesData(content, request.getLocalKey());
        }
        NormalRequestBuilder builder = new NormalRequestBuilder()
                .setData(data)
                .setDevId(request.getDevId())
                .setType(request.getType());
        builder.build().execute(new RequestCallback<HRequest>() {
            @Override
            public void onError(String errorCode, String error) {
                L.w(LOG_TAG, "local normal control error " + errorCode + ":" + error);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode, error);
                }
            }

            @Override
            public void onRequest(HRequest hRequest) {
                L.i(LOG_TAG, "local control normal send");
                sendLocalRaw(request.getDevId(), request.getType(), hRequest.getData(), resultCallback);
                reportWriteModel(request.getDevId(), request.getType(), request.getVersion());
            }
        });
    }

    /**
     * Calls each registered StatusListener with the device id on the caller's thread, under the
     * read lock so add and remove wait for the loop to end; a listener must not add or remove
     * status listeners from inside onStatus, since a held read lock cannot be upgraded to the
     * write lock.
     */
    @Override
    public void dispatchDevStatus(String devId) {
        if (!statusListeners.isEmpty()) {
            try {
                statusLock.readLock().lock();

                for (StatusListener l : statusListeners) {
                    l.onStatus(devId);
                }
            } finally {
                statusLock.readLock().unlock();
            }
        }
    }

    /**
     * Hands an already built frame to the cache's sendRaw and maps its LocalControlCallback onto
     * IResultCallback, logging each outcome; a null resultCallback is allowed.
     */
    @Override
    public void sendLocalRaw(String devId, int commandCode, byte[] data, final IResultCallback resultCallback) {
        DeviceCacheManager2.getInstance().sendRaw(devId, commandCode, data, new LocalControlCallback() {
            @Override
            public void onError(String errorCode, String error) {
                L.w(LOG_TAG, "local control error " + errorCode + ":" + error);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode, error);
                }
            }

            @Override
            public void onSuccess() {
                L.i(LOG_TAG, "local control success");
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    /**
     * Delegates to GatewayManager only; the cache is not touched here.
     */
    @Override
    public void updateDevice(String devId, HgwBean hgwBean) {
        GatewayManager.getInstance().update(devId, hgwBean);
    }

    /**
     * Stops only the gateway; listeners and the cache stay in place, unlike release.
     */
    @Override
    public void stop() {
        GatewayManager.getInstance().stop();
    }

    @Override
    public void release(Context context) {
        unregisterListeners(context);
    }

    /**
     * Each frame except a heartbeat is reported first, including a type FrameTypeEnum.to cannot
     * map, which then returns without further handling. Any exception from decoding or from a
     * listener is caught and printed, so one bad frame does not reach the caller.
     */
    @Override
    public void onDevResponse(HResponse hResponse) {
        try {
            FrameTypeEnum hTypeEnum = FrameTypeEnum.to(hResponse.getType());
            if (hTypeEnum != FrameTypeEnum.HEART_BEAT) {
                reportLanReceive(hResponse);
            }
            if (hTypeEnum == null)
                return;
            switch (hTypeEnum) {
                case STATUS:
                    handleStatusResponse(hResponse);
                    break;
                // Both query types share one path: a non-zero code yields error 11005; otherwise
                // the version the listener returns for the device chooses plain JSON,
                // AES-decrypted JSON or the fallback plain path. Nothing happens without a
                // listener.
                case DP_QUERY_NEW:
                case DP_QUERY:
                    if (hResponse.getCode() != 0) {
                        if (dpResponseListener != null) {
                            dpResponseListener.onError(hResponse.getDevId(), "11005", "hResponse return code != 0");
                        }
                    } else {
                        if (dpResponseListener != null) {
                            String version = dpResponseListener.getDevVersion(hResponse.getDevId());
                            // A version passing the 3.4 check has its body parsed as plain JSON.
                            if (TuyaUtil.checkHgwVersion(version, 3.4f)) {
                                // Plain DP_QUERY always goes to onDp; only DP_QUERY_NEW looks at
                                // cid.
                                if (hTypeEnum != FrameTypeEnum.DP_QUERY_NEW) {
                                    HDpResponse dpResponse = JSON.parseObject(hResponse.getDataBinary(), HDpResponse.class);
                                    // A body that does not parse to an object ends handling
                                    // silently, with no error callback.
                                    if (dpResponse == null) return;
                                    L.d(LOG_TAG, "code: 0: " + dpResponse.getDps());
                                    dpResponseListener.onDp(hResponse.getDevId(), dpResponse.getDps(), dpResponse.getT());
                                } else {
                                    HDpResponse dpResponse = JSON.parseObject(hResponse.getDataBinary(), HDpResponse.class);
                                    // onCidDp is used only for a non-empty cid that differs from
                                    // the device id; for devId "a", cid "b" goes to onCidDp, while
                                    // cid "a", "" or null goes to onDp.
                                    if (dpResponse != null && !TextUtils.equals(dpResponse.getCid(), hResponse.getDevId()) && !TextUtils.isEmpty(dpResponse.getCid())) {
                                        L.d(LOG_TAG, "code: 0: " + dpResponse.getDps());
                                        dpResponseListener.onCidDp(hResponse.getDevId(), dpResponse.getCid(), dpResponse.getCtype(), dpResponse.getDps(), dpResponse.getT());
                                    } else {
                                        if (dpResponse == null) return;
                                        L.d(LOG_TAG, "code: 0: " + dpResponse.getDps());
                                        dpResponseListener.onDp(hResponse.getDevId(), dpResponse.getDps(), dpResponse.getT());
                                    }
                                }
                            } else if (TuyaUtil.checkHgwVersion(version, 3.3f)) {
                                String localKey = dpResponseListener.getLocalKey(hResponse.getDevId());
                                byte[] decrypt = TuyaNetworkApi.parseAesData(hResponse.getDataBinary(), localKey);
                                if (hTypeEnum != FrameTypeEnum.DP_QUERY_NEW) {
                                    HDpResponse dpResponse = JSON.parseObject(decrypt, HDpResponse.class);
                                    if (dpResponse == null) return;
                                    L.d(LOG_TAG, "code: 0: " + dpResponse.getDps());
                                    dpResponseListener.onDp(hResponse.getDevId(), dpResponse.getDps(), dpResponse.getT());
                                } else {
                                    HDpResponse dpResponse = JSON.parseObject(decrypt, HDpResponse.class);
                                    if (dpResponse != null && !TextUtils.equals(dpResponse.getCid(), hResponse.getDevId()) && !TextUtils.isEmpty(dpResponse.getCid())) {
                                        L.d(LOG_TAG, "code: 0: " + dpResponse.getDps());
                                        dpResponseListener.onCidDp(hResponse.getDevId(), dpResponse.getCid(), dpResponse.getCtype(), dpResponse.getDps(), dpResponse.getT());
                                    } else {
                                        if (dpResponse == null) return;
                                        L.d(LOG_TAG, "code: 0: " + dpResponse.getDps());
                                        dpResponseListener.onDp(hResponse.getDevId(), dpResponse.getDps(), dpResponse.getT());
                                    }
                                }
                            } else {
                                HDpResponse dpResponse = JSON.parseObject(hResponse.getDataBinary(), HDpResponse.class);
                                if (dpResponse == null) return;
                                L.d(LOG_TAG, "code: 0: " + dpResponse.getDps());
                                if (TextUtils.equals(dpResponse.getCid(), hResponse.getDevId()) || TextUtils.isEmpty(dpResponse.getCid())) {
                                    dpResponseListener.onDp(hResponse.getDevId(), dpResponse.getDps(), dpResponse.getT());
                                } else {
                                    dpResponseListener.onCidDp(hResponse.getDevId(), dpResponse.getCid(), dpResponse.getCtype(), dpResponse.getDps(), dpResponse.getT());
                                }
                            }
                        }
                    }
                    break;
                // Heartbeats are neither reported nor forwarded.
                case HEART_BEAT:
                    break;
                default:
                    // Other frame types go to the raw-data listener, with success meaning device
                    // code 0 and the body passed as received when the 3.3 check fails. The version
                    // here is read from the frame itself, not from the listener as in the query
                    // path.
                    if (rawDataListener != null) {
                        // Raw frames from 3.3 and later are decrypted before delivery. The local
                        // key is read from dpResponseListener or, while none is set, taken from
                        // the key cached with the device (cacheDeviceWithKey).
                        if (TuyaUtil.checkHgwVersion(hResponse.getVersion(), 3.3f)) {
                            String localKey = dpResponseListener != null ? dpResponseListener.getLocalKey(hResponse.getDevId())
                                    : DeviceCacheManager2.getInstance().getLocalKey(hResponse.getDevId());
                            byte[] decrypt = TuyaNetworkApi.parseAesData(hResponse.getDataBinary(), localKey);
                            rawDataListener.onRawData(hResponse.getDevId(), hResponse.getType(),
                                    hResponse.getCode() == 0, decrypt);
                        } else {
                            rawDataListener.onRawData(hResponse.getDevId(), hResponse.getType(),
                                    hResponse.getCode() == 0, hResponse.getDataBinary());
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removal happens under the write lock; a null or absent listener is ignored.
     */
    @Override
    public void removeStatusListener(StatusListener listener) {
        if (listener != null && statusListeners.contains(listener)) {
            try {
                statusLock.writeLock().lock();
                statusListeners.remove(listener);
            } finally {
                statusLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void removeFindListener(FindListener listener) {
        if (listener != null && findListeners.contains(listener)) {
            try {
                findLock.writeLock().lock();
                findListeners.remove(listener);
            } finally {
                findLock.writeLock().unlock();
            }
        }
    }

    /**
     * A null or empty id is logged and ignored rather than passed to the cache.
     */
    @Override
    public void removeDevice(String devId) {
        if (TextUtils.isEmpty(devId)) {
            L.e(LOG_TAG, "devId: ==null");
            return;
        }
        DeviceCacheManager2.getInstance().remove(devId);
    }

    @Override
    public List<HgwBean> getCachedDevices() {
        return DeviceCacheManager2.getInstance().getDevices();
    }

    /**
     * Initialises the cache only, without the notification or callback registration that start
     * performs.
     */
    @Override
    public void initCache(Context context) {
        DeviceCacheManager2.getInstance().init(context);
    }

    @Override
    public void removeDeviceCache(String devId) {
        DeviceCacheManager2.getInstance().removeFromCache(devId);
    }

    /**
     * Reads from GatewayManager rather than from the cache behind getCachedDevices.
     */
    @Override
    public HgwBean getDevice(String devId) {
        return GatewayManager.getInstance().getDevice(devId);
    }

    @Override
    public void destroyCache(Context context) {
        DeviceCacheManager2.getInstance().destroy(context);
    }

    @Override
    public void disconnectDevice(String devId) {
        GatewayManager.getInstance().disconnect(devId);
    }

    /**
     * Forwards connection-state changes to the single update listener; they are dropped when none
     * is set.
     */
    @Override
    public void onDevUpdate(HgwBean hgwBean, boolean online) {
        if (deviceUpdateListener != null) {
            deviceUpdateListener.onUpdate(hgwBean, online);
        }
    }

    /**
     * Passes each discovery batch, as the same list object, to every find listener under the read
     * lock; as with dispatchDevStatus, a listener must not add or remove find listeners from
     * inside onFind.
     */
    @Override
    public void onFind(List<HgwBean> data) {
        if (!findListeners.isEmpty()) {
            try {
                findLock.readLock().lock();
                for (FindListener l : findListeners) {
                    l.onFind(data);
                }
            } finally {
                findLock.readLock().unlock();
            }
        }
    }
}
