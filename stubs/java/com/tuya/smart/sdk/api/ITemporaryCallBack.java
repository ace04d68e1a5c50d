// Stand-in for the Tuya SDK's ITemporaryCallBack (not served by any registry): lets a log
// reporter's caller reshape the queued entries before upload.
package com.tuya.smart.sdk.api;

import java.util.List;
import java.util.Map;

public interface ITemporaryCallBack {
    List<Map<String, Object>> onHandler(String eventId, String methodName, List<Map<String, Object>> data);
}
