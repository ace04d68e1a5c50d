/*
 * Implements BlueMeshApi by handing out mesh objects. Device, group, OTA and config objects are
 * built fresh on every call, while the managers, clients and status listener come from each
 * class's getInstance. Group and OTA creation choose between SIG mesh and classic mesh classes,
 * looking at SigMeshManagerInstance for groups and at the DeviceService device bean for OTA.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshClient;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshConfig;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshOta;
import com.tuya.smart.android.blemesh.api.ITuyaSigMeshClient;
import com.tuya.smart.android.blemesh.builder.TuyaBlueMeshOtaBuilder;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshManager;
import com.tuya.smart.sdk.api.bluemesh.IMeshStatusListener;
import com.tuya.smart.sdk.api.bluemesh.ISigMeshManager;
import com.tuya.smart.sdk.bean.DeviceBean;

public class BlueMeshServiceFactory implements BlueMeshApi {

    @Override
    public ITuyaBlueMeshDevice newDevice(String devId) {
        return new BlueMeshDevice(devId);
    }

    @Override
    public ITuyaBlueMeshGroup newGroup(long groupId) {
        return new BlueMeshGroupById(groupId);
    }

    @Override
    public ITuyaBlueMeshGroup createMeshGroup(String name, String meshId, String productId) {
        // A SigMeshManagerInstance entry for meshId selects TuyaSigMeshLocalGroup, and an unknown
        // meshId falls back to BlueMeshGroup.
        if (SigMeshManagerInstance.getInstance().getSigMeshBean(meshId) != null) {
            return new TuyaSigMeshLocalGroup(name, meshId, productId);
        }
        return new BlueMeshGroup(name, meshId, productId);
    }

    @Override
    public ITuyaBlueMeshOta createOta(TuyaBlueMeshOtaBuilder builder) {
        String devId = builder.getDevId();
        // BlueMeshOta is the fallback when DeviceService is not registered, when the device id has
        // no bean, or when the bean is not SIG mesh; only a SIG mesh bean gets SigMeshOta.
        if (ServiceLocator.getService(DeviceService.class) != null) {
            DeviceBean deviceBean = ServiceLocator.getService(DeviceService.class).getDeviceBeanManager().getDeviceBean(devId);
            if (deviceBean != null && deviceBean.isSigMesh()) {
                return new SigMeshOta(builder);
            } else {
                return new BlueMeshOta(builder);
            }
        } else {
            return new BlueMeshOta(builder);
        }
    }

    @Override
    public IBlueMeshManager getBlueMeshManager() {
        return BlueMeshManagerInstance.getInstance();
    }

    @Override
    public ITuyaBlueMeshDevice newSigDevice(String devId) {
        // The SIG variants build BlueMeshDeviceByMac and BlueMeshGroupByAddress instead of the
        // id-based classes that newDevice and newGroup use.
        return new BlueMeshDeviceByMac(devId);
    }

    @Override
    public ITuyaBlueMeshGroup newSigGroup(long groupId) {
        return new BlueMeshGroupByAddress(groupId);
    }

    @Override
    public ISigMeshManager getSigMeshManager() {
        return SigMeshManagerInstance.getInstance();
    }

    @Override
    public IMeshStatusListener getMeshStatusListener() {
        return MeshStatusListenerHolder.getInstance();
    }

    @Override
    public void destroyManager() {
        // Calls onDestroy on the object that BlueMeshManagerInstance.getInstance returns, the same
        // source that getBlueMeshManager uses.
        BlueMeshManagerInstance.getInstance().onDestroy();
    }

    @Override
    public ITuyaBlueMeshClient getBlueMeshClient() {
        return BlueMeshClientHolder.getInstance();
    }

    @Override
    public ITuyaSigMeshClient getSigMeshClient() {
        return SigMeshFacade.getInstance();
    }

    @Override
    public ITuyaBlueMeshConfig getBlueMeshConfig() {
        // Unlike the manager and client getters, this builds a new BlueMeshConfigImpl on every
        // call.
        return new BlueMeshConfigImpl();
    }

}
