// Missing from the first commit; written from its implementer (BlueMeshServiceFactory) and its
// caller (TuyaDeviceOperator, through ServiceLocator): the SDK's mesh service, which hands out the
// mesh devices, groups, firmware updates, managers and clients.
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

public interface BlueMeshApi {
    ITuyaBlueMeshDevice newDevice(String devId);

    ITuyaBlueMeshGroup newGroup(long groupId);

    ITuyaBlueMeshGroup createMeshGroup(String name, String meshId, String productId);

    ITuyaBlueMeshOta createOta(TuyaBlueMeshOtaBuilder builder);

    IBlueMeshManager getBlueMeshManager();

    ITuyaBlueMeshDevice newSigDevice(String devId);

    ITuyaBlueMeshGroup newSigGroup(long groupId);

    ISigMeshManager getSigMeshManager();

    IMeshStatusListener getMeshStatusListener();

    void destroyManager();

    ITuyaBlueMeshClient getBlueMeshClient();

    ITuyaSigMeshClient getSigMeshClient();

    ITuyaBlueMeshConfig getBlueMeshConfig();
}
