// Stand-in for the Tuya SDK's GroupRespBean (the cloud's answer for a created group; not served by
// any registry): a plain bean with the fields the in-repo com.tuya files use.
package com.tuya.smart.interior.device.bean;

public class GroupRespBean {
    private long id;
    private long resptime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** When the cloud answered (seconds), stamped by the caller. */
    public void setResptime(long resptime) {
        this.resptime = resptime;
    }
}
