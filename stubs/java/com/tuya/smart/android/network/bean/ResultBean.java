// Stand-in for the Tuya SDK's ResultBean (a cloud answer that only says whether it succeeded; not
// served by any registry); only the members the in-repo com.tuya files call.
package com.tuya.smart.android.network.bean;

public class ResultBean {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
