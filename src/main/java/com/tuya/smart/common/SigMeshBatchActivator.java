/*
 * Provisions a batch of scanned Sig Mesh devices through one proxy connection and then registers
 * the provisioned devices with the cloud. startGroupActivator asks the server for one node id per
 * device and assigns them in list order. It then connects to the first device and sets its MTU and
 * notifications. Each device is then given its address in turn (step1). After that, network and
 * app keys are broadcast (step2), confirmations are collected (step3) and a network-parameter
 * update is sent (step4). Notifications arrive through parseNotifications and drive the step1 and
 * step3 state kept in deviceItems. Timeouts are Runnables on mainHandler, and finishProvision
 * clears all of them before cloud registration starts.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.bluemesh.IAddSubDevCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ActivatorListener callbacks (onConnectSuccess, onFail) are what move the flow from the
 * server node-id request to the BLE setup steps.
 */
public class SigMeshBatchActivator extends SigBatchActivatorBase implements ActivatorListener {
    private static final String LOG_TAG = "SigMeshBatchActivatorIm";
    /**
     * How long setNextDeviceMacAddress waits for a device's address reply before it retries that
     * device or moves to the next one.
     */
    private static final int MAC_TIMEOUT_MS = 10_000;  // 10s
    /**
     * How long step3 waits for outstanding provision confirmations before
     * onProvisionDataConfirmTimeout retries one device.
     */
    private static final int PROVISION_TIMEOUT_MS = 6_000;  // 6s
    protected final ITuyaBlueMesh tuyaBlueMesh;
    private List<SigMeshSearchDeviceBean> searchDeviceList;
    /**
     * Built only once fast-provision notifications are enabled, so it is null before that point;
     * each item's index equals its position in searchDeviceList.
     */
    private List<DeviceItem> deviceItems;
    /**
     * Taken from BleConfigManager on connect; it both encrypts outgoing commands and reassembles
     * and decrypts incoming notifications.
     */
    private CipherEngine meshMessageReassembler;
    private LightModeStatusCommand confirmProvisionAction;
    private LightModeSetCommand fastProvisionAction;
    private LightModeSetCommand2 updateNetParamAction;
    /**
     * MAC of the single connected proxy device; every command in every step is sent through it,
     * whatever device it is addressed to.
     */
    private String currentMacAddress = null;
    /**
     * The device step1 is currently addressing; null means step1 has not started, so
     * setNextDeviceMacAddress begins at item 0.
     */
    private DeviceItem currentItem = null;
    private CopyOnWriteArrayList<DeviceBean> registeredDevices = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<SigMeshSearchDeviceBean> failedDevices = new CopyOnWriteArrayList<>();
    /**
     * Number of devices expected to finish cloud registration, counting only those that passed
     * both step1 and step3; set in finishProvision.
     */
    private int expectedCount = 0;
    private Runnable confirmTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onProvisionDataConfirmTimeout();
        }
    };
    private Runnable macTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires when no matching address reply arrived within MAC_TIMEOUT_MS;
            // setNextDeviceMacAddress then decides between a retry and the next device.
            L.e(LOG_TAG, "run: setMacAddressTimeoutRunnable item.index = " + currentItem.index + ",mac = " + currentItem.device.getMacAdress());
            setNextDeviceMacAddress();
        }
    };
    private SigMeshBean sigMeshBean;
    private NodeIdRequester nodeIdRequester;
    private SigMeshConnector deviceConnector;
    private AccessMessageParser accessMessageParser;
    /**
     * These two hex strings are the app and network keys for the proxy node set up in
     * onConnectSuccess and for encrypting commands; the keys broadcast in step2 come from the
     * sigMeshBean field instead.
     */
    private static String networkKey = "07D01433A954A460AD1689E6594F07DA";
    private static String appKey = "D084119FFB2D44CB70E9F23D194E8F35";

    public SigMeshBatchActivator(SigMeshBean sigMeshBean, List<SigMeshSearchDeviceBean> searchDeviceBeanList) {
        super(searchDeviceBeanList);
        this.sigMeshBean = sigMeshBean;
        this.nodeIdRequester = new NodeIdRequester();
        this.deviceConnector = new SigMeshConnector(this);
        this.accessMessageParser = new AccessMessageParser();
        // The cloud registration in addSubDevice goes through this mesh id.
        this.tuyaBlueMesh = new TuyaBlueMeshImpl(sigMeshBean.getMeshId());
    }

    private void connectDevice(SearchDeviceBean bean) {
        L.i(LOG_TAG, "----prepare2---connectDevice: bean = " + bean.getMacAdress());
        deviceConnector.setCallback(this);
        // The result comes back through onConnectSuccess or onFail on this class.
        deviceConnector.startLogin(bean);
    }

    @Override
    public void onConnectStatus(SearchDeviceBean bean, String s) {

    }

    @Override
    public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
        L.d(LOG_TAG, "onFail() called with: searchDeviceBean = [" + searchDeviceBean + "], errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
        // Failure to connect the one proxy device fails the whole group, not just this device.
        notifyGroupFailure(searchDeviceList, errorCode, errorMsg);
    }

    @Override
    public void onConnectSuccess(SearchDeviceBean bleDeviceBean, boolean isReConnect) {
        L.i(LOG_TAG, "----prepare3----connectDevice: onSuccess = " + bleDeviceBean.getMacAdress() + ", isReConnect = " + isReConnect);
        currentMacAddress = bleDeviceBean.getMacAdress();
        meshMessageReassembler = BleConfigManager.getInstance().getCipherEngine();
        // A local bean that shadows the field; it carries only the static keys needed to set up
        // the connected node.
        SigMeshBean sigMeshBean = new SigMeshBean();
        sigMeshBean.setAppkey(appKey);
        sigMeshBean.setNetWorkkey(networkKey);
        TuyaSigMeshBean bean = SigMeshBeanBuilder.build(sigMeshBean, bleDeviceBean, null);
        // The send callback is a no-op here because responses are read from notifications in
        // parseNotifications, not through this callback.
        BleConfigManager.getInstance().initMeshNode(bean.getProvisionedMeshNode(), sigMeshBean.getAppkey(), sigMeshBean.getNetWorkkey(), new byte[]{0x62, 0}, new MeshSendCallback() {
            @Override
            public void onControlMessage(ControlMessage message) {

            }

            @Override
            public byte[] handlePdu(byte[] bytes) {
                return null;
            }
        });
        // Next setup stage; on success the MTU is stored and notifications are enabled.
        requestMtu(currentMacAddress);
    }

    @Override
    public void onServicesFound(List<BleGattService> list) {

    }

    @Override
    void cancelActivator() {
        if (deviceConnector != null) {
            deviceConnector.onDestroy();
        }
    }

    @Override
    void startGroupActivator(List<SigMeshSearchDeviceBean> searchDeviceBeanList) {
        // An empty or null list finishes at once without any network or BLE work.
        if (searchDeviceBeanList != null && searchDeviceBeanList.size() != 0) {
            this.searchDeviceList = searchDeviceBeanList;
            // Results from a previous run are cleared, and currentItem is reset so step1 starts
            // from the first device again.
            registeredDevices.clear();
            failedDevices.clear();
            currentItem = null;
            getNodeIdFromServer();
        } else {
            notifyGroupFinished();
        }
    }

    private void addDevice(final SigMeshSearchDeviceBean device) {
        addSubDevice(device, new IAddSubDevCallback() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                // Success and failure both feed checkRegisterComplete, which compares registered
                // plus failed against expectedCount.
                registeredDevices.add(deviceBean);
                notifyDeviceSuccess(device.getMacAdress(), deviceBean);
                checkRegisterComplete();
            }

            @Override
            public void onError(String s, String s1) {
                failedDevices.add(device);
                notifyDeviceFailure(device.getMacAdress(), s, s1);
                checkRegisterComplete();
            }
        });
    }

    private void setDeviceMacAddress(final SigMeshSearchDeviceBean device, int deviceIndex) {
        L.i(LOG_TAG, "step1SetDeviceAddress mac = " + device.getMacAdress() + " index = " + deviceIndex + ", total = " + deviceItems.size());
        if (isStopped()) {
            return;
        }
        // The MAC with colons stripped is decoded as hex, so it identifies the target device
        // inside a broadcast packet.
        byte[] macBytes = ByteUtils.hexToBytes(device.getMacAdress().replace(":", ""));
        byte[] addressBytes = AddressUtil.shortToBytes(device.getMeshAddress());
        // The two bytes from shortToBytes are sent in reverse order as the device's new unicast
        // address.
        LightModeDataCommand fastAddAddressAction = new LightModeDataCommand(macBytes, new byte[]{addressBytes[1], addressBytes[0]});
        // Sent to 0xFFFF, the Bluetooth Mesh all-nodes address, so every device hears it and only
        // the one with the matching MAC should reply. The reply is handled by
        // receiveDeviceMacAddress, not by this callback, which only logs.
        fastAddAddressAction.sendRequest(currentMacAddress, appKey, meshMessageReassembler, BleConfigManager.getInstance().getDeviceKey(), new byte[]{(byte) 0xFF, (byte) 0xFF}, new ActionCallbacks.Callback() {
            @Override
            public void onFailure(String code, String error) {
                L.d(LOG_TAG, "step1fastAddAddressAction onFailure() code = [" + code + "], error = [" + error + "]");
            }

            @Override
            public void onSuccess() {
                L.i(LOG_TAG, "step1fastAddAddressAction onSuccess: deviceBean mac= " + device.getMacAdress());
            }
        });
    }

    private void addSubDevice(final SigMeshSearchDeviceBean device, final IAddSubDevCallback callback) {
        // The mesh address as four lowercase hex digits, for example 26 becomes "001a".
        String devMeshAddr = String.format("%04x", device.getMeshAddress());
        String devMacAddress = KeyProvider.formatMac(device.getMacAdress());
        int productIdentifier = device.getProductIdentifier();
        String productId = ByteUtils.toHexString(device.getProductId());
        // productId is filled in only when a step1 reply arrives, so a device without one is
        // rejected before any cloud call.
        if (TextUtils.isEmpty(productId)) {
            callback.onError("210026", "product is null");
            return;
        }
        byte[] versionIdentifier = ByteUtils.intToBytes(device.getVersionIdentifier());
        // The version is the first two bytes of the array from ByteUtils.intToBytes, each as hex,
        // joined by a dot.
        String version = ByteUtils.toHexString(new byte[]{versionIdentifier[0]}) + "." + ByteUtils.toHexString(new byte[]{versionIdentifier[1]});
        String vendorId = "07d0";
        String company = vendorId;
        String categoryModel = vendorId;
        String uuid = "";
        L.d(LOG_TAG, String.format("registCustomCodeForFinale: nodeId:%s mac:%s devcieKey:%s productKey:%s productIdentifier:%d   version:%s  company:%s  categoryModel:%s", devMeshAddr, devMacAddress, uuid, productId, productIdentifier, version, company, categoryModel));
        Map<String, Object> map = new HashMap<>();
        // isFK is true only when the reply's product identifier is 1.
        map.put("isFK", productIdentifier == 1);
        map.put("companyId", company);
        map.put("vendorId", vendorId);
        JSONObject extendJson = new JSONObject(map);

        tuyaBlueMesh.addSubDev(devMacAddress, devMeshAddr, productId, version, uuid, devMacAddress, extendJson.toJSONString(), new IAddSubDevCallback() {
            @Override
            public void onSuccess(final DeviceBean deviceBean) {
                L.d(LOG_TAG, "addNodeIdToCloud onSuccess devBean:name" + deviceBean.getName() + "  mac:" + device.getMacAdress());
                NodeIdRequester nodeIdRequest = new NodeIdRequester();
                // After the cloud accepts the device, its new device id is reported on a fresh
                // NodeIdRequester before the caller is told of success.
                nodeIdRequest.reportDevice(deviceBean.getDevId());
                callback.onSuccess(deviceBean);

            }

            @Override
            public void onError(String code, String msg) {
                L.d(LOG_TAG, "addNodeIdToCloud onError:" + code + "  " + msg);
                // The cloud error is mapped to code "210026", and the original code is passed on
                // as the message.
                callback.onError("210026", code);
            }
        });
    }

    /**
     * Synchronized so that the item flags and the timeout re-arm are not interleaved. Each reply
     * first cancels the pending confirm timeout.
     */
    private synchronized void onProvisionDataConfirm(FastConfirmProvisionState fastConfirmProvisionState) {
        mainHandler.removeCallbacks(confirmTimeoutRunnable);
        for (DeviceItem item : deviceItems) {
            // Only devices that answered step1 can be confirmed; a reply whose node address
            // matches no such device changes nothing.
            if ((item.macReceived && fastConfirmProvisionState.getNodeAddress() == item.device.getMeshAddress())) {
                item.dataConfirmed = true;
            }
        }
        boolean confirmNotDone = false;
        for (DeviceItem item : deviceItems) {
            if (item.macReceived && !item.dataConfirmed) {
                confirmNotDone = true;
                break;
            }
        }
        // The timeout is re-armed for another PROVISION_TIMEOUT_MS while any step1-answered device
        // is still unconfirmed. Otherwise provisioning ends at once, without waiting for the
        // timeout.
        if (confirmNotDone) {
            mainHandler.postDelayed(confirmTimeoutRunnable, PROVISION_TIMEOUT_MS);
        } else {
            finishProvision();
        }
    }

    private void receiveDeviceMacAddress(FastSetAddressModelState fastAddAddressModelState) {
        SigMeshSearchDeviceBean searchSigMesh = currentItem.device;
        // A reply counts only if it carries the current item's address and that item has not
        // answered yet. This ignores late replies for earlier devices and duplicates.
        if (searchSigMesh.getMeshAddress() == fastAddAddressModelState.getUnicastAddress() && !currentItem.macReceived) {
            L.e(LOG_TAG, "----step1----receiveDeviceMacAddress mac = " + searchSigMesh.getMacAdress() + ",mesh = " + ByteUtils.toHexString(ByteUtils.intToBytes(fastAddAddressModelState.getUnicastAddress())));
            // The pending timeout is cancelled so that it cannot also advance the sequence, which
            // would skip the next device.
            mainHandler.removeCallbacks(macTimeoutRunnable);
            currentItem.macReceived = true;
            // The reply's product identifier, version identifier and product id are stored for
            // addSubDevice to read later.
            searchSigMesh.setProductIdentifier(fastAddAddressModelState.getProductIdentifier());
            searchSigMesh.setVersionIdentifier(fastAddAddressModelState.getVersionIdentifier());
            searchSigMesh.setProductId(fastAddAddressModelState.getProductId());
            // The company identifier is reset to 0 for every device.
            searchSigMesh.setCompanyIdentifier(0);
            // A reply moves straight to the next device; the next send still waits the 2-second
            // delay in setNextDeviceMacAddress.
            setNextDeviceMacAddress();
        } else {
            L.e(LOG_TAG, "----step1---receiveDeviceMacAddress: wrong index mesh address = " + ByteUtils.toHexString(ByteUtils.intToBytes(fastAddAddressModelState.getUnicastAddress())));
        }
    }

    private void onMeshMessage(BaseCommand meshMessage) {
        L.i(LOG_TAG, "ReceiveMessage: meshMessage src = 0x" + ByteUtils.toHexString(meshMessage.getSrc()) + ",dst = 0x" + ByteUtils.toHexString(meshMessage.getDst()));
        // Only address replies (step1) and provision confirmations (step3) drive the flow; other
        // parsed message types are ignored.
        if (meshMessage instanceof FastSetAddressModelState) {
            receiveDeviceMacAddress((FastSetAddressModelState) meshMessage);
        } else if (meshMessage instanceof FastConfirmProvisionState) {
            onProvisionDataConfirm((FastConfirmProvisionState) meshMessage);
        }
    }

    private void requestMtu(String mac) {
        // 517 is the largest ATT MTU that BLE allows; the negotiated value is stored for later
        // packet sizing.
        new MtuRequest(mac, 517, new MtuRequest.MtuCallback() {
            @Override
            public void onSuccess(Integer integer) {
                L.i(LOG_TAG, "----prepare4----mtuConfig  mtu = " + integer);
                BleConfigManager.getInstance().setMtu(integer);
                enableNotification();
            }

            @Override
            public void onFailure(String s, String s1) {
                // An MTU failure drops the connection and fails every device in the group.
                destroyConnector();
                notifyGroupFailure(searchDeviceList, s, s1);
            }
        }).requestMtu();
    }

    private void parseNotifications(byte[] pdu) {
        // Only PDUs whose first byte is exactly 0x00 are decrypted; a leading 0x03, like every
        // other leading byte, is dropped.
        if (pdu[0] == 0x03) {
            return;
        } else if (pdu[0] == 0x00) {
            try {
                Message notificationMessage = meshMessageReassembler.parseNotification(pdu);
                // A null result means the reassembler is still waiting for more segments of a
                // split message.
                if (notificationMessage == null) {
                    L.v(LOG_TAG, "parseNotifications Message reassembly may not be completed yet!");
                    return;
                }
                // Control messages are skipped; only access messages can carry the step1 and step3
                // replies.
                if (!(notificationMessage instanceof ControlMessage)) {
                    AccessMessage message = (AccessMessage) notificationMessage;
                    // Access message
                    BaseCommand meshMessage = accessMessageParser.parse(message);
                    if (meshMessage != null) {
                        onMeshMessage(meshMessage);
                    } else {
                        L.d(LOG_TAG, "parseNotifications parse access message is fail");
                    }
                }
            } catch (ExtendedInvalidCipherTextException exception) {
                // A decryption failure is only logged, and the flow goes on waiting for other
                // replies or timeouts.
                L.e(LOG_TAG, "Decryption failed in " + exception.getTag() + " : " + exception.getMessage());
            }
        }
    }

    private void confirmProvisionData(byte[] dst) {
        L.i(LOG_TAG, "-------------step3----" + "ConfirmProvisionData---------------dst = 0x" + ByteUtils.toHexString(dst));
        // The timeout is armed before sending, so a lost request or lost replies still reach
        // onProvisionDataConfirmTimeout.
        mainHandler.postDelayed(confirmTimeoutRunnable, PROVISION_TIMEOUT_MS);
        confirmProvisionAction = new LightModeStatusCommand();
        // dst is 0xFFFF for the first broadcast, or one device's unicast address on a retry.
        confirmProvisionAction.sendRequest(currentMacAddress, appKey, meshMessageReassembler, BleConfigManager.getInstance().getDeviceKey(), dst, new ActionCallbacks.Callback() {
            @Override
            public void onFailure(String code, String error) {
                L.d(LOG_TAG, "step3confirmProvisionAction onFailure() called with: code = [" + code + "], error = [" + error + "]");
            }

            @Override
            public void onSuccess() {
                L.i(LOG_TAG, "step3confirmProvisionAction onSuccess: ");
            }
        });
    }

    private void getNodeIdFromServer() {
        final int nodeCount = searchDeviceList.size();
        // One node id is requested per device in the batch.
        nodeIdRequester.requestNodeIds(sigMeshBean.getMeshId(), nodeCount, new Business.ResultListener() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Object o, String s) {
                L.i(LOG_TAG, "----prepare1----getNodeIdFromServer onFailure code = " + businessResponse.getErrorCode() + ",msg = " + businessResponse.getErrorMsg());
                if (isStopped()) {
                    return;
                }
                notifyGroupFailure(searchDeviceList, businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Object o, String s) {
                if (isStopped()) {
                    return;
                }
                ArrayList<Integer> nodeIdList = (ArrayList<Integer>) o;
                // A short or long list fails the whole group, because ids are paired with devices
                // by position.
                if (nodeIdList.size() != nodeCount) {
                    notifyGroupFailure(searchDeviceList, "error", "nodeId is not enough");
                    return;
                }
                for (int index = 0; index < nodeCount; index++) {
                    SearchDeviceBean searchDeviceBean = searchDeviceList.get(index);
                    // Ids are assigned in list order, for example list entry 0 gets the first id
                    // returned.
                    searchDeviceBean.setMeshAddress(nodeIdList.get(index));
                    L.i(LOG_TAG, "----prepare1----getNodeIdFromServer mac[" + searchDeviceBean.getMacAdress() + "] nodeId:" + ByteUtils.toHexString(ByteUtils.intToBytes((int) nodeIdList.get(index))));
                }
                // Only the first device is connected; it serves as the proxy for all later steps.
                connectDevice(searchDeviceList.get(0));
            }
        });
    }

    private void enableNotification() {
        EnableNotificationAction enableFastProvisionNotifyAction = new EnableNotificationAction(currentMacAddress, new EnableNotificationAction.NotificationCallback() {
            @Override
            public void onEnableSuccess(String type) {
                L.i(LOG_TAG, "----prepare6----enableNotificationSuccess: type = " + type);
                // Only the fast-provision notification type starts step1; other types are only
                // logged.
                if (TextUtils.equals(type, EnableNotificationAction.TYPE_FAST_PROVISION)) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initDeviceItems();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onFailure(String code, String error) {
                notifyGroupFailure(searchDeviceList, code, error);
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onNotify(byte[] data) {
                L.d(LOG_TAG, "Notify onUnSecretNotify pdu --> " + ByteUtils.toHexString(data, ":"));
                // Every notification from the proxy passes here, so step1 and step3 replies all
                // arrive through parseNotifications.
                parseNotifications(data);
            }
        });
        // Enabling is deferred by one second after the MTU result; step1 then starts a further
        // second after the enable succeeds.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                L.i(LOG_TAG, "----prepare5----enableFastProvisionNotification");
                enableFastProvisionNotifyAction.enable();
            }
        }, 1000);
    }

    private void initDeviceItems() {
        // Fresh items are built from searchDeviceList, so retry counters and flags start at zero
        // for each run.
        deviceItems = new ArrayList<>(searchDeviceList.size());
        int index = 0;
        for (SigMeshSearchDeviceBean heatKitSigMeshBean : searchDeviceList) {
            DeviceItem deviceItem = new DeviceItem();
            deviceItem.tryIndexStep1 = 0;
            deviceItem.tryIndex = 0;
            deviceItem.device = heatKitSigMeshBean;
            deviceItem.dataConfirmed = false;
            deviceItem.macReceived = false;
            deviceItem.index = index;
            deviceItems.add(deviceItem);
            index++;
        }
        L.i(LOG_TAG, "-------------step1----" + "setDeviceMacAddress----start--------------");
        setNextDeviceMacAddress();
    }

    private void checkRegisterComplete() {
        // Counts finished registrations of either outcome; for example with expectedCount 3, one
        // success and two failures complete the group.
        int successCount = registeredDevices.size() + failedDevices.size();
        if (successCount >= expectedCount) {
            notifyGroupFinished();
            // The proxy connection is released only once every expected registration has an
            // outcome.
            if (deviceConnector != null) {
                deviceConnector.onDestroy();
            }
        } else {
            L.w(LOG_TAG, "on Service Register: already register size = " + successCount);
        }
    }

    private void setNextDeviceMacAddress() {
        if (isStopped()) {
            return;
        }
        // Each step1 send, whether a retry or a new device, is sent two seconds after this
        // decision.
        int delay = 2000;
        if (currentItem == null) {
            currentItem = deviceItems.get(0);
        } else {
            // A device that did not answer is retried while it has retries left. tryIndexStep1 is
            // true-checked at 0 and 1, so one device gets up to three sends before it is skipped.
            if (!currentItem.macReceived && currentItem.canRetryStep1()) {
                currentItem.incrementStep1Retries();
                L.e(LOG_TAG, "doSetNextDeviceMacAddress: try again  tryIndexStep1 = " + (currentItem.tryIndexStep1));
            } else {
                if (currentItem.index + 1 < deviceItems.size()) {
                    currentItem = deviceItems.get(currentItem.index + 1);
                } else {
                    // After the last device, step2 starts one second later whether or not every
                    // device answered; unanswered devices fail later in finishProvision.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            L.i(LOG_TAG, "-------------step1----" + "setDeviceMacAddress----end--------------");
                            sendProvisionData();
                        }
                    }, 1000);
                    return;
                }
            }
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The timeout is armed just before sending, so each attempt gets a full
                // MAC_TIMEOUT_MS.
                mainHandler.postDelayed(macTimeoutRunnable, MAC_TIMEOUT_MS);
                setDeviceMacAddress(currentItem.device, currentItem.index);
            }
        }, delay);
    }

    private void sendProvisionData() {
        L.i(LOG_TAG, "-------------step2----sendProvisionData---------------");
        if (isStopped()) {
            return;
        }
        // The network and app keys broadcast here come from the sigMeshBean passed to the
        // constructor, while appKey above only encrypts the command.
        fastProvisionAction = new LightModeSetCommand(ByteUtils.hexToBytes(sigMeshBean.getNetWorkkey()), ByteUtils.hexToBytes(sigMeshBean.getAppkey()));
        fastProvisionAction.sendRequest(currentMacAddress, appKey, meshMessageReassembler, BleConfigManager.getInstance().getDeviceKey(), new byte[]{(byte) 0xFF, (byte) 0xFF}, new ActionCallbacks.Callback() {
            @Override
            public void onFailure(String code, String error) {
                L.d(LOG_TAG, "step2fastProvisionDataAction onFailure() called with: code = [" + code + "], error = [" + error + "]");
            }

            @Override
            public void onSuccess() {
                L.i(LOG_TAG, "step2fastProvisionDataAction onSuccess: ");
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Step3 starts three seconds after the broadcast is sent successfully. A
                        // failure only logs, so step3 does not start and no confirm timeout is
                        // armed.
                        confirmProvisionData(new byte[]{(byte) 0xFF, (byte) 0xFF});
                    }
                }, 3000);
            }
        });
    }

    private void onProvisionDataConfirmTimeout() {
        L.e(LOG_TAG, "-------------step3----" + "onProvisionDataConfirm----timeout-------------");
        DeviceItem timeoutItem = null;
        for (DeviceItem item : deviceItems) {
            // Only the first pending device with retries left is picked, and each device gets at
            // most two unicast retries. For example, two unconfirmed devices can take up to four
            // retries in turn before provisioning ends.
            if (item.macReceived && !item.dataConfirmed && item.canRetryProvision()) {
                timeoutItem = item;
                break;
            }
        }
        if (timeoutItem != null) {
            timeoutItem.incrementProvisionRetries();
            // The retry is unicast to that device, and confirmProvisionData re-arms the timeout
            // for it.
            confirmProvisionData(AddressUtil.shortToBytes(timeoutItem.device.getMeshAddress()));
        } else {
            // With no device left to retry, the still-unconfirmed devices are failed by
            // finishProvision.
            finishProvision();
        }
    }

    private void updateNetworkParam() {
        L.i(LOG_TAG, "-------------step4----UpdateNetworkParam--------------");
        updateNetParamAction = new LightModeSetCommand2();
        updateNetParamAction.sendRequest(currentMacAddress, appKey, meshMessageReassembler, BleConfigManager.getInstance().getDeviceKey(), new byte[]{(byte) 0xFF, (byte) 0xFF}, new ActionCallbacks.Callback() {
            @Override
            public void onFailure(String code, String error) {
                L.d(LOG_TAG, "step4updateNetParamAction onFailure() called with: code = [" + code + "], error = [" + error + "]");
            }

            @Override
            public void onSuccess() {
                L.i(LOG_TAG, "step4updateNetParamAction onSuccess: ");
            }
        });
    }

    private void finishProvision() {
        L.i(LOG_TAG, "-------------step3----" + "ConfirmProvisionData----end--------------");
        if (isStopped()) {
            return;
        }
        // All pending timeouts and delayed steps are cleared, so no step1 or step3 callback can
        // run after this point.
        mainHandler.removeCallbacksAndMessages(null);
        updateNetworkParam();
        // For example, with 5 items of which 3 passed both steps, expectedCount ends at 3 and 2
        // failures are reported here.
        expectedCount = deviceItems.size();
        for (DeviceItem item : deviceItems) {
            if (!(item.macReceived && item.dataConfirmed)) {
                expectedCount--;
                notifyDeviceFailure(item.device.getMacAdress(), "error", "not accept device data or provision data");
            }
        }
        for (DeviceItem item : deviceItems) {
            // Registration is started only for devices that both answered step1 and confirmed
            // step3.
            if (item.macReceived && item.dataConfirmed) {
                addDevice(item.device);
            }
        }
        // With no device to register, no callback would ever call checkRegisterComplete, so it is
        // called here to finish the group.
        if (expectedCount == 0) {
            checkRegisterComplete();
        }
    }

    public static class DeviceItem {
        /**
         * Limits provision retries (tryIndex) and step1 retries (tryIndexStep1) separately, each
         * counting only the extra attempts beyond the first.
         */
        public static final int MAX_RETRIES = 2;
        public SigMeshSearchDeviceBean device;
        /**
         * True once a step3 confirmation carrying this device's mesh address arrives.
         */
        public boolean dataConfirmed = false;
        /**
         * True once this device has answered its step1 address command; step3 only considers
         * devices where this is set.
         */
        public boolean macReceived = false;
        public int index = 0;
        private int tryIndex = 0;
        private int tryIndexStep1 = 0;

        public boolean canRetryProvision() {
            return tryIndex < MAX_RETRIES;
        }

        public void incrementProvisionRetries() {
            tryIndex++;
        }

        public void incrementStep1Retries() {
            tryIndexStep1++;
        }

        public boolean canRetryStep1() {
            return tryIndexStep1 < MAX_RETRIES;
        }
    }

    /**
     * Same teardown as cancelActivator; used when the MTU request fails.
     */
    public void destroyConnector() {
        if (deviceConnector != null) {
            deviceConnector.onDestroy();
        }
    }
}
