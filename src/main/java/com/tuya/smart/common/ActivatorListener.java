// Missing from the first commit; written from its caller (SigMeshConnector, whose calls were
// pointed at these names) and its implementer (SigMeshBatchActivator): hears how connecting to a
// mesh node goes.
package com.tuya.smart.common;

import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.List;

/**
 * Hears how connecting to one scanned mesh node goes: status text, failure with a code and
 * message, success, and the GATT services found.
 */
public interface ActivatorListener {
    void onConnectStatus(SearchDeviceBean bean, String status);

    void onFail(SearchDeviceBean bean, String errorCode, String errorMsg);

    /**
     * isReConnect tells a reconnection apart from the first connection.
     */
    void onConnectSuccess(SearchDeviceBean bean, boolean isReConnect);

    void onServicesFound(List<BleGattService> services);
}
