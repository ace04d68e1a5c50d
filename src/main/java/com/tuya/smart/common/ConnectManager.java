/*
 * Manages Bluetooth LE connections by keeping one controller per device uuid and a queue of target
 * devices that still have to be found by scanning. Requests from connectDevices, addConnectTask2
 * or startUnboundDeviceConfig become TargetDeviceBean entries: those with a known address and type
 * start at once through startTask, while the rest go into pendingTargets and scanForTargetDevice
 * starts a scan. When the scanner reports bound devices, matchScanResultAndTask pairs them with
 * pending targets by uuid and starts them. Controller events come back through configListener,
 * which notifies the registered listeners and then runs another scan pass. A main-looper handler
 * runs the delayed starts and a 60 second scan timeout, and a connection cap frees slots by
 * disconnecting the least recently active controllers.
 */
package com.tuya.smart.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.TargetDeviceBean;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.sdk.blelib.connect.listener.BluetoothStateListener;
import com.tuya.sdk.blelib.utils.BluetoothUtils;
import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 连接管理
 */
public class ConnectManager {

    private static final String TAG = "tyble_ConnectManager";
    /**
     * Counts only controllers that have a devId and are connected or configuring; reaching this
     * number makes new forced or scan-found tasks disconnect others first.
     */
    private static final int MAX_CONNECT_COUNT = 4;
    /**
     * Window after the last scan pass in which pending targets must be matched before
     * timeoutRunnable drops them all and stops scanning.
     */
    private static final int TASK_TIMEOUT_MS = 60 * 1000;

    /**
     * Volatile so that the double-checked lazy creation in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile ConnectManager sInstance;
    /**
     * Together with lastConnectJson, lets addConnectTask2 drop the same id list if it arrives
     * again within 5000 ms while a controller is configuring.
     */
    private long lastConnectTime = 0L;
    private String lastConnectJson = "";

