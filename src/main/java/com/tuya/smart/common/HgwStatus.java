/*
 * Mutable holder pairing an HgwBean with an enabled flag. Both fields are public, so code can
 * bypass the getters and setters.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.hardware.bean.HgwBean;

public class HgwStatus {
    public HgwBean bean;
    public boolean enabled;

    /**
     * No null check is made, so bean may be null.
     */
    public HgwStatus(HgwBean bean, boolean enabled) {
        this.bean = bean;
        this.enabled = enabled;
    }

    public HgwBean getBean() {
        return bean;
    }

    public void setBean(HgwBean bean) {
        this.bean = bean;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
