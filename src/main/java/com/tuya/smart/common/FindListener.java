// Missing from the first commit; written from its caller HardwareManager: hears of the LAN devices
// found.
package com.tuya.smart.common;

import com.tuya.smart.android.hardware.bean.HgwBean;

import java.util.List;

/**
 * Same shape as DevFindCallback: the whole list of found devices arrives in one call.
 */
public interface FindListener {

    void onFind(List<HgwBean> data);
}
