// Stand-in for the Tuya mesh SDK's ILocalQueryGroupDevCallback (hears which mesh nodes answered a
// local group query; not served by any registry).
package com.tuya.smart.android.blemesh.callback;

import java.util.List;

public interface ILocalQueryGroupDevCallback {
    /** nodeIds: the answering nodes' addresses as four hex digits. */
    void onSuccess(List<String> nodeIds);

    void onError(String code, String error);
}
