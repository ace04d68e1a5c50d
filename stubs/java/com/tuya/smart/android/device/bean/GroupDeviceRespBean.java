// Stand-in for the Tuya SDK's GroupDeviceRespBean (the cloud's entry for a device that can be put in
// a group, with whether it is in it; not served by any registry): a plain bean with the fields the
// in-repo com.tuya files read.
package com.tuya.smart.android.device.bean;

public class GroupDeviceRespBean {
    private String id;
    private boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
