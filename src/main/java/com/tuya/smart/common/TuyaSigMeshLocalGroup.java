/*
 * Adds devices to and removes them from one group in a locally reachable mesh, and queries the
 * group's members, by sending command sessions to devices. Adding and removing share one path:
 * check the device and mesh state, decode the device's node id and the group id from hex into
 * addresses, build a category-specific list of command sessions, then hand the list to
 * sendCommandAt. sendCommandAt sends one command at a time and moves on only after the previous
 * send succeeds. The first failure ends the chain and goes to the callback; success is reported
 * once, after the last command. Group status queries are always reported as unsupported.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IGroupListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each instance is bound to one mesh id and one group id, both set once in the constructor; the
 * mesh id is used to look up the live mesh bean on every call rather than caching it.
 */
public class TuyaSigMeshLocalGroup implements ITuyaBlueMeshGroup {
    private static final String logTag = "TuyaSigMeshLocalGroup";
    private String meshId;
    private String groupId;
    private String groupKey;
    private ITuyaBlueMesh blueMesh;

    /**
     * mGroupId must be a hex string, because it is decoded into an address for every add, remove
     * and query; the mesh helper created here is released by onDestroy.
     */
    public TuyaSigMeshLocalGroup(String mGroupId, String meshId, String depInfo) {
        blueMesh = new TuyaBlueMeshImpl(meshId);
        this.meshId = meshId;
        this.groupId = mGroupId;
        this.groupKey = depInfo;
    }

    @Override
    public void addDevice(String nodeId, IResultCallback callback) {
        // A missing sub-device is reported as 11002 before the mesh check, since that check reads
        // the bean's local-online flag.
        DeviceBean bean = blueMesh.getMeshSubDevBean(nodeId);
        if (bean == null) {
            if (callback != null) {
                callback.onError("11002", "device is remove");
            }
            return;
        }
        TuyaSigMeshBean meshBean = MeshBeanManager.getInstance().getMeshBean(meshId);
        // Error 13006 covers three cases: no mesh bean for this mesh id, no provisioned node to
        // send through, or the device not online locally.
        if (meshBean == null || meshBean.getProvisionedMeshNode() == null || !bean.getIsLocalOnline()) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }
        byte[] src = ByteUtils.hexToBytes(bean.getNodeId());
        byte[] dsc = ByteUtils.hexToBytes(groupId);

