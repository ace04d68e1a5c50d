// Stand-in for the Tuya SDK's RoomResponseBean (a room as the cloud answers it; not served by any
// registry); only the members the in-repo com.tuya files call.
package com.tuya.sdk.home.bean;

public class RoomResponseBean {
    private long id;
    private int displayOrder;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
