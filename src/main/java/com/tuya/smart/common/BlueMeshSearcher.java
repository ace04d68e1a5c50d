/*
 * Runs Bluetooth LE scans for mesh devices and passes each match to a SearchListener. Each search
 * method stores its criteria in the shared fields (meshName, meshAddress, macAddress,
 * serviceUuids, searchMode). It then builds a ScanRequest whose ScanFilter parses the
 * advertisement into a SearchDeviceBean, stores it in scanLeBean.parseObject and returns whether
 * it matches, and registers that request with the scanner. This object is the request's response,
 * so scanner callbacks arrive at onScanStop, onScanCancel and onDeviceFounded, which forward them
 * to the listener. stopSearch removes the latest request and sets stopped, so onDeviceFounded
 * drops results until the next search starts.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.L;
import android.content.Context;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.ITuyaBleScanner;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanFilter;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.sdk.sigmesh.bean.ScanRecord;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BlueMeshSearcher implements LeScanResponse {
    private static final int MODE_NAME = 0;
    private static final int MODE_NAME_MAC = 1;
    private static final int MODE_ADDRESS = 2;
    private static final String TAG = "BlueMeshSearch";
    /**
     * Cleared by every search method and set by stopSearch; it makes removeScanRequest run at most
     * once per search and makes onDeviceFounded ignore late results.
     */
    private boolean stopped;
    /**
     * -1 acts as a wildcard: the address check is skipped and only the mesh name is compared.
     */
    private int meshAddress = -1;
    private SearchListener listener;
    private ITuyaBleScanner scanner;
    private String meshName;
    private String macAddress;
    /**
     * Chooses the branch in matchesDevice; MODE_NAME is also set by the service-UUID search, where
     * an empty meshName sends matching to the UUID check instead.
     */
    private int searchMode;
    /**
     * Cleared by every search and filled only by searchByServiceUuids; an advertisement must list
     * all of these UUIDs to match.
     */
    private List<ParcelUuid> serviceUuids = new ArrayList<>();
    /**
     * Holds only the most recent request, so stopSearch removes the last search started and no
     * earlier one.
     */
    private ScanRequest scanRequest;

    public BlueMeshSearcher(Context context) {
        scanner = TuyaBleScanner.newInstance(context);
    }

    /**
     * Applies the current mode's criteria to an already parsed bean, using the same rules as the
     * scan filters below. In MODE_NAME with a non-empty mesh name, a device whose mesh name is
     * either that name or the literal "out_of_mesh" is accepted. With an empty mesh name, matching
     * falls back to the advertised service UUIDs.
     */
    private boolean matchesDevice(SearchDeviceBean searchDeviceBean) {
        if (searchMode == MODE_NAME) {
            if (!TextUtils.isEmpty(meshName)) {
                return TextUtils.equals(meshName, searchDeviceBean.getMeshName())
                        || TextUtils.equals("out_of_mesh", searchDeviceBean.getMeshName());
            } else {
                if (searchDeviceBean.getDevice() == null) return false;
                L.d(TAG, "name:" + searchDeviceBean.getDevice().getName());
                // The raw advertisement bytes are parsed again here because the bean carries only
                // the undecoded record; containsAll over an empty serviceUuids list is true, so
                // any record that lists service UUIDs passes.
                ScanRecord scanRecord = ScanRecord.parseFromBytes(searchDeviceBean.getScanRecord());
                if (scanRecord != null && scanRecord.getServiceUuids() != null
                        && scanRecord.getServiceUuids().containsAll(serviceUuids)) {
                    // The parsed record is attached to SIG mesh beans so later code can read it
                    // without parsing again.
                    if (searchDeviceBean instanceof SigMeshSearchDeviceBean) {
                        ((SigMeshSearchDeviceBean) searchDeviceBean).setScanRecordBean(scanRecord);

                    }
                    return true;
                } else return false;
            }
        } else if (searchMode == MODE_NAME_MAC) {
            return TextUtils.equals(meshName, searchDeviceBean.getMeshName()) && TextUtils.equals(macAddress, searchDeviceBean.getMacAdress());
        } else if (searchMode == MODE_ADDRESS) {
            // Example: with meshAddress 5, a bean at address 7 is rejected before the name is
            // compared; with meshAddress -1 only the name decides.
            if (meshAddress != -1 && searchDeviceBean.getMeshAddress() != meshAddress)
                return false;
            return TextUtils.equals(meshName, searchDeviceBean.getMeshName());
        }
        return false;
    }

    /**
     * A second call before a new search does nothing, because stopped is already true.
     */
    public void stopSearch() {
        L.d(TAG, "stopSearch");
        if (!stopped) {
            stopped = true;
            scanner.removeScanRequest(scanRequest);
        }
    }

    /**
     * Matches devices whose mesh name equals meshName and, unless meshAddress is -1, whose mesh
     * address equals meshAddress; the scan runs for timeoutMills.
     */
    public void searchByMeshAddress(String meshName, int meshAddress, long timeoutMills, SearchListener searchListener) {
        stopped = false;
        this.meshName = meshName;
        this.meshAddress = meshAddress;
        this.serviceUuids.clear();
        searchMode = MODE_ADDRESS;
        ScanRequest.Builder builder = new ScanRequest.Builder().setDuration(timeoutMills).setType(FilterTypeEnum.ADD)
                .setResponse(this).setScanFilter(new ScanFilter() {
                    @Override
                    public boolean filter(ScanLeBean scanLeBean) {
                        SearchDeviceBean searchDeviceBean = SearchDeviceParser.parse(scanLeBean.device, scanLeBean.scanRecord,
                                scanLeBean.rssi);
                        // parseObject is set before the null check, so rejected results still
                        // carry their parsed bean, or null.
                        scanLeBean.parseObject = searchDeviceBean;
                        if (searchDeviceBean == null) return false;
                        if (BlueMeshSearcher.this.meshAddress != -1
                                && searchDeviceBean.getMeshAddress() != BlueMeshSearcher.this.meshAddress) return false;
                        return TextUtils.equals(BlueMeshSearcher.this.meshName, searchDeviceBean.getMeshName());
                    }

                    @Override
                    public boolean filterOnly(ScanLeBean scanLeBean) {
                        return false;
                    }
                });
        this.listener = searchListener;
        scanRequest = builder.build();
        scanner.addScanRequest(scanRequest);
    }

    /**
     * Accepts devices in the named mesh or reporting "out_of_mesh"; meshAddress and macAddress
     * keep their old values but are not consulted in this mode.
     */
    public void searchByMeshName(String meshName, long timeoutMills, SearchListener searchListener) {
        stopped = false;
        searchMode = MODE_NAME;
        this.meshName = meshName;
        serviceUuids.clear();
        ScanRequest.Builder builder = new ScanRequest.Builder().setDuration(timeoutMills).setType(FilterTypeEnum.ADD)
                .setResponse(this).setScanFilter(new ScanFilter() {
                    @Override
                    public boolean filter(ScanLeBean scanLeBean) {
                        SearchDeviceBean searchDeviceBean = SearchDeviceParser.parse(scanLeBean.device, scanLeBean.scanRecord,
                                scanLeBean.rssi);
                        if (searchDeviceBean == null) return false;
                        if (!TextUtils.equals(BlueMeshSearcher.this.meshName, searchDeviceBean.getMeshName()) &&
                                !TextUtils.equals("out_of_mesh", searchDeviceBean.getMeshName())) return false;
                        // parseObject is set only for accepted results, which is what
                        // onDeviceFounded later casts and forwards.
                        scanLeBean.parseObject = searchDeviceBean;
                        return true;
                    }

                    @Override
                    public boolean filterOnly(ScanLeBean scanLeBean) {
                        return false;
                    }
                });
        this.listener = searchListener;
        scanRequest = builder.build();
        scanner.addScanRequest(scanRequest);
    }

    /**
     * Both the mesh name and the MAC address must be equal for a device to be reported.
     */
    public void searchByMac(String meshName, long timeoutMills, String macAddress, SearchListener searchListener) {
        stopped = false;
        this.meshName = meshName;
        this.macAddress = macAddress;
        searchMode = MODE_NAME_MAC;
        serviceUuids.clear();
        ScanRequest.Builder builder = new ScanRequest.Builder().setDuration(timeoutMills).setType(FilterTypeEnum.ADD)
                .setResponse(this).setScanFilter(new ScanFilter() {
                    @Override
                    public boolean filter(ScanLeBean scanLeBean) {
                        L.d(TAG, "filter: scanLeBean = " + scanLeBean.address + ", name = " + scanLeBean.name);
                        SearchDeviceBean searchDeviceBean = SearchDeviceParser.parse(scanLeBean.device, scanLeBean.scanRecord,
                                scanLeBean.rssi);
                        if (searchDeviceBean == null) return false;
                        scanLeBean.parseObject = searchDeviceBean;
                        return TextUtils.equals(BlueMeshSearcher.this.meshName, searchDeviceBean.getMeshName())
                                && TextUtils.equals(BlueMeshSearcher.this.macAddress, searchDeviceBean.getMacAdress());
                    }

                    @Override
                    public boolean filterOnly(ScanLeBean scanLeBean) {
                        return false;
                    }
                });
        this.listener = searchListener;
        scanRequest = builder.build();
        scanner.addScanRequest(scanRequest);
    }

    /**
     * A non-empty mesh name takes precedence; the UUID array is used only when the name is null or
     * empty.
     */
    public void searchByNameOrUuids(String meshName, UUID serviceUUIDs[], long timeoutMills, SearchListener searchListener) {
        if (!TextUtils.isEmpty(meshName)) searchByMeshName(meshName, timeoutMills, searchListener);
        else searchByServiceUuids(serviceUUIDs, timeoutMills, searchListener);
    }

    /**
     * Reports devices whose advertisement lists every given service UUID, and parses them as SIG
     * mesh devices.
     */
    public void searchByServiceUuids(UUID serviceUUIDs[], long timeoutMills, SearchListener searchListener) {
        stopped = false;
        searchMode = MODE_NAME;
        serviceUuids.clear();
        // With a null or empty array, no request is registered and the listener is not replaced,
        // so no callbacks follow from this call.
        if (serviceUUIDs == null || serviceUUIDs.length == 0) {
            L.w(TAG, "serviceUUIDs is empty");
            return;
        }
        if (serviceUUIDs != null) {
            for (UUID serviceUUID : serviceUUIDs) {
                // Each UUID is wrapped as a ParcelUuid so that containsAll compares it with the
                // ScanRecord's list of the same type.
                ParcelUuid parcelUuid = new ParcelUuid(serviceUUID);
                serviceUuids.add(parcelUuid);
            }
        }
        ScanRequest.Builder builder = new ScanRequest.Builder().setDuration(timeoutMills).setType(FilterTypeEnum.ADD)
                .setResponse(this).setScanFilter(new ScanFilter() {
                    @Override
                    public boolean filter(ScanLeBean scanLeBean) {
                        if (scanLeBean.device == null) return false;
                        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanLeBean.scanRecord);
                        if (scanRecord == null || scanRecord.getServiceUuids() == null
                                || !scanRecord.getServiceUuids().containsAll(serviceUuids)) {
                            return false;
                        }
                        L.d(TAG, "found name:" + scanLeBean.device.getAddress());
                        // Service data is read for the first required UUID only; the cast below
                        // requires SigMeshDeviceParser to return a SigMeshSearchDeviceBean.
                        SearchDeviceBean searchDeviceBean = SigMeshDeviceParser.parse(scanLeBean.device, scanLeBean.scanRecord,
                                scanRecord.getServiceData(serviceUuids.get(0)), scanLeBean.rssi);
                        ((SigMeshSearchDeviceBean) searchDeviceBean).setScanRecordBean(scanRecord);
                        scanLeBean.parseObject = searchDeviceBean;
                        return true;
                    }

                    @Override
                    public boolean filterOnly(ScanLeBean scanLeBean) {
                        return false;
                    }
                });
        this.listener = searchListener;
        scanRequest = builder.build();
        scanner.addScanRequest(scanRequest);
    }

    @Override
    public void onScanStart() {
    }

    /**
     * Forwarded whether or not stopSearch was called, unlike found devices.
     */
    @Override
    public void onScanStop() {
        L.d(TAG, "onSearchStopped");
        if (listener != null) {
            listener.onSearchStopped();
        }
    }

    @Override
    public void onScanCancel() {
        L.d(TAG, "onSearchCanceled");
        if (listener != null) {
            listener.onSearchCanceled();
        }
    }

    /**
     * Synchronized so that concurrent scan results reach the listener one at a time; the cast
     * expects the filter to have stored a SearchDeviceBean in parseObject.
     */
    @Override
    public synchronized void onDeviceFounded(ScanLeBean scanLeBean) {
        if (stopped) return;
        if (listener != null) listener.onDeviceFound((SearchDeviceBean) scanLeBean.parseObject);
    }
}
