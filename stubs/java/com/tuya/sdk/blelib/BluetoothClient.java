// Stand-in for the Tuya BLE library's BluetoothClient (a BluetoothKit-style GATT client; not
// served by any registry), over the platform BluetoothGatt. GATT operations on one device run one
// at a time in call order; every answer comes on the main thread. Codes: 0 success, -1 failure.
// Only the members the in-repo com.tuya files call.
package com.tuya.sdk.blelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.listener.BluetoothStateListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleMtuResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.sdk.blelib.connect.response.BleUnnotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.blelib.model.BleGattCharacter;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.model.BleGattService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one Device record per MAC address, created on first use and kept in the map afterwards;
 * each record is the BluetoothGattCallback for its own gatt handle, queue, notify map and status
 * listeners. A connect retries up to getConnectRetry()+1 times, each attempt bounded by
 * getConnectTimeout(). The device counts as connected, and its listeners hear STATUS_CONNECTED,
 * only once service discovery succeeds. Each queued operation parks its response in pending; the
 * matching platform callback takes it back through complete(), which also starts the next queued
 * operation. One broadcast receiver is registered with the first Bluetooth on/off listener and
 * unregistered when the last is removed.
 */
@SuppressWarnings({"deprecation", "MissingPermission"})
public class BluetoothClient {
    /** What connect-status listeners are told; getConnectStatus answers BluetoothProfile states. */
    private static final int STATUS_CONNECTED = 0x10;
    private static final int STATUS_DISCONNECTED = 0x20;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Device> devices = new HashMap<>();
    private final List<BluetoothStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private BroadcastReceiver stateReceiver;

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private synchronized Device device(String mac) {
        Device device = devices.get(mac);
        if (device == null) {
            device = new Device(mac);
            devices.put(mac, device);
        }
        return device;
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        device(mac).connect(options, response);
    }

    public void disconnect(String mac) {
        main.post(() -> device(mac).close());
    }

