// Stand-in for the Tuya BLE scan library's TuyaBleScanner (not served by any registry): one platform
// BLE scan (BluetoothLeScanner) shared by all requests; a request ends after its duration (onScanStop)
// or when removed (onScanCancel), and the platform scan stops when no request is left.
package com.tuya.sdk.blescan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TuyaBleScanner implements ITuyaBleScanner {
    private static TuyaBleScanner instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ScanRequest> requests = new CopyOnWriteArrayList<>();
    private BluetoothLeScanner scanner;
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanLeBean bean = new ScanLeBean(result.getDevice(), result.getDevice().getName(),
                    result.getDevice().getAddress(), result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            for (ScanRequest request : requests) {
                ScanFilter filter = request.getScanFilter();
                if (filter == null || (filter.filter(bean) && !filter.filterOnly(bean))) {
                    request.getResponse().onDeviceFounded(bean);
                }
            }
        }
    };

    private TuyaBleScanner() {
    }

    /** The process's one scanner (the context is not needed: the default adapter is used). */
    public static synchronized ITuyaBleScanner newInstance(Context context) {
        if (instance == null) {
            instance = new TuyaBleScanner();
        }
        return instance;
    }

    @Override
    public void addScanRequest(final ScanRequest request) {
        handler.post(() -> {
            if (requests.contains(request)) {
                handler.removeCallbacksAndMessages(request);
            } else {
                requests.add(request);
                request.getResponse().onScanStart();
            }
            handler.postAtTime(() -> finish(request, false), request, SystemClock.uptimeMillis() + request.getDuration());
            startPlatformScan();
        });
    }

    @Override
    public void removeScanRequest(final ScanRequest request) {
        handler.post(() -> finish(request, true));
    }

    private void finish(ScanRequest request, boolean cancelled) {
        if (!requests.remove(request)) {
            return;
        }
        handler.removeCallbacksAndMessages(request);
        if (cancelled) {
            request.getResponse().onScanCancel();
        } else {
            request.getResponse().onScanStop();
        }
        if (requests.isEmpty() && scanner != null) {
            scanner.stopScan(callback);
            scanner = null;
        }
    }

    private void startPlatformScan() {
        if (scanner != null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(callback);
            }
        }
    }
}
