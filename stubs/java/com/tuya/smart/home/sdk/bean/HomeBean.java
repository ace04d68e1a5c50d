/* Stand-in for the Tuya cloud SDK (not served; its cloud cannot be reached here): a home and its devices. */
package com.tuya.smart.home.sdk.bean;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

public class HomeBean {
    private long homeId;
    private List<DeviceBean> deviceList;
    private List<RoomBean> rooms;
    private String inviteName;
    private int homeStatus;
    private int role;

    /** For fastjson (BeanConverter builds a home from the cloud's answer). */
    public HomeBean() {
    }

    public HomeBean(long homeId, List<DeviceBean> deviceList) {
        this.homeId = homeId;
        this.deviceList = deviceList;
    }

    public long getHomeId() {
        return homeId;
    }

    public List<DeviceBean> getDeviceList() {
        return deviceList;
    }

    public void setHomeId(long homeId) {
        this.homeId = homeId;
    }

    public void setRooms(List<RoomBean> rooms) {
        this.rooms = rooms;
    }

    public void setInviteName(String inviteName) {
        this.inviteName = inviteName;
    }

    public void setHomeStatus(int homeStatus) {
        this.homeStatus = homeStatus;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