        // Adding builds its commands with MeshCommandV2, through buildAddCommands. The
        // removeFromGroup path used by removal builds MeshCommandV1 commands instead.
        List<AbstractCipherSession> list = buildAddCommands(bean.getCategory(), src, dsc);
        // Starting at index 0 runs the whole list; the outcome arrives only through the callback.
        sendCommandAt(bean.getNodeId(), bean.getDevKey(), meshBean, list, 0, callback);
    }

    @Override
    public void removeDevice(String devId, IResultCallback callback) {
        DeviceBean bean = blueMesh.getMeshSubDevBean(devId);
        // A null bean from the lookup is passed on, and removeFromGroup reports it as 11002.
        removeFromGroup(bean, callback);
    }

    @Override
    public void updateDeviceList(List<String> devIds, IResultCallback callback) {

    }

    private void removeFromGroup(DeviceBean bean, IResultCallback callback) {
        if (bean == null) {
            if (callback != null) {
                callback.onError("11002", "device is remove");
            }
            return;
        }
        TuyaSigMeshBean meshBean = MeshBeanManager.getInstance().getMeshBean(meshId);
        if (meshBean == null || meshBean.getProvisionedMeshNode() == null || !bean.getIsLocalOnline()) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }
        byte[] src = ByteUtils.hexToBytes(bean.getNodeId());
        byte[] dsc = ByteUtils.hexToBytes(groupId);
        List<AbstractCipherSession> list = buildRemoveCommands(bean.getCategory(), src, dsc);
        sendCommandAt(bean.getNodeId(), bean.getDevKey(), meshBean, list, 0, callback);
    }

    /**
     * Sends commands[index] and, when its send succeeds, calls itself with index + 1, so commands
     * go strictly one after another and the callback hears one outcome. For a three-command list,
     * calls with index 0, 1 and 2 each send a command, and the call with index 3 reports
     * onSuccess; an empty list reports onSuccess at once.
     */
    final void sendCommandAt(final String nodeId, final String devKey, final TuyaSigMeshBean bean, final List<AbstractCipherSession> commands, final int index, final IResultCallback callback) {
        if (index >= commands.size()) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        byte[] src = ByteUtils.hexToBytes(nodeId);
        byte[] deviceKey = BleConfigManager.getInstance().getDeviceKey();
        ProvisionedMeshNode node = bean.getProvisionedMeshNode();
        CipherEngine tuyaSigMeshCipher = BleConfigManager.getInstance().getCipherEngine();
        byte[] dsc = ByteUtils.hexToBytes(devKey);
        final AbstractCipherSession session = commands.get(index);
        // The session is set up with the provisioned node's MAC, the shared cipher engine, the
        // global device key, the node address and the device's own key decoded from hex; only
        // after onReady is its extra payload handed to MeshGroupSendTask.
        session.initSession(node.getNodeMac(), tuyaSigMeshCipher, deviceKey, src, dsc, new CipherOperation.Callback() {
            @Override
            public void onFailure(String errorCode, String errorMsg) {
                // A failure while setting up the session stops the chain here, so later commands
                // in the list are never sent.
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }

            @Override
            public void onReady() {
                new MeshGroupSendTask(nodeId, session.getExtra(), new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        if (callback != null) {
                            callback.onError(code, error);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        // Moving to the next command only from this success callback is what keeps
                        // the sends ordered.
                        sendCommandAt(nodeId, devKey, bean, commands, index + 1, callback);
                    }
                });
            }
        });
        // The sync runs once for each command whose session was started; the early return at the
        // end of the list skips it.
        final byte[] appKey = BleConfigManager.getInstance().getAppKey();
        MeshSyncManager.getInstance().sync(appKey, meshId);
    }

    public List<AbstractCipherSession> buildRemoveCommands(String category, byte[] source, byte[] dsc) {
        List<AbstractCipherSession> list = new ArrayList<>();
        // Category type "01" gets six fixed commands, all from the device's address to the group
        // address.
        if (TextUtils.equals(MeshTypeUtils.getCategoryType(category), "01")) {
            list.add(new MeshCommandV1(source, dsc, 0x1000));

            list.add(new MeshCommandV1(source, dsc, 0x1300));

            list.add(new MeshCommandV1(source, dsc, 0x1306));

            list.add(new MeshCommandV1(source, dsc, 0x1307));

            list.add(new MeshCommandV1(source, dsc, 0x1303));

            list.add(new MeshCommandV1(source, dsc, 0x7d00004));
        } else if (TextUtils.equals(MeshTypeUtils.getCategoryType(category), "02")) {
            list.add(new MeshCommandV1(source, dsc, 0x7d00004));
            String code = NodeFeatureCodes.getFeatureCode(category);
            int count = 0;
            if (!TextUtils.isEmpty(code) && code.length() == 4) {

                String point = code.substring(1, 2);
                // A digit 0 gives -1, which is clamped to 0 below; a non-digit second character
                // makes parseInt throw NumberFormatException out of this method.
                count = Integer.parseInt(point) - 1;

            }
            if (count < 0) {
                count = 0;
            }
            // one entry per consecutive address, count taken from the code's second digit
            for (int i = 0; i <= count; i++) {
                // Source and group addresses are offset by the same i; for example, a source of
                // 0x0010 and a group of 0x0020 with i = 1 give 0x0011 and 0x0021.
                byte[] newsource = AddressUtil.shortToBytes(ByteUtils.bytesToInt(source) + i);
                byte[] newdsc = AddressUtil.shortToBytes(ByteUtils.bytesToInt(dsc) + i);
                list.add(new MeshCommandV1(newsource, newdsc, 0x1000));
            }
            return list;

        } else {
            // Any other category type gets two commands, with the fixed command first.
            list.add(new MeshCommandV1(source, dsc, 0x7d00004));
            list.add(new MeshCommandV1(source, dsc, 0x1000));
        }
        return list;
    }

    /**
     * Every device is sent its commands with a null callback, so per-device errors are not passed
     * on. The given callback gets onSuccess once all sends have been started, whatever their
     * outcome. A null entry in the list is skipped by removeFromGroup's null check.
     */
    public void removeDevices(List<DeviceBean> devices, IResultCallback callback) {
        // The devices are handled in list order, and none of them depends on the result for
        // another.
        for (DeviceBean bean : devices) {
            removeFromGroup(bean, null);
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void queryDeviceInGroupByLocal(ILocalQueryGroupDevCallback callback) {
        // Only the mesh state is checked here; unlike add and remove, no device has to be online
        // locally.
        TuyaSigMeshBean meshBean = MeshBeanManager.getInstance().getMeshBean(meshId);
        if (meshBean == null || meshBean.getProvisionedMeshNode() == null) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }
        MeshCommand command = new MeshQueryRequestImpl();
        // The group id, not a device id, is the address the query is built from.
        byte[] src = ByteUtils.hexToBytes(groupId);
        byte[] deviceKey = BleConfigManager.getInstance().getDeviceKey();
        ProvisionedMeshNode node = meshBean.getProvisionedMeshNode();
        CipherEngine tuyaSigMeshCipher = BleConfigManager.getInstance().getCipherEngine();
        command.sendRequest(node.getNodeMac(), meshBean.getAppkey(), tuyaSigMeshCipher, deviceKey, src, new ActionCallbacks.Callback() {
            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }

            @Override
            public void onSuccess() {
                // On success the result reaches the caller only through LocalDeviceQuery, which
                // receives the group id and the callback; no reference to it is kept here.
                new LocalDeviceQuery(groupId, callback);
            }
        });
        final byte[] appKey = BleConfigManager.getInstance().getAppKey();
        // The sync runs right after the request is issued, before its outcome is known.
        MeshSyncManager.getInstance().sync(appKey, meshId);

    }

    @Override
    public void dismissGroup(final IResultCallback callback) {

    }

    @Override
    public void queryGroupStatus(IResultCallback callback) {
        // This call always fails with 11005 and never contacts the mesh.
        L.e(logTag, "not support queryGroupStatus");
        if (callback != null) {
            callback.onError("11005", "not support queryGroupStatus");
        }
    }


    @Override
    public void renameGroup(String name, IResultCallback callback) {

    }

    @Override
    public void onDestroy() {
        // The null check guards against a second destroy.
        if (blueMesh != null) {
            blueMesh.onDestroy();
        }
    }

    @Override
    public void registerGroupListener(IGroupListener listener) {

    }

    @Override
    public void unRegisterGroupListener() {

    }

    @Override
    public void publishDps(String dps, IResultCallback callback) {

    }

    @Override
    public void publishDps(String dps, TYDevicePublishModeEnum mode, IResultCallback callback) {

    }

    @Override
    public void publishDpCodes(Map<String, Object> map, IResultCallback callback) {

    }

    /**
     * Builds the same command codes and address layout as buildRemoveCommands, but as
     * MeshCommandV2 sessions: six commands for type "01", two for other types, and for type "02"
     * one fixed command plus count + 1 address commands.
     */
    public List<AbstractCipherSession> buildAddCommands(String category, byte[] source, byte[] dsc) {
        List<AbstractCipherSession> list = new ArrayList<>();
        if (TextUtils.equals(MeshTypeUtils.getCategoryType(category), "01")) {
            list.add(new MeshCommandV2(source, dsc, 0x1000));

            list.add(new MeshCommandV2(source, dsc, 0x1300));

            list.add(new MeshCommandV2(source, dsc, 0x1306));

            list.add(new MeshCommandV2(source, dsc, 0x1307));

            list.add(new MeshCommandV2(source, dsc, 0x1303));

            list.add(new MeshCommandV2(source, dsc, 0x7d00004));
        } else if (TextUtils.equals(MeshTypeUtils.getCategoryType(category), "02")) {
            list.add(new MeshCommandV2(source, dsc, 0x7d00004));
            String code = NodeFeatureCodes.getFeatureCode(category);
            int count = 0;
            if (!TextUtils.isEmpty(code) && code.length() == 4) {

                // Same derivation as in buildRemoveCommands. For example, "x3yz" gives count 2, so
                // addresses base, base+1 and base+2 each get one command.
                String point = code.substring(1, 2);
                count = Integer.parseInt(point) - 1;

            }
            if (count < 0) {
                count = 0;
            }
            // one entry per consecutive address, count taken from the code's second digit
            for (int i = 0; i <= count; i++) {
                byte[] newsource = AddressUtil.shortToBytes(ByteUtils.bytesToInt(source) + i);
                byte[] newdsc = AddressUtil.shortToBytes(ByteUtils.bytesToInt(dsc) + i);
                list.add(new MeshCommandV2(newsource, newdsc, 0x1000));
            }
            return list;

        } else {
            list.add(new MeshCommandV2(source, dsc, 0x7d00004));
            list.add(new MeshCommandV2(source, dsc, 0x1000));
        }
        return list;
    }
}
