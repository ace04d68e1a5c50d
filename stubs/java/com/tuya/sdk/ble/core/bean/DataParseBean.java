// Stand-in for the Tuya BLE SDK's DataParseBean (what a BLE data-channel transfer describes: the
// product and device ids, the data-point layout with optional filters, the time data point and
// the records read; not served by any registry); only the members the in-repo com.tuya files use.
package com.tuya.sdk.ble.core.bean;

import java.util.List;

public class DataParseBean {
    public String pid;
    public String uuid;
    public String otaDes;
    public int timeDpId;
    public List<DpDesBean> dpDesList;
    public List<BatchDps> batchDps;

    public static class DpDesBean {
        public int dpId;
        public int type;
        public int length;
        public byte[] filterValue;

        @Override
        public String toString() {
            return "{dpId=" + dpId + ", type=" + type + ", length=" + length + "}";
        }
    }

    /** One record: its data points as JSON and its time in seconds. */
    public static class BatchDps {
        private String dps;
        private String dpsTime;

        public String getDps() {
            return dps;
        }

        public void setDps(String dps) {
            this.dps = dps;
        }

        public String getDpsTime() {
            return dpsTime;
        }

        public void setDpsTime(String dpsTime) {
            this.dpsTime = dpsTime;
        }
    }

    public void updateDpDesBean(List<DpDesBean> list) {
        dpDesList = list;
    }

    /** Gives each described data point the filter value of the same id. */
    public void updateDpDesBeanFilter(List<DpDesBean> filters) {
        if (dpDesList == null) {
            return;
        }
        for (DpDesBean filter : filters) {
            for (DpDesBean des : dpDesList) {
                if (des.dpId == filter.dpId) {
                    des.filterValue = filter.filterValue;
                }
            }
        }
    }
}
