// Missing from the first commit; written from its caller BlueMeshSearcher: hears the mesh nodes a
// search finds and how the search ends.
package com.tuya.smart.common;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 * Reports each found node through onDeviceFound, and the end of the search through onSearchStopped
 * or onSearchCanceled.
 */
public interface SearchListener {
    void onDeviceFound(SearchDeviceBean bean);

    void onSearchStopped();

    void onSearchCanceled();
}
