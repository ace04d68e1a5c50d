// Stand-in for the Tuya SDK's RoomBean (a room of a home; not served by any registry); only the
// members the in-repo com.tuya files call.
package com.tuya.smart.home.sdk.bean;

public class RoomBean {
    private long roomId;
    private int displayOrder;

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
