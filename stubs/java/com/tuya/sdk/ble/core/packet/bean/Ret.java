// Stand-in for the Tuya BLE SDK's Ret (one parsed device packet: function code, sequence number of the
// reply and its decoded data; not served by any registry).
package com.tuya.sdk.ble.core.packet.bean;

public class Ret {
    public int code;
    public int sn;
    public Reps reps;

    public Ret(int code, int sn, Reps reps) {
        this.code = code;
        this.sn = sn;
        this.reps = reps;
    }

    @Override
    public String toString() {
        return "Ret{code=" + code + ", sn=" + sn + ", reps=" + reps + "}";
    }
}