    /**
     * Bound to the main looper, so the timeout and every delayed startTask run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fires TASK_TIMEOUT_MS after the latest scan pass that still had pending targets; it gives up
     * on every unmatched target instead of scanning forever.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            L.e(TAG, "taskEffectiveTimeout: ");
            // Removing itself keeps a copy that was posted again from firing a second time.
            handler.removeCallbacks(timeoutRunnable);
            pendingTargets.clear();
            BleDeviceScanner.getInstance().stopScan();
        }
    };

    /**
     * Only the switch to on matters here; when Bluetooth comes back, every known controller's
     * device is queued again for scanning.
     */
    private BluetoothStateListener bluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            L.i(TAG, "onBluetoothStateChanged() called with: openOrClosed = [" + openOrClosed + "]");
            if (openOrClosed) {
                reconnectAfterBleOpen();
            }
        }
    };

    /**
     * Shared by every controller that startTask creates, so each connection result flows through
     * these callbacks into the config and status listeners.
     */
    private ConfigListener configListener = new ConfigListener() {
        @Override
        public void onConfigSuccess(String uuid, DeviceBean devBean) {
            L.i(TAG, "onConfigSuccess() called with: devId = [" + (devBean == null ? "null" : devBean.getDevId()) + "], uuid = [" + uuid + "], devName = [" + (devBean == null ? "null" : devBean.getName()) + "]");
            if (devBean == null) {
                return;
            }
            // Tells the scanner the uuid is now bound before the waiting config listeners are told
            // about success.
            BleDeviceScanner.getInstance().onDeviceBound(uuid);
            BleEventSender.sendOnlineEvent(devBean.getDevId(), true);
            // The listener list is removed, not read, so each registered ITuyaBleConfigListener
            // gets at most one result per registration.
            List<ITuyaBleConfigListener> callbacks = configCallbacks.remove(uuid);
            if (callbacks != null && callbacks.size() > 0) {
                for (ITuyaBleConfigListener l : callbacks) {
                    l.onSuccess(devBean);
                }
            }
            MeshLogReporter.logBluetoothState(devBean.getDevId(), true);
            // With one connection settled, a scan pass starts for any targets still pending; it
            // cancels the timeout when none are left.
            scanForTargetDevice();
        }

        @Override
        public void onStatusChanged(String uuid, String state) {
            if (!TextUtils.isEmpty(uuid)) {
                BleConnectStatusListener l = statusListeners.get(uuid);
                if (l != null) {
                    l.onConnectStatusChanged(uuid, state);
                }
            }
        }

        // Any waiting config listeners get CONNECT_AUTO_DISCONNECT as a failure, and the device is
        // reported offline even when devId is empty.
        @Override
        public void onDisConnect(String devId, String uuid, String name, boolean isOtaOver) {
            L.e(TAG, "mConfigListener onDisConnect devId " + devId + " isOtaOver:" + isOtaOver);
            BleEventSender.sendOnlineEvent(devId, false);
            if (!TextUtils.isEmpty(devId)) {
                MeshLogReporter.logBluetoothState(devId, false);
            }
            List<ITuyaBleConfigListener> callbacks = configCallbacks.remove(uuid);
            if (callbacks != null && callbacks.size() > 0) {
                for (ITuyaBleConfigListener l : callbacks) {
                    l.onFail(BleStatusCodes.toConfigCode(BleStatusCodes.CONNECT_AUTO_DISCONNECT),
                            BleStatusCodes.describeWithHint(BleStatusCodes.CONNECT_AUTO_DISCONNECT),
                            null);
                }
            }
            // A disconnect does not requeue the device; it only lets other pending targets be
            // scanned for.
            scanForTargetDevice();
        }

        @Override
        public void onError(String devId, String uuid, String name, boolean isOtaOver, String errorCode, String errorMsg, Object handle) {
            L.e(TAG, "onError() called with: devId = [" + devId + "], uuid = [" + uuid + "], devName = [" + name + "], errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
            // A failed direct connect, where the saved address was tried without scanning, is not
            // reported as a failure; the device is queued as a pending target so that a scan can
            // find its current address.
            if (TextUtils.equals(errorCode, BleStatusCodes.toConfigCode(BleStatusCodes.CONNECT_DIRECTLY_ERROR))) {
                addTargetForDevice(devId, isOtaOver);
            } else {
                BleEventSender.sendOnlineEvent(devId, false);
                if (!TextUtils.isEmpty(devId)) {
                    MeshLogReporter.logBluetoothState(devId, false);
                }
                List<ITuyaBleConfigListener> callbacks = configCallbacks.remove(uuid);
                if (callbacks != null && callbacks.size() > 0) {
                    for (ITuyaBleConfigListener l : callbacks) {
                        l.onFail(errorCode, errorMsg, handle);
                    }
                }
            }
            // Runs for both branches, so a requeued device is scanned for right away unless some
            // controller is still configuring.
            scanForTargetDevice();
        }
    };

    /**
     * Targets waiting for a scan match; addTargetDevice keeps at most one entry per uuid, and
     * timeoutRunnable, reconnectAfterBleOpen, connectDevices and notifyNoneForScan clear it.
     */
    private List<TargetDeviceBean> pendingTargets = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by device uuid; lookups by devId go through findControllerByDevId, which walks all
     * values.
     */
    private Map<String, BleConnectApi> controllers = new ConcurrentHashMap<>();
    /**
     * Config listeners waiting for one uuid's outcome; configListener removes the whole list when
     * it reports success or failure.
     */
    private Map<String, List<ITuyaBleConfigListener>> configCallbacks = new ConcurrentHashMap<>();
    /**
     * Keyed by whatever key the caller passes to setConnectStatusListener, while onStatusChanged
     * looks it up by uuid.
     */
    private Map<String, BleConnectStatusListener> statusListeners = new ConcurrentHashMap<>();

    public static ConnectManager getInstance() {
        if (sInstance == null) {
            synchronized (ConnectManager.class) {
                if (sInstance == null) {
                    sInstance = new ConnectManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The instance watches Bluetooth on/off for its whole life until unregisterBluetoothListener
     * is called; the scanner listener only reacts to bound devices.
     */
    private ConnectManager() {
        BleClientManager.getInstance().getClient().registerBluetoothStateListener(bluetoothStateListener);
        BleDeviceScanner.getInstance().setListener(new BleDeviceScanner.BleScanListener() {
            @Override
            public void onBindDeviceFound() {
                L.i(TAG, "onBindDeviceListUpdate: ");
                // Each batch of bound scan results is checked against the pending targets at once,
                // so a match starts connecting without waiting for the timeout.
                matchScanResultAndTask();
            }

            @Override
            public void onUnbindDeviceFound() {

            }
        });

    }

    /**
     * Builds the dp map for getDpsJson: it starts from the device's stored dps and schema, puts
     * empty maps in place of nulls, then writes each BLE dp under its id as a string so BLE values
     * replace stored ones. For example, a stored map with 1 and 2 plus a BLE dp with id 2 returns
     * 1 as stored and 2 taken from BLE.
     */
    private Map<String, Object> buildDpMap(List<BLEDpBean> bleDps, DeviceBean devBean){
        Map<String, Object> mergedDps  = null;
        Map<String, SchemaBean> schemaMap = null;
        if (devBean != null) {
            mergedDps = devBean.getDps();
            schemaMap = devBean.getSchemaMap();
        }
        // check params
        if (bleDps == null) {
            bleDps = new ArrayList<>();
        }
        if (mergedDps == null) {
            mergedDps = new HashMap<>();
        }
        if (schemaMap == null) {
            schemaMap = new HashMap<>();
        }
        for (Map.Entry<String, Object> entry : mergedDps.entrySet()) {
            String id = entry.getKey();
            Object value = entry.getValue();
        }
        // merge dps
        for (BLEDpBean bleDp : bleDps) {
            Object value = null;
            // Type 4 values need the schema entry for their id to resolve the enum, looked up by
            // the id as a string; if there is no entry, null is passed to getDpValueEnum.
            if (bleDp.getType() == 4) {
                value = bleDp.getDpValueEnum(schemaMap.get(String.valueOf(bleDp.getId())));
            } else {
                value = bleDp.getDpValueExceptEnum();
            }
            mergedDps.put(String.valueOf(bleDp.getId()), value);
        }
        return mergedDps;
    }

    /**
     * Starts configuring an unbound device straight from its scan result, with isDirectly false so
     * the controller uses the scanned address.
     */
    private void addTargetFromScan(BLEScanDevBean scanBean, Map<String,Object> params){
        TargetDeviceBean target  = new TargetDeviceBean();
        target.uuid = scanBean.devUuId;
        target.productId = scanBean.productId;
        target.deviceType = scanBean.deviceType;
        target.address = scanBean.address;
        target.deviceName = scanBean.deviceName;
        target.isDirectly = false;
        target.params = params;

        // Saves "type#address" under the uuid, such as a type of 5 with its address giving "5#"
        // plus the address, unless the scan type is one of the two no-cache types.
        if (scanBean.deviceType != BleScanTypes.NO_CACHE_DEVICE_TYPE && scanBean.deviceType != BleScanTypes.NO_CACHE_DEVICE_TYPE_2){
            DataKV.INSTANCE.saveV(target.uuid, target.deviceType + "#" + target.address);
        }

        // At the cap, slots are freed first and the scan is stopped while keeping the scan cache;
        // the task then waits 1500 ms, presumably for the disconnects to take effect.
        if (isReachConnectLimit()){
            disconnectLeastActive();
            BleDeviceScanner.getInstance().stopScanKeepCache();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startTask(target);
                }
            }, 1500);
        }else {
            startTask(target);
        }
    }

    /**
     * Synchronized so that two starts for the same uuid cannot both create a controller.
     */
    private synchronized void startTask(TargetDeviceBean target){
        L.d(TAG, "startTask() called with: task = [" + target + "]");

        BleConnectApi controller = getControllerByUuid(target.uuid);
        // A controller built for another device type cannot serve this target, so it is dropped
        // and a new one is made through ControllerFactory.
        if (controller != null && controller.getDeviceType() != target.deviceType){
            controllers.remove(target.uuid);
            controller = null;
        }
        if (controller == null){
            controller = ControllerFactory.create(target.deviceType);
            controller.setConfigListener(configListener);
            controllers.put(target.uuid, controller);
        }else if (controller.isConnected()){
            return;
        }

        // Only the FORCE level is passed on as a flag; every other level connects as non-forced.
        boolean isForce = (target.level == BleConnectBuilder.Level.FORCE);
        controller.connect(target.isDirectly, isForce, target.address, target.deviceType, target.localKey, target.devId, target.uuid, target.productId, target.deviceName, target.params);
        controller.start();
    }

    /**
     * Adds the listener once per uuid; an equal listener already in the list is not added twice.
     */
    private void addConfigListener(String uuid, ITuyaBleConfigListener l){
        List<ITuyaBleConfigListener> list = configCallbacks.get(uuid);
        if (list == null){
            list = new ArrayList<>();
        }
        if (!list.contains(l)){
            list.add(l);
        }
        configCallbacks.put(uuid, list);
    }

    /**
     * Rebuilds a target from the stored device record; devices that BleConnectHelper says are not
     * connectable are skipped quietly.
     */
    private void addTargetForDevice(String devId, boolean ota){
        DeviceBean devBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (!BleConnectHelper.isConnectable(devBean)){
            return;
        }
        TargetDeviceBean target  = BleConnectHelper.buildTargetDevice(devBean, ota);
        addTargetDevice(target);
    }

    /**
     * Replaces any pending entry with the same uuid, so the newest request for a device wins and
     * the queue holds one entry per device.
     */
    private void addTargetDevice(TargetDeviceBean target){
        Iterator<TargetDeviceBean> iterator = pendingTargets.iterator();
        while (iterator.hasNext()){
            TargetDeviceBean next = iterator.next();
            if (TextUtils.equals(next.uuid, target.uuid)){
                iterator.remove();
            }
        }
        pendingTargets.add(target);
        L.d(TAG, "addTargetDevice() size = [" + pendingTargets.size() + "], target.devId = [" + target.devId + "], target.deviceName = [" + target.deviceName + "], target.address = [" + target.address + "] ");
    }
    /**
     * Synchronized with startTask; reads the scanner's shared bound-device cache and returns early
     * when it is empty.
     */
    private synchronized void matchScanResultAndTask(){
        List<BLEScanDevBean> configDevBeenList = DeviceScanCache.INSTANCE.mBindDeviceList;
        L.i(TAG, "matchScanResultAndTask() called configDevBeenList= " + configDevBeenList.size());
        if (configDevBeenList.size() == 0){
            return;
        }
        List<TargetDeviceBean> matchList = new ArrayList<>();
        for (BLEScanDevBean devBean :configDevBeenList) {
            L.i(TAG, "mac: " + devBean.address);
            // A match copies the scanned type and address into the target and clears isDirectly,
            // because the device is now reached through the address it was just seen at.
            for (TargetDeviceBean target : pendingTargets) {
                if (TextUtils.equals(devBean.devUuId, target.uuid)){
                    target.deviceType = devBean.deviceType;
                    target.address = devBean.address;
                    target.isDirectly = false;

                    if (target.deviceType != BleScanTypes.NO_CACHE_DEVICE_TYPE && target.deviceType != BleScanTypes.NO_CACHE_DEVICE_TYPE_2){
                        DataKV.INSTANCE.saveV(target.uuid, target.deviceType + "#" + target.address);
                    }
                    matchList.add(target);
                }
            }
        }
        L.i(TAG, "matchScanResultAndTask() called  matchList = " + matchList.size());

        // Scanning stops as soon as anything matches; the matched targets leave the queue before
        // starting, and startTargetTasks starts a new scan if targets remain.
        if (!matchList.isEmpty()){
            BleDeviceScanner.getInstance().stopScan();
            pendingTargets.removeAll(matchList);
            startTargetTasks(matchList);
        }
    }

    /**
     * Splits a batch into targets that can start now and targets that need a scan first, then
     * starts the ready ones and runs a scan pass.
     */
    private void startTargetTasks(List<TargetDeviceBean> list){
        if (list.size() == 0){
            return;
        }
        List<TargetDeviceBean> forceLevel = new ArrayList<>();
        for (TargetDeviceBean target : list) {
            // With no address or with deviceType -1 the device cannot be reached directly, so it
            // goes to the pending queue to be found by scanning.
            if (TextUtils.isEmpty(target.address) || target.deviceType == -1){
                addTargetDevice(target);
            }else {
                // FORCE targets are put at the front of the list, so they start ahead of normal
                // ones; several FORCE targets end up in reverse order.
                if (target.level == BleConnectBuilder.Level.FORCE){
                    forceLevel.add(0, target);
                }else {
                    forceLevel.add(target);
                }
            }
        }
        for (TargetDeviceBean target : forceLevel) {
            // Only FORCE targets may free slots; a normal target at the cap still calls startTask
            // at once, and the cap is checked again for each target.
            if (target.level == BleConnectBuilder.Level.FORCE &&  isReachConnectLimit()){
                disconnectLeastActive();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTask(target);
                    }
                }, 1500);
            }else {
                startTask(target);
            }
        }
        // Starts scanning for whatever the loop above put into the pending queue, or cancels the
        // timeout if nothing was queued.
        scanForTargetDevice();
    }

    /**
     * Called when Bluetooth turns on; every controller with a devId is queued again, built as a
     * non-OTA target, and a scan pass starts.
     */
    private void reconnectAfterBleOpen(){
        L.d(TAG, "reconnectAfterBleOpen() called ");
        pendingTargets.clear();
        // Clears every callback and message on the handler, including delayed startTask runs and
        // the timeout, so nothing from before the Bluetooth change runs on the old state.
        handler.removeCallbacksAndMessages(null);
        for (BleConnectApi controller : controllers.values()) {
            if (TextUtils.isEmpty(controller.getDevId()))
                continue;
            addTargetForDevice(controller.getDevId(), false);
        }

        scanForTargetDevice();
    }

    /**
     * Scanning starts only when targets are pending and no controller is configuring; in that case
     * any cached bound results are matched right away.
     */
    private void scanForTargetDevice(){
        L.d(TAG, "scanForTargetDevice  size = " + pendingTargets.size() + ",isInConfig = " + isInConfig());
        if (pendingTargets.isEmpty()){
            handler.removeCallbacks(timeoutRunnable);
        } else if (!isInConfig()){
            BleDeviceScanner.getInstance().startScan();
            matchScanResultAndTask();
            // The timeout is re-armed on each pass, so the 60 seconds count from the latest pass,
            // not the first.
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, TASK_TIMEOUT_MS);
        } else{
            L.e(TAG, "scanForTargetDevice: isInConfig");
        }
    }

    /**
     * True as soon as any managed controller reports it is configuring; scanning and repeat
     * suppression depend on this.
     */
    private boolean isInConfig(){
        for (BleConnectApi controller : controllers.values()) {
            if (controller.isConfiguring()){
                return true;
            }
        }
        return false;
    }

    private BleConnectApi getControllerByUuid(String uuid){
        return controllers.get(uuid);
    }

    /**
     * Example: three connected controllers and one configuring, all with devIds, give 4, which
     * reaches the limit; controllers without a devId are never counted.
     */
    private synchronized boolean isReachConnectLimit(){
        int count = 0;
        for (BleConnectApi controller : controllers.values()) {
            if (TextUtils.isEmpty(controller.getDevId()))
                continue;
            if (controller.isConnected() || controller.isConfiguring()) {
                count++;
            }
        }
        L.d(TAG, "isReachConnectLimit() called count = " + count);
        return count >= MAX_CONNECT_COUNT;
    }

    /**
     * Returns null when there is no controller for the devId or it has no dp response yet;
     * buildDpMap treats null as an empty list.
     */
    private List<BLEDpBean> getDpList(String devId) {
        BleConnectApi controller = findControllerByDevId(devId);
        if (controller != null){
            BLEDpResponseBean responseBean = controller.getDpResponse();
            if (responseBean != null){
                return responseBean.getDpList();
            }
        }
        return null;
    }

    /**
     * Returns the first controller whose devId matches; a null devId matches only controllers
     * whose devId is also null.
     */
    private BleConnectApi findControllerByDevId(String devId) {
        for (BleConnectApi controller : controllers.values()) {
            if (TextUtils.equals(controller.getDevId(), devId)) {
                return controller;
            }
        }
        return null;
    }
    /**
     * Keeps the three most recently active controllers, counting connected ones ahead of
     * configuring ones, and disconnects the rest.
     */
    private synchronized void disconnectLeastActive(){
        List<BleConnectApi> configList = new ArrayList<>();
        List<BleConnectApi> connectedList = new ArrayList<>();
        for (BleConnectApi controller : controllers.values()) {
            if (controller.isConfiguring()){
                configList.add(controller);
            }else if (controller.isConnected()){
                connectedList.add(controller);
            }
        }

        // Both lists are sorted newest activity first, so the least active ones end up at the
        // tail.
        Collections.sort(connectedList, new Comparator<BleConnectApi>() {
            @Override
            public int compare(BleConnectApi o1, BleConnectApi o2) {
                return Long.compare(o2.getLastActiveTime(), o1.getLastActiveTime());
            }
        });
        Collections.sort(configList, new Comparator<BleConnectApi>() {
            @Override
            public int compare(BleConnectApi o1, BleConnectApi o2) {
                return Long.compare(o2.getLastActiveTime(), o1.getLastActiveTime());
            }
        });
        // Configuring controllers go after all connected ones, so they are the first to be cut.
        // For example, with four connected and one configuring, the list has 5 entries and
        // positions 3 and 4 are disconnected: the oldest connected one and the configuring one.
        connectedList.addAll(configList);
        List<BleConnectApi> waitDisconnectList = null;
        // Fewer than MAX_CONNECT_COUNT entries disconnects nothing; otherwise everything from
        // index MAX_CONNECT_COUNT - 1 on is disconnected.
        if (connectedList.size() >= MAX_CONNECT_COUNT){
            waitDisconnectList = connectedList.subList(MAX_CONNECT_COUNT - 1, connectedList.size());
        }
        if (waitDisconnectList != null){
            for (BleConnectApi controller :  waitDisconnectList) {
                L.i(TAG, "disconnectLeastActiveDevice: controller.tag  = " + controller.getTag());
                controller.disconnect();
            }
        }
    }

    /**
     * 获取蓝牙 RSSI 值
     * @param devId
     * @param listener
     * @return
     */
    public int readRssi(String devId, BleRssiListener listener) {
        BleConnectApi controller = findControllerByDevId(devId);
        if (controller != null){
            return controller.readRssi(listener);
        }

        // -1 means no managed controller has this devId, and the listener is not called.
        return -1;
    }

    /**
     * 添加连接任务
     *
     * @param idJson 设备 id 的 JSON 数组
     */
    public void addConnectTask2(String idJson) {
        L.i(TAG, "addConnectTask() called with: idJson = [" + idJson + "]");
        // With Bluetooth off the request is dropped, and the repeat-check fields are left
        // unchanged.
        if (!BluetoothUtils.isBluetoothEnabled()) {
            return;
        }

        long interval = System.currentTimeMillis() - lastConnectTime;
        // A repeat is ignored only when all three hold: a controller is configuring, less than
        // 5000 ms have passed, and the JSON string is exactly the same.
        if (isInConfig() && interval < 5000 && TextUtils.equals(lastConnectJson, idJson)){
            L.e(TAG, "addConnectTask: repeat task, ignore !");
            return;
        }

        lastConnectTime = System.currentTimeMillis();
        lastConnectJson = idJson;

        // Each id becomes a NORMAL-level builder that asks for a direct connect, so devices with a
        // saved address skip scanning.
        List<String> ids = JSON.parseArray(idJson, String.class);
        List<BleConnectBuilder> builders = new ArrayList<>(ids.size());
        for (String id : ids) {
            builders.add(new BleConnectBuilder().setDevId(id).setLevel(BleConnectBuilder.Level.NORMAL).setDirectConnect(true));
        }
        connectDevices(builders);
    }

    /**
     * Replaces any listener already registered under this key.
     */
    public void setConnectStatusListener(String devId, BleConnectStatusListener l) {
        statusListeners.put(devId, l);
    }

    /**
     * 蓝牙数据通道控制
     *
     * @param devId
     * @param status start : 开始，stop：停止
     * @param l      事件监听
     */
    public void controlDataChannel(String devId, String status, DataChannelListener l) {
        BleConnectApi controller = findControllerByDevId(devId);
        if (controller != null){
            if (TextUtils.equals(status, "start")) {
                controller.startDataChannel(l);
            } else if (TextUtils.equals(status, "stop")) {
                controller.stopDataChannel();
            }else {
                // 257 means the status was neither "start" nor "stop".
                l.onFail(257, "ERROR_DC_PARAM");
            }
        }else {
            // 256 means no managed controller has this devId.
            l.onFail(256, "ERROR_DC_INIT");
        }

    }

    /**
     * Looks up the uuid in the cached unbound scan results; the listener is registered only when
     * the device is found, otherwise it gets CONFIG_DEVICE_NOT_FOUND at once.
     */
    public void startUnboundDeviceConfig(String uuid, Map<String, Object> params, ITuyaBleConfigListener listener) {
        BLEScanDevBean devBean = null;
        List<BLEScanDevBean> configDevBeenList = DeviceScanCache.INSTANCE.mUnbindDeviceList;
        for (BLEScanDevBean bean : configDevBeenList) {
            if (TextUtils.equals(uuid, bean.devUuId)){
                devBean = bean;
                break;
            }
        }

        if (devBean != null){
            if (listener != null){
                addConfigListener(uuid, listener);
            }
            addTargetFromScan(devBean, params);
        }else {
            if (listener != null){
                listener.onFail(BleStatusCodes.toConfigCode(BleStatusCodes.CONFIG_DEVICE_NOT_FOUND)
                        , BleStatusCodes.describeWithHint(BleStatusCodes.CONFIG_DEVICE_NOT_FOUND)
                        , null);
            }
        }

    }

    /**
     * Only Bluetooth devices that have a product record are touched; devIds with no controller are
     * skipped, and controllers stay in the map after disconnect.
     */
    public void disconnectDevices(List<String> list) {
        for (String devId : list) {
            DeviceBean devBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
            if (devBean != null && devBean.getProductBean() != null && devBean.isBluetooth()) {
                BleConnectApi controller = controllers.get(devBean.uuid);
                if (controller != null){
                    controller.disconnect();
                }
            }
        }
    }

    /**
     * 蓝牙设备升级
     * @param devId
     * @param type
     * @param address
     * @param fileData
     * @param listener
     * @return
     */
    public boolean startBleUpgrade(String devId, int type, String address, String fileData, OnBleUpgradeListener listener) {
        if (TextUtils.isEmpty(devId)) {
            return false;
        }
        // The controller map is keyed by uuid, so the key passed here is looked up as a uuid.
        BleConnectApi controller = getControllerByUuid(devId);
        if (controller == null)
            return false;

        controller.startUpgrade(fileData, type, address, listener);

        return true;
    }

    /**
     * 设置蓝牙连接设备监听事件
     * @param devId
     * @param dataListener
     * @return
     */
    public boolean setDataListener(String devId, BleDpListener dataListener) {
        if (TextUtils.isEmpty(devId)) {
            return false;
        }
        BleConnectApi controller = getControllerByUuid(devId);
        if (controller != null){
            controller.addDataListener(dataListener);
        }else {
            return false;
        }

        return true;

    }

    /**
     * 解绑设备
     * @param devId
     * @param listener
     * @return
     */
    public boolean unbindDevice(String devId, IResultCallback listener) {
        if (TextUtils.isEmpty(devId)) {
            return false;
        }

        BleConnectApi controller = getControllerByUuid(devId);
        if (controller == null)
            return false;

        // The controller is dropped from the map right after unbind is requested, without waiting
        // for the callback.
        controller.unbind(listener);
        controllers.remove(devId);

        return true;
    }

    /**
     * 重置设备
     * @param devId
     * @param listener
     * @return
     */
    public boolean resetDevice(String devId, IResultCallback listener) {
        if (TextUtils.isEmpty(devId)) {
            return false;
        }

        BleConnectApi controller = getControllerByUuid(devId);
        if (controller == null)
            return false;

        // As with unbind, the controller is dropped from the map as soon as the reset is
        // requested.
        controller.reset(listener);
        controllers.remove(devId);
        return true;
    }

    /**
     * 发布 DP 点
     * @param virtualDevId
     * @param dps
     * @param uuid
     * @param listener
     * @return
     */
    public boolean publishDps(String virtualDevId, String dps, String uuid, IResultCallback listener) {
        L.d(TAG, "publishDps dps " + dps + " uuid " + uuid + " virtualDevId " + virtualDevId);
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        // Returns false when uuid is empty or has no controller; otherwise it returns true once
        // the publish is handed to the controller, and the outcome arrives through listener.
        BleConnectApi controller = getControllerByUuid(uuid);
        if (controller == null)
            return false;

        controller.publishDps(virtualDevId, dps, listener);

        return true;
    }

    /**
     * 根据  devId 获取设备是否支持 5G WiFi
     * @param devId
     * @return
     */
    public int getSupport5G(String devId) {

        // The argument is compared with the devUuId of cached unbound scan results; 1 means that
        // device supports 5G Wi-Fi, while 0 covers both no support and not found.
        BLEScanDevBean devBean = null;
        List<BLEScanDevBean> configDevBeenList = DeviceScanCache.INSTANCE.mUnbindDeviceList;
        for (BLEScanDevBean bean : configDevBeenList) {
            if (TextUtils.equals(devId, bean.devUuId)){
                devBean = bean;
                break;
            }
        }

        if (devBean != null){
            return devBean.support5G ? 1 : 0;
        }

        return 0;
    }

    /**
     * Drops all pending targets and stops the scan; the timeout is left as posted.
     */
    public void notifyNoneForScan() {
        L.d(TAG, "!!!!!notifyNoneForScan: " + pendingTargets.size());
        pendingTargets.clear();
        BleDeviceScanner.getInstance().stopScan();
    }

    public void removeDataListener(String devId, BleDpListener dataListener) {
        BleConnectApi controller = getControllerByUuid(devId);
        if (controller != null){
            controller.removeDataListener(dataListener);
        }
    }


    /**
     * 蓝牙连接接口
     *
     * @param builderList
     */
    public void connectDevices(List<BleConnectBuilder> builderList) {
        // A null or empty list does nothing at all, and the current pending queue is kept.
        if (builderList == null || builderList.isEmpty())
            return;
        // The old queue and timeout are cleared before the Bluetooth check, so a call with
        // Bluetooth off still cancels earlier pending work.
        pendingTargets.clear();
        handler.removeCallbacks(timeoutRunnable);
        if (!BluetoothUtils.isBluetoothEnabled()) {
            return;
        }

        List<TargetDeviceBean> taskList = new ArrayList<>();
        for (BleConnectBuilder builder : builderList) {
            DeviceBean devBean = ModuleBusiness.INSTANCE.getDeviceBean(builder.getDevId());
            if (!BleConnectHelper.isConnectable(devBean)) {
                continue;
            }

            // Devices whose controller is already configuring or connected are skipped; the check
            // uses the uuid from the stored device record.
            BleConnectApi controller = getControllerByUuid(devBean.getUuid());
            if (controller != null && (controller.isConfiguring() || controller.isConnected())){
                //已经在配网或已经配网中
                L.d(TAG, "addConnectTask: already in pairing or paired ");
                continue;
            }
            TargetDeviceBean target;
            // A direct target tries a connect without scanning first; BleConnectHelper builds
            // either kind.
            if (builder.isDirectConnect()){
                target = BleConnectHelper.buildDirectTargetDevice(devBean);
            }else {
                target = BleConnectHelper.buildNormalTargetDevice(devBean);
            }
            target.level = builder.getLevel();
            taskList.add(target);
        }
        // Ready targets start at once and the rest go to the pending queue for scanning.
        startTargetTasks(taskList);
    }

    public void uploadCachedDps(String devId){
        if (TextUtils.isEmpty(devId))
            return;
        BleConnectApi controller = findControllerByDevId(devId);
        // A device outside connection management goes through BleChannelCache; a managed one is
        // asked to upload its own cache.
        if (controller == null){
            //不在 蓝牙连接管理 中
            BleChannelCache cache = new BleChannelCache();
            cache.setDeviceAndUploadHistory(devId);
        }else {
            //在 蓝牙连接管理 中
            controller.uploadCachedDps();
        }
    }

    /**
     * After this, turning Bluetooth on no longer triggers reconnectAfterBleOpen.
     */
    public void unregisterBluetoothListener() {
        BleClientManager.getInstance().getClient().unregisterBluetoothStateListener(bluetoothStateListener);
    }

    /**
     * Only a controller that is already managed under this uuid can be stopped; an empty or
     * unknown uuid does nothing.
     */
    public void stopConfig(String uuid){
        L.d(TAG, "stopConfig: uuid" + uuid);
        if (TextUtils.isEmpty(uuid))
            return;
        BleConnectApi controller = getControllerByUuid(uuid);
        if (controller == null){
            return;
        }
        controller.stopConfig();
    }

    /**
     * 根据devId获得连接状态
     * 10 未连接
     * 11 配网中
     * 12 已连接
     *
     * @param devId
     * @return
     */
    public int getConnectState(String devId) {
        // Connected is checked first, so a controller that reports both connected and configuring
        // gives 12.
        BleConnectApi controller = findControllerByDevId(devId);
        if (controller == null){
            return 10;
        }

        if (controller.isConnected())
            return 12;
        if (controller.isConfiguring())
            return 11;

        return 10;
    }

    /**
     * Returns the merged dps as JSON text; with no device record and no controller the result is
     * an empty JSON object.
     */
    public String getDpsJson(String devId) {
        DeviceBean devBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        return JSON.toJSONString(buildDpMap(getDpList(devId), devBean));
    }

    /**
     * Removes by the same key used in setConnectStatusListener; an empty key is ignored.
     */
    public void removeConnectStatusListener(String devId) {
        if (TextUtils.isEmpty(devId))
            return;
        statusListeners.remove(devId);
    }

}