    public int getConnectStatus(String mac) {
        return device(mac).state;
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        device(mac).statusListeners.add(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        device(mac).statusListeners.remove(listener);
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        device(mac).write(service, character, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, response);
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        device(mac).write(service, character, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, response);
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Device device = device(mac);
        device.setNotify(service, character, true, code -> {
            if (code == 0) {
                device.notifies.put(character, response);
            }
            response.onResponse(code);
        });
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        Device device = device(mac);
        device.notifies.remove(character);
        device.setNotify(service, character, false, response::onResponse);
    }

    /** Drops the platform's cached services of the device (BluetoothGatt.refresh, a hidden API). */
    public void refreshCache(String mac) {
        Device device = device(mac);
        main.post(() -> {
            if (device.gatt != null) {
                try {
                    BluetoothGatt.class.getMethod("refresh").invoke(device.gatt);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // no such hidden method on this platform: nothing cached to drop
                }
            }
        });
    }

    /** Discovers the services of a connected device again. */
    public void discoveryServices(String mac, BleConnectResponse response) {
        Device device = device(mac);
        device.enqueue(() -> {
            device.pending = response;
            return device.gatt != null && device.gatt.discoverServices();
        }, () -> response.onResponse(-1, null));
    }

    public void readRssi(String mac, BleReadRssiResponse response) {
        Device device = device(mac);
        device.enqueue(() -> {
            device.pending = response;
            return device.gatt != null && device.gatt.readRemoteRssi();
        }, () -> response.onResponse(-1, null));
    }

    public void requestMtu(String mac, int mtu, BleMtuResponse response) {
        Device device = device(mac);
        device.enqueue(() -> {
            device.pending = response;
            return device.gatt != null && device.gatt.requestMtu(mtu);
        }, () -> response.onResponse(-1, null));
    }

    public synchronized void registerBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.add(listener);
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        for (BluetoothStateListener l : stateListeners) {
                            l.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                        }
                    }
                }
            };
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    public synchronized void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
        if (stateListeners.isEmpty() && stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    private interface Op {
        boolean start();
    }

    private interface CodeResponse {
        void onResponse(int code);
    }

    private class Device extends BluetoothGattCallback {
        final String mac;
        final List<BleConnectStatusListener> statusListeners = new CopyOnWriteArrayList<>();
        final Map<UUID, BleNotifyResponse> notifies = new HashMap<>();
        final ArrayDeque<Runnable> queue = new ArrayDeque<>();
        volatile int state = BluetoothProfile.STATE_DISCONNECTED;
        BluetoothGatt gatt;
        Object pending;
        boolean busy;
        BleConnectResponse connectResponse;
        BleConnectOptions options;
        int attemptsLeft;
        final Runnable connectTimeout = () -> connectFailed();

        Device(String mac) {
            this.mac = mac;
        }

        void connect(BleConnectOptions options, BleConnectResponse response) {
            main.post(() -> {
                if (state == BluetoothProfile.STATE_CONNECTED && gatt != null) {
                    response.onResponse(0, profile());
                    return;
                }
                this.options = options;
                connectResponse = response;
                attemptsLeft = options.getConnectRetry() + 1;
                tryConnect();
            });
        }

        void tryConnect() {
            attemptsLeft--;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                finishConnect(-1);
                return;
            }
            gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, this);
            main.postDelayed(connectTimeout, options.getConnectTimeout());
        }

        void connectFailed() {
            main.removeCallbacks(connectTimeout);
            closeGatt();
            if (attemptsLeft > 0) {
                tryConnect();
            } else {
                finishConnect(-1);
            }
        }

        void finishConnect(int code) {
            main.removeCallbacks(connectTimeout);
            BleConnectResponse response = connectResponse;
            connectResponse = null;
            if (response != null) {
                response.onResponse(code, code == 0 ? profile() : null);
            }
        }

        BleGattProfile profile() {
            List<BleGattService> services = new ArrayList<>();
            if (gatt != null) {
                for (android.bluetooth.BluetoothGattService s : gatt.getServices()) {
                    List<BleGattCharacter> characters = new ArrayList<>();
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        characters.add(new BleGattCharacter(c.getUuid()));
                    }
                    services.add(new BleGattService(s.getUuid(), characters));
                }
            }
            return new BleGattProfile(services);
        }

        void closeGatt() {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        void close() {
            closeGatt();
            queue.clear();
            busy = false;
            pending = null;
            notifies.clear();
            setState(BluetoothProfile.STATE_DISCONNECTED);
        }

        void setState(int newState) {
            if (state != newState) {
                state = newState;
                int status = newState == BluetoothProfile.STATE_CONNECTED ? STATUS_CONNECTED : STATUS_DISCONNECTED;
                for (BleConnectStatusListener l : statusListeners) {
                    l.onConnectStatusChanged(mac, status);
                }
            }
        }

        /** Runs op when the operations before it are done; failed runs when op cannot start. */
        void enqueue(Op op, Runnable failed) {
            main.post(() -> {
                queue.add(() -> {
                    if (!op.start()) {
                        pending = null;
                        failed.run();
                        next();
                    }
                });
                if (!busy) {
                    next();
                }
            });
        }

        void next() {
            Runnable op = queue.poll();
            busy = op != null;
            if (op != null) {
                op.run();
            }
        }

        /** Takes the answer of the running operation and starts the next one. */
        Object complete() {
            Object response = pending;
            pending = null;
            next();
            return response;
        }

        BluetoothGattCharacteristic characteristic(UUID service, UUID character) {
            if (gatt == null || gatt.getService(service) == null) {
                return null;
            }
            return gatt.getService(service).getCharacteristic(character);
        }

        void write(UUID service, UUID character, byte[] value, int writeType, BleWriteResponse response) {
            enqueue(() -> {
                BluetoothGattCharacteristic c = characteristic(service, character);
                if (c == null) {
                    return false;
                }
                pending = response;
                c.setWriteType(writeType);
                c.setValue(value);
                return gatt.writeCharacteristic(c);
            }, () -> response.onResponse(-1));
        }

        void setNotify(UUID service, UUID character, boolean enable, CodeResponse response) {
            enqueue(() -> {
                BluetoothGattCharacteristic c = characteristic(service, character);
                if (c == null || !gatt.setCharacteristicNotification(c, enable)) {
                    return false;
                }
                BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
                if (d == null) {
                    return false;
                }
                pending = response;
                d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(d);
            }, () -> response.onResponse(-1));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!g.discoverServices()) {
                        connectFailed();
                    }
                } else if (connectResponse != null) {
                    connectFailed();
                } else {
                    close();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (g != gatt) {
                    return;
                }
                if (connectResponse == null) {
                    Object response = complete();
                    if (response instanceof BleConnectResponse) {
                        boolean ok = status == BluetoothGatt.GATT_SUCCESS;
                        ((BleConnectResponse) response).onResponse(ok ? 0 : -1, ok ? profile() : null);
                    }
                } else if (status == BluetoothGatt.GATT_SUCCESS) {
                    setState(BluetoothProfile.STATE_CONNECTED);
                    finishConnect(0);
                } else {
                    connectFailed();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> {
                Object response = complete();
                if (response instanceof BleWriteResponse) {
                    ((BleWriteResponse) response).onResponse(status == BluetoothGatt.GATT_SUCCESS ? 0 : -1);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> {
                Object response = complete();
                if (response instanceof CodeResponse) {
                    ((CodeResponse) response).onResponse(status == BluetoothGatt.GATT_SUCCESS ? 0 : -1);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            UUID service = c.getService().getUuid();
            main.post(() -> {
                BleNotifyResponse response = notifies.get(c.getUuid());
                if (response != null) {
                    response.onNotify(service, c.getUuid(), value);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            main.post(() -> {
                Object response = complete();
                if (response instanceof BleReadRssiResponse) {
                    boolean ok = status == BluetoothGatt.GATT_SUCCESS;
                    ((BleReadRssiResponse) response).onResponse(ok ? 0 : -1, ok ? rssi : null);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> {
                Object response = complete();
                if (response instanceof BleMtuResponse) {
                    boolean ok = status == BluetoothGatt.GATT_SUCCESS;
                    ((BleMtuResponse) response).onResponse(ok ? 0 : -1, ok ? mtu : null);
                }
            });
        }
    }
}
